/*
 * Slides its first child sideways by a fraction of the parent's width and dims its own background
 * as the child moves right.
 */
package com.tortezo.ydy.component

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class YDYAppPopupLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle) {
    var offsetPos: Float = 0f
        set(value) {
            getChildAt(0)?.run {
                // The value is clamped to [-1, 1] and is dropped if there is no child. For
                // example, a parent width of 1080 and a value of 0.5 give translationX 540 and
                // alpha 50; negative values leave the background unchanged.
                field = if (value > 1)
                    1f
                else
                    if (value < -1)
                        -1f
                    else
                        value
                translationX = ((this@YDYAppPopupLayout.parent as View).width * field)
                if (field >= 0)
                    this@YDYAppPopupLayout.setBackgroundColor(Color.argb((100 - 100 * field).toInt(), 0, 0, 0))
            }
        }
}
