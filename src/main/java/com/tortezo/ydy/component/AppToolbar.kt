/*
 * A toolbar view that builds its own row in code: a nav button, a single-line title and one
 * configurable right button inside a horizontal LinearLayout. Public properties push their values
 * straight into the child views through their setters. Clicks are forwarded to the optional
 * onNavButtonClicked and onRightButtonClicked callbacks. The init block must end by reassigning
 * each property, so that every setter applies the starting colors, visibility and icon. Window
 * insets add top padding so the row clears the top system inset.
 */
package com.tortezo.ydy.component

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.utils.UI

class AppToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    /**
     * Selects the icon the right button shows; NONE hides and disables the button.
     */
    enum class RightButtonType {
        NONE,
        ADD,
        SEARCH,
        ACCEPT,
        CLOSE,
        INFO,
        MENU
    }


    /**
     * Receives the current rightButton type at click time, so one handler can branch on which
     * button is showing.
     */
    var onRightButtonClicked: ((RightButtonType) -> Unit)? = null
    var onNavButtonClicked: (() -> Unit)? = null

    private var mTextView = TextView(context)
    private var mLayout = LinearLayout(context)
    private var mNavButton = ImageView(context)
    private var mMoreButton = ImageView(context)

    var title: String
        get() = mTextView.text.toString()
        set(value) {
            mTextView.text = value
        }

    /**
     * Property initializers do not run the setter, so this value reaches the title and icon tints
     * only when it is reassigned, as init does at its end. In edit mode a fixed black is used and
     * the app color lookup is skipped.
     */
    var textColor = if (isInEditMode) Color.BLACK else app.getColor(
        R.color.ydy_color_text
    )
        set(value) {
            field = value
            mTextView.setTextColor(value)
            // Tints both icons with the same color as the title text.
            mNavButton.imageTintList = ColorStateList.valueOf(field)
            mMoreButton.imageTintList = ColorStateList.valueOf(field)
        }

    var backColor = if (isInEditMode) Color.WHITE else app.getColor(
        R.color.ydy_color_back
    )
        set(value) {
            field = value
            setBackgroundColor(field)
        }

    var hasNavButton = false
        set(value) {
            field = value
            // GONE rather than INVISIBLE, so the weighted title takes over the freed width.
            mNavButton.visibility = if (field) View.VISIBLE else View.GONE
            mNavButton.isClickable = field
        }

    var rightButton = RightButtonType.NONE
        set(value) {
            field = value
            // NONE hides the button; any other type sets its icon and shows it, so switching from
            // NONE to another type makes a hidden button visible again.
            if (rightButton == RightButtonType.NONE) {
                mMoreButton.visibility = View.GONE
                mMoreButton.isClickable = false
            } else {
                when (rightButton) {
                    RightButtonType.ADD -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_add_24
                    )
                    RightButtonType.ACCEPT -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_check_24
                    )
                    RightButtonType.SEARCH -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_search_24
                    )
                    RightButtonType.INFO -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_info_24
                    )
                    RightButtonType.CLOSE -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_close_24
                    )
                    RightButtonType.MENU -> mMoreButton.setImageResource(
                        R.drawable.ydy_ic_baseline_more_vert_24
                    )
                    else -> {}
                }
                mMoreButton.visibility = View.VISIBLE
                mMoreButton.isClickable = true
            }
        }

    init {
        mNavButton.setImageResource(R.drawable.ydy_ic_baseline_arrow_back_24)
        mNavButton.setBackgroundResource(R.drawable.ydy_ripple_effect)
        mMoreButton.setBackgroundResource(R.drawable.ydy_ripple_effect)

        // The listeners read the nullable callbacks when clicked, so callbacks can be set or
        // replaced after construction.
        mNavButton.setOnClickListener {
            onNavButtonClicked?.invoke()
        }
        mMoreButton.setOnClickListener {
            onRightButtonClicked?.invoke(rightButton)
        }

        // 按钮边距
        val padding = UI.dp2px(context, 10f)

        // The title keeps to one line and is cut with an ellipsis at the end when it overflows its
        // slot.
        with(mTextView) {
            setPadding(padding, 0, padding, 0)
            maxLines = 1
            setLines(1)
            textSize = 18f
            ellipsize = TextUtils.TruncateAt.END
            textAlignment = View.TEXT_ALIGNMENT_GRAVITY
            gravity = Gravity.START or Gravity.CENTER
        }
        with(mLayout) {
            orientation = LinearLayout.HORIZONTAL
            // Sets a floor on the row height that holds even when both buttons are hidden.
            minimumHeight = UI.dp2px(context, 54f)
            setVerticalGravity(Gravity.CENTER_VERTICAL)
            setPadding(padding, 0, padding, 0)
            addView(mNavButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Zero width with weight 1 lets the title fill whatever the two wrap-content buttons
            // leave, in the left-to-right order they are added.
            addView(mTextView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(mMoreButton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(mLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))


        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // Each self-assignment runs its setter once, so the child views get the initial colors,
        // the nav button is hidden (hasNavButton starts false) and the right button is hidden.
        textColor = textColor
        hasNavButton = hasNavButton
        rightButton = RightButtonType.NONE
        backColor = backColor
    }

    override fun onApplyWindowInsets(insets: WindowInsets?): WindowInsets {
        // On API 30 and later the status-bar inset is read; older versions use the system window
        // top inset. If insets is null, the UI.dp2px value for 20f is used.
        val top = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            insets?.getInsets(WindowInsets.Type.statusBars())?.top
        } else {
            insets?.systemWindowInsetTop
        } ?: UI.dp2px(context, 20f)
        // A zero inset leaves the existing padding unchanged; otherwise the left, right and bottom
        // padding are reset to 0.
        if (top > 0) {
            setPadding(0, top, 0, 0)
        }
        return super.onApplyWindowInsets(insets)
    }

}
