/*
 * Measures the soft keyboard height by showing an invisible popup that is zero pixels wide and
 * full height, and that resizes with the input method. On each global layout of its view it
 * compares the visible frame bottom with the largest bottom seen so far, and passes any change to
 * the registered listeners. Callers must call init() to show the popup; until then no layout
 * events arrive. The companion offers show and hide helpers for the activity's decor view.
 */
package com.tortezo.ydy.utils

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.PopupWindow

class KeyboardMonitor(private val mActivity: Activity) : PopupWindow(mActivity) {
    companion object {

        fun showSoftInput(activity: Activity) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
                it.showSoftInput(activity.window.decorView, 0)
            }
        }

        fun hideSoftInput(activity: Activity) {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.also {
                it.hideSoftInputFromWindow(activity.window.decorView.windowToken, 0)
            }
        }
    }

    private val rootView: View
    /**
     * The largest visible frame bottom seen so far, which is taken as the bottom with the keyboard
     * closed.
     */
    private var heightMax = 0
    private var mKeyboardHeight = 0
    private val keyboardEventListeners = mutableListOf<((keyboardHeight: Int) -> Unit)>()
    val keyboardHeight: Int
        get() = mKeyboardHeight

    /**
     * Filled once, on the first layout, and then kept.
     */
    private var navInfo: NavInfo? = null

    init {
        rootView = View(mActivity)
        this.contentView = rootView
        this.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.width = 0
        // Full height with ADJUST_RESIZE lets the popup's visible frame shrink when the keyboard
        // opens.
        this.height = WindowManager.LayoutParams.MATCH_PARENT;

        this.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        this.inputMethodMode = INPUT_METHOD_NEEDED;

        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            if (navInfo == null) {
                val rect = Rect()
                rootView.getWindowVisibleDisplayFrame(rect)
                // A navigation bar is assumed when the view's bottom differs from the visible
                // frame bottom.
                val hasNavBar = rootView.bottom != rect.bottom
                navInfo = NavInfo(hasNavBar, if (hasNavBar) UI.getNavBarHeight(mActivity) else 0)
            }
            val keyboardHeight = getKeyboardHeight(mActivity, rootView)
            raiseKeyboardChangeEvent(keyboardHeight)
        }
    }

    // 获取键盘的高度
    private fun getKeyboardHeight(activity: Activity, view: View): Int {
        val rect = Rect()
        rootView.getWindowVisibleDisplayFrame(rect)
        if (rect.bottom > heightMax) {
            heightMax = rect.bottom
        }
        // For example, heightMax 2000 with rect.bottom 1200 gives 800, and a bottom back at 2000
        // gives 0.
        mKeyboardHeight = heightMax - rect.bottom
        return mKeyboardHeight
    }

    fun init(): KeyboardMonitor {
        if (!isShowing) {
            mActivity.window.decorView.let { view ->
                view.post {
                    // Posted, so showing waits until the decor view has been laid out and
                    // attached.
                    showAtLocation(view, Gravity.NO_GRAVITY, 0, 0)
                }
            }
        }
        return this
    }

    fun addKeyboardChangeEventListener(listener: ((keyboardHeight: Int) -> Unit)) {
        synchronized(keyboardEventListeners) {
            // Duplicates are ignored. A new listener is called at once with the current height.
            if (!keyboardEventListeners.contains(listener)) {
                keyboardEventListeners.add(listener)
                listener.invoke(keyboardHeight)
            }
        }
    }

    fun removeKeyboardChangeEventListener(listener: (keyboardHeight: Int) -> Unit) {
        synchronized(keyboardEventListeners) {
            keyboardEventListeners.remove(listener)
        }
    }

    private fun raiseKeyboardChangeEvent(keyboardHeight: Int) {
        // The popup's height field holds the last reported value, so listeners fire only on a
        // change. Its initial MATCH_PARENT (-1) ensures that the first measurement is reported.
        if (height != keyboardHeight) {
            height = keyboardHeight
            debugLog("keyboard height: $height")
            keyboardEventListeners.forEach { cb ->
                cb.invoke(height)
            }
        }
    }
}
