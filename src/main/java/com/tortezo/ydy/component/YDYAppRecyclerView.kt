/*
 * A RecyclerView whose height can be capped by maxHeight, which is read from the maxHeight
 * styleable attribute at construction (0 if absent) or set in code.
 */
package com.tortezo.ydy.component

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import com.tortezo.ydy.R

class YDYAppRecyclerView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    private var mMaxHeight = 0

    var maxHeight: Int
        get() = mMaxHeight
        set(value) {
            // requestLayout makes the new cap apply on the next measure pass.
            mMaxHeight = value
            requestLayout()
        }

    init {
        init(attrs, defStyleAttr)
    }

    private fun init(
            attrs: AttributeSet?, defStyleAttr: Int) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.YDYAppRecyclerView, defStyleAttr, 0)
        mMaxHeight = a.getDimensionPixelSize(R.styleable.YDYAppRecyclerView_maxHeight, 0)
        a.recycle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // A positive cap replaces the parent's height spec with AT_MOST cap; for example,
        // maxHeight 300 lets the content measure up to 300 px whatever the parent allowed, while 0
        // keeps the parent's spec.
        super.onMeasure(widthMeasureSpec, if (maxHeight > 0) MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST) else heightMeasureSpec)
    }
}
