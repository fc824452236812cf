/*
 * Collects the app's Android UI helpers and a few free colour functions. It converts between px,
 * dp and sp, reads window and status-bar geometry, detects night mode, shakes a view and shows
 * toasts. It also builds several dialogs that report the user's answer through callbacks.
 * startLoading and stopLoading share a counter in the private Loading object, so nested calls show
 * a single waiting dialog. The selection dialog pairs ChoiceAdapter with a stack of ChoiceRecord
 * snapshots to walk into and back out of nested Choice lists, then gathers the checked leaves
 * recursively when confirmed.
 */
package com.tortezo.ydy.utils

import android.animation.ObjectAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Parcelable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.tortezo.ydy.R
import com.tortezo.ydy.component.YDYAppRecyclerView
import com.tortezo.ydy.app

import java.io.Closeable
import java.util.Stack

import kotlin.math.roundToInt
import kotlin.math.max
import kotlin.math.min

/**
 * The three view-type constants below are what ChoiceAdapter.getItemViewType returns, and what
 * onCreateViewHolder and onBindViewHolder switch on.
 */
object UI {

    /**
     * 文字
     */
    const val TEXT_VIEW = 0
    /**
     * 文字 + 可选择
     */
    const val CHECKABLE_TEXT_VIEW = 1
    /**
     * 返回文字
     */
    const val BACK_VIEW = 2

    /**
     * Limits callers to the two Toast length constants instead of a raw Int.
     */
    enum class ToastDuration(val value: Int) {
        LONG_TIME(Toast.LENGTH_LONG),
        SHORT_TIME(Toast.LENGTH_SHORT)
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 dp
     */
    fun px2dp(context: Context, pxValue: Int): Float {
        // dp = px / density, left unrounded; for example, 300 px at density 3.0 gives 100.0 dp.
        val scale = context.resources.displayMetrics.density
        return pxValue / scale
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    fun dp2px(context: Context, dipValue: Float): Int {
        val scale = context.resources.displayMetrics.density
        // Rounded to the nearest whole pixel; for example, 10.5 dp at density 1.5 is 15.75, which
        // gives 16 px.
        return (dipValue * scale).roundToInt()
    }

    /**
     * 根据手机的分辨率从 px(像素) 的单位 转成为 sp
     */
    fun px2sp(context: Context, pxValue: Int): Float {
        // scaledDensity includes the user's font-size setting, so the result changes with that
        // setting as well as with screen density.
        val fontScale = context.resources.displayMetrics.scaledDensity
        return pxValue / fontScale
    }

    /**
     * 根据手机的分辨率从 sp 的单位 转成为 px(像素)
     */
    fun sp2px(context: Context, spValue: Float): Int {
        val fontScale = context.resources.displayMetrics.scaledDensity
        // For example, 14 sp with a scaledDensity of 3.3 is 46.2, which rounds to 46 px.
        return (spValue * fontScale).roundToInt()
    }

    /**
     * 获取安全区域
     * @param activity 界面
     */
    fun getSafeArea(activity: Activity): Rect {
        // Measures through the window's decor view, so the result describes the whole window.
        val decorView: View = activity.window.decorView
        return getSafeArea(decorView)
    }

    /**
     * 获取安全区域
     * @param view 任意视图
     */
    fun getSafeArea(view: View): Rect {
        // Declared var because a display cutout may replace the visible frame. Whichever rect is
        // chosen, only its top survives: it becomes top minus the root view's top, and left, right
        // and bottom are zeroed. For example, a frame top of 84 with a root top of 0 returns
        // Rect(0, 84, 0, 0).
        var rect = Rect()
        //获取屏幕可视区域
        view.getWindowVisibleDisplayFrame(rect)
        //获取异形屏偏移量
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 on, if the window reports a cutout, the rect becomes the cutout's safe
            // insets. When rootWindowInsets is null, as before the view is attached, the visible
            // frame is kept.
            view.rootWindowInsets?.displayCutout?.let {
                rect = Rect(it.safeInsetLeft, it.safeInsetTop, it.safeInsetRight, it.safeInsetBottom)
            }
        }
        //状态栏高度
        rect.set(0, rect.top - view.rootView.top, 0, 0)
        return rect
    }

    /**
     * 获取底部的导航栏的高度（虚拟导航按键）
     */
    fun getNavBarHeight(context: Context): Int {
        val res = context.resources
        // Looks the framework dimension up by name at runtime. getIdentifier returns 0 when it is
        // absent, and the method then returns 0. The value is the resource size, not whether a bar
        // is currently shown.
        val resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android")
        return if (resourceId > 0) res.getDimensionPixelSize(resourceId) else 0
    }

    /**
     * 将视图抖动起来
     * @param view 任意视图
     */
    fun shakeView(view: View) {
        val x = view.translationX
        // Keyframes are relative to the current translationX, so an already offset view shakes
        // around its offset and ends exactly where it began, swinging 50, then 30, then 10 px each
        // way.
        val shake = ObjectAnimator.ofFloat(view, "translationX", x, x - 50, x + 50, x - 30, x + 30, x - 10, x + 10, x)
        // Decelerates over 300 ms, so the wide swings happen quickly and the last small ones
        // settle slowly.
        shake.interpolator = DecelerateInterpolator()
        shake.duration = 300
        shake.start()
    }

    /**
     * 是否夜间模式
     * @param context 上下文
     */
    fun isNightModeActive(context: Context): Boolean {
        // The app-wide AppCompat default wins. Explicit NO and YES answer without reading the
        // configuration; follow-system, battery and unspecified modes fall through to the system
        // configuration.
        return when(AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> false
            AppCompatDelegate.MODE_NIGHT_YES -> true
            else -> {
                // Configuration.isNightModeActive exists from API 30, which is what the check
                // above Q selects.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    context.resources.configuration.isNightModeActive
                } else {
                    // Only the night bits of uiMode are compared; UI_MODE_NIGHT_UNDEFINED counts
                    // as day.
                    when (context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) {
                        Configuration.UI_MODE_NIGHT_YES -> true
                        Configuration.UI_MODE_NIGHT_NO -> false
                        else -> false
                    }
                }
            }
        }
    }

    /**
     * 设置界面的状态栏为透明
     * @param activity 界面
     */
    fun setActivityTransparentStatusBar(activity: Activity) {
        // Clearing the translucent flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the
        // window paint the status bar with statusBarColor. The layout flags let content extend
        // underneath the bar.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        activity.window.statusBarColor = Color.TRANSPARENT
        // Icon colour follows the night state read from app rather than from this activity: white
        // icons at night, dark icons by day.
        setStatusTextColor(activity, isNightModeActive(app))
    }

    /**
     * 设置状态栏的文字颜色
     * @param activity 界面
     * @param whiteTextColor true 为白色文字和图标, false 为黑色
     */
    fun setStatusTextColor(activity: Activity, whiteTextColor: Boolean) {
        // isAppearanceLightStatusBars = true means dark icons, hence the negation. When no
        // controller is returned, the block after ?: writes systemUiVisibility directly.
        ViewCompat.getWindowInsetsController(activity.window.decorView)?.let {
            it.isAppearanceLightStatusBars = !whiteTextColor
        }?: run {
            if (!whiteTextColor) {
                // This fallback replaces the whole flag set. It re-asserts the two layout flags
                // used by setActivityTransparentStatusBar and drops any other visibility flags
                // that were set.
                activity.window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            } else {
                activity.window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            }
        }
    }

    /**
     * Toast 弹出文本
     * @param context 上下文
     * @param msg 内容
     * @param duration 时长, 默认为 LONG_TIME
     */
    fun toast(context: Context, msg: String, duration: ToastDuration = ToastDuration.LONG_TIME) {
        // Any Throwable from creating or showing the toast, for example when called from a thread
        // without a Looper, is printed to stderr and not rethrown.
        try {
            Toast.makeText(context, msg, duration.value).show()
        } catch (err: Throwable) {
            System.err.println(err)
        }
    }

    /**
     * 弹出等待框
     * @param context 上下文
     * @return 用来关闭等待框的对象
     */
    fun loading(context: Context): Closeable {
        // Non-cancellable, so back presses and outside taps do not close it; only the returned
        // Closeable dismisses it.
        val dlg = AlertDialog.Builder(context, R.style.ydy_loading_dialog)
                .setView(R.layout.ydy_dialog_loading)
                .setCancelable(false)
                .show()
        return Closeable {
            dlg.dismiss()
        }
    }

    /**
     * Shared state for startLoading and stopLoading. count is the number of starts not yet matched
     * by a stop, and closeable holds the dialog opened when count went from 0 to 1.
     */
    private object Loading {
        var count = 0
        var closeable: Closeable? = null

    }

    /**
     * 开启等待框 (支持重入)
     */
    fun startLoading(context: Context) {
        // Locks on Loading so the counter and dialog handle change together. For example, start,
        // start, stop leaves count at 1 with the dialog still open; a second stop closes it.
        synchronized(Loading) {
            if (Loading.count == 0) {
                Loading.count = 1
                // Only the first caller's context builds the dialog; contexts passed to later
                // nested calls are not used.
                Loading.closeable = UI.loading(context)
            } else {
                Loading.count++
            }
        }
    }

    /**
     * 关闭等待框 (支持重入)
     */
    fun stopLoading() {
        synchronized(Loading) {
            // A stop with no matching start is ignored, so count never goes negative.
            if (Loading.count > 0) {
                Loading.count--
                if (Loading.count == 0) {
                    Loading.closeable?.close()
                    Loading.closeable = null
                }
            }
        }
    }

    /**
     * 弹出进度对话框
     * @param context 上下文
     * @return 进度监听器
     */
    fun progress(context: Context): ProgressListener  {
        val dlg = AlertDialog.Builder(context).setView(R.layout.ydy_dialog_progress)
                .setCancelable(false).show()
        // The views are looked up after show(), once the dialog content exists; the !! requires
        // the layout to contain the ids textView and progressBar.
        val textView = dlg.findViewById<TextView>(R.id.textView)!!
        val progressBar = dlg.findViewById<ProgressBar>(R.id.progressBar)!!
        return object : ProgressListener {
            override fun onStateChange(message: String?) {
                // Each update is posted to the view's UI thread, so the listener may be called
                // from background threads.
                textView.post {
                    if (message != null) {
                        textView.visibility = View.VISIBLE
                        textView.text = message
                    } else {
                        textView.visibility = View.GONE
                    }
                }
            }

            override fun onProgress(value: Int, maxValue: Int) {
                progressBar.post {
                    // A maxValue of 0 or less switches to an indeterminate bar, for example
                    // onProgress(0, -1) for an unknown length; onProgress(30, 120) shows 30 of
                    // 120.
                    progressBar.isIndeterminate = maxValue <= 0
                    progressBar.max = maxValue
                    progressBar.progress = value
                }
            }

            override fun close() {
                // Dismissal is posted too, so it runs on the UI thread after updates already
                // posted.
                textView.post {
                    dlg.dismiss()
                }
            }
        }
    }

    /**
     * 警告用户
     * @param context 上下文
     * @param msg 消息文本
     * @param title 标题. 可选参数
     * @param callback 回调函数. 点击确定按钮时回调为 true, 取消时回调为 false
     */
    fun alert(context: Context, msg: String, title: String? = null, callback: ((isOK: Boolean) -> Unit)?) {
        // callback may be null, in which case the dialog only informs. The single OK button
        // reports true.
        val dlg = AlertDialog.Builder(context)
        title?.let {
            dlg.setTitle(it)
        }
        dlg.setPositiveButton(R.string.ydy_ok) { _, _ ->
            callback?.invoke(true)
        }
        dlg.setCancelable(false)
        dlg.setMessage(msg)
        dlg.setOnCancelListener {
            callback?.invoke(false)
        }
        dlg.show()
    }

    /**
     * 询问用户
     * @param context 上下文
     * @param msg 消息文本
     * @param title 标题. 可选参数
     * @param callback 回调函数. 点击确定按钮时回调为 true, 点击取消按钮或者取消时回调为 false
     */
    fun confirm(context: Context, msg: String, title: String? = null, callback: (isConfirm: Boolean) -> Unit) {
        // Each button reports once; closing by a button does not fire the cancel listener, so the
        // callback runs once per outcome.
        val dlg = AlertDialog.Builder(context)
        title?.let {
            dlg.setTitle(title)
        }
        dlg.setMessage(msg).setPositiveButton(R.string.ydy_ok) { _, _ ->
            callback.invoke(true)
        }.setNegativeButton(R.string.ydy_cancel) { _, _ ->
            callback.invoke(false)
        }.setCancelable(false)
        dlg.setOnCancelListener {
            callback.invoke(false)
        }
        dlg.show()
    }

    /**
     * 想用户要求输入
     * @param context 上下文
     * @param msg 消息文本
     * @param title 标题. 可选参数
     * @param callback 回调函数. 点击确定按钮时回调为输入文本, 点击取消按钮或者取消时回调为 null
     */
    fun prompt(context: Context, msg: String, title: String? = null, callback: (text: String?) -> Unit) {
        // The content is built in code: a vertical LinearLayout, padded 25 dp horizontally and 20
        // dp vertically, holding the message and an EditText.
        val dlg = AlertDialog.Builder(context)
        title?.let {
            dlg.setTitle(title)
        }

        LinearLayout(context).also {
            val hPadding = dp2px(context, 25f)
            val vPadding = dp2px(context, 20f)
            it.setPadding(hPadding, vPadding, hPadding, vPadding)
            it.orientation = LinearLayout.VERTICAL
            TextView(context).also { textView -> textView.text = msg }.also { view ->
                it.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            val input = EditText(context).also { view ->
                it.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            dlg.setView(it)
            // The text is read when OK is pressed and may be an empty string; Cancel reports null,
            // so callers can tell empty input from no answer.
            dlg.setPositiveButton(R.string.ydy_ok) { _, _ ->
                callback.invoke(input.text.toString())
            }.setNegativeButton(R.string.ydy_cancel) { _, _ ->
                callback.invoke(null)
            }.setCancelable(false)
            dlg.setOnCancelListener {
                callback.invoke(null)
            }
            dlg.show()
        }
    }

    /**
     * 想用户要求选择
     * @param context 上下文
     * @param options 选择项内容
     * @param title 标题. 可选参数
     * @param callback 回调函数. 当点击某一项内容时回调, 点击取消或者取消时回调为 null
     */
    fun chooseOne(context: Context, options: List<Choice>, title: String? = null, callback: (choice: Choice?) -> Unit) {
        // Runs single-select mode (min 1, max 1), so the list holds at most one item; a null or
        // empty list maps to null.
        choose(context, options, title, 1, 1) {
            if (it?.isNotEmpty() == true) {
                callback.invoke(it[0])
            } else {
                callback.invoke(null)
            }
        }
    }

    /**
     * 想用户要求选择
     * @param context 上下文
     * @param options 选择项内容
     * @param title 标题. 可选参数
     * @param callback 回调函数. 用户确定选择时回调, 点击取消或者取消时回调为 null
     */
    fun choose(context: Context, options: List<Choice>, title: String? = null, callback: (choice: List<Choice>?) -> Unit) {
        // min 1 and max -1 means multi-select with no upper limit but at least one choice.
        choose(context, options, title, 1, -1, callback)
    }

    /**
     * 想用户要求选择
     * @param context 上下文
     * @param options 选择项内容
     * @param title 标题. 可选参数
     * @param minSelect 最小选择数, 大于 0
     * @param maxSelect 最大选择数, 等于 1 为单选, 大于 1 为多选, 小于0 表示不限制, 默认为 1
     * @param callback 回调函数. 用户打钩选择完成时回调, 点击取消或者取消时回调为 null
     */
    fun choose(context: Context, options: List<Choice>, title: String? = null, minSelect: Int = 1, maxSelect: Int = 1, callback: (choice: List<Choice>?) -> Unit) {
        // Shows a bottom-anchored list. With maxSelect equal to 1, tapping a leaf finishes at
        // once; any other value adds checkboxes and OK and Clear buttons. A Choice with subItems
        // acts as a folder: tapping it stacks the current list and shows its children under a back
        // item.
        val dlg = AlertDialog.Builder(context, R.style.ydy_action_dialog)
        title?.let {
            dlg.setTitle(title)
        }
        val vPadding = dp2px(context, 15f)
        val hPadding = dp2px(context, 5f)
        val view = YDYAppRecyclerView(context).also {
            // context must be an Activity for either cast. API 30+ reads the current window
            // bounds; older versions read the default display.
            val height = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                (context as Activity).windowManager.currentWindowMetrics.bounds.height()
            } else {
                (context as Activity).windowManager.defaultDisplay.height
            }
            // maxHeight is set to half the window height, for example 1200 px for a 2400 px
            // window.
            it.maxHeight = height / 2
            it.setPadding(hPadding, vPadding, hPadding, vPadding)
            it.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        // Holds one ChoiceRecord per folder level entered; its depth is the number of back steps
        // available.
        val stack = Stack<ChoiceRecord>()
        dlg.setView(view)
        view.layoutManager = LinearLayoutManager(context)
        // The listener needs the dialog, which is created only after the adapter exists; taps can
        // only arrive after show(), by which point it is assigned.
        lateinit var dialog: AlertDialog
        // Multi-select is on whenever maxSelect is not 1, including the unlimited -1.
        val adapter = ChoiceAdapter(context, options, maxSelect != 1, object : ChoiceViewEventListener {
            override fun onBack(adapter: ChoiceAdapter) {
                // The back item is shown only while backItem is true, which is set only after a
                // push, so the stack is never empty here.
                val item = stack.pop()
                adapter.choices = item.choices
                adapter.backItem = item.backItem
                adapter.notifyDataSetChanged()
                // Restores the scroll position saved when this level was left.
                view.layoutManager?.onRestoreInstanceState(item.scrollState)
            }

            override fun onClickItem(adapter: ChoiceAdapter, choice: Choice, index: Int) {
                choice.subItems?.let {
                    // Snapshots the current list, back flag and scroll state before swapping in
                    // the children; both !! rely on the LinearLayoutManager set above.
                    stack.push(ChoiceRecord(adapter.choices, adapter.backItem, view.layoutManager!!.onSaveInstanceState()!!))
                    adapter.choices = it
                    adapter.backItem = true
                    adapter.notifyDataSetChanged()
                }?: run {
                    // In single-select mode the leaf is marked, reported and the dialog closed;
                    // the checked flag stays set on that Choice.
                    if (maxSelect == 1) {
                        choice.checked = true
                        callback.invoke(listOf(choice))
                        dialog.dismiss()
                    } else {
                        choice.checked = !choice.checked
                        // Adapter positions are shifted by one while the back item occupies
                        // position 0; for example, index 2 of a sub-list is position 3.
                        adapter.notifyItemChanged(if (adapter.backItem) index + 1 else index)
                    }
                }
            }
        })
        view.adapter = adapter
        if (maxSelect != 1) {
            // The empty handlers only make the buttons exist. Replacement listeners are installed
            // once the dialog is shown, so failed validation does not close it.
            dlg.setNeutralButton(R.string.ydy_clear) { _, _ ->
            }
            dlg.setPositiveButton(R.string.ydy_ok) { _, _ ->
            }
        }
        // Back presses and outside taps cancel the dialog and report null; closing via dismiss()
        // does not.
        dlg.setCancelable(true)
        dlg.setOnCancelListener {
            callback.invoke(null)
        }
        dialog = dlg.create()
        if (maxSelect != 1) {
            dialog.setOnShowListener {
                // getButton returns the buttons only after the dialog is shown, hence this
                // listener.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // Collects from the whole options tree, so checks made inside other folders
                    // also count.
                    val selection = getAllSelected(options)
                    // For example, minSelect 2 with one checked shows a toast and keeps the dialog
                    // open; a maxSelect of -1 skips the upper check.
                    if (selection.size < minSelect) {
                        toast(context, ResourceUtils.getString(context, R.string.ydy_at_least_choose,  minSelect))
                    } else if (maxSelect > 0 && selection.size > maxSelect) {
                        toast(context, ResourceUtils.getString(context, R.string.ydy_at_most_choose,  maxSelect))
                    } else {
                        callback.invoke(selection)
                        dialog.dismiss()
                    }
                }
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener {
                    // Clears every level of the tree, then redraws the visible list.
                    clearSelection(options)
                    adapter.notifyDataSetChanged()
                }
            }
        }
        dialog.show()
        // Applied after show(): pins the window to the bottom, removes decor padding, stretches it
        // to full width and sets its animation style.
        dialog.window?.also {
            it.setGravity(Gravity.BOTTOM)
            it.decorView.setPadding(0, 0, 0, 0)
            it.setWindowAnimations(R.style.ydy_action_dialog_animation)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Returns checked leaves: this level's leaves first, then each folder's results in order; a
     * folder's own flag is ignored. For example, [A checked, F[B checked, C], D checked] gives [A,
     * D, B]. With no folders, reduceOrNull is null, which becomes an empty list.
     */
    private fun getAllSelected(parent: List<Choice>): List<Choice> {
        val currentClassItems = parent.filter {
            it.subItems == null && it.checked
        }
        val classItems = parent.filter {
            it.subItems != null
        }
                .map {
                    getAllSelected(it.subItems!!)
                }.reduceOrNull { acc, list ->
                    acc.toMutableList().also {
                        it += list
                    }
                }?: listOf()
        return currentClassItems + classItems
    }

    /**
     * Unchecks folders as well as leaves, at every depth.
     */
    private fun clearSelection(parent: List<Choice>) {
        parent.forEach {
            it.checked = false
        }
        parent.filter {
            it.subItems != null
        }.forEach {
            clearSelection(it.subItems!!)
        }
    }

    /**
     * 进度监听器
     */
    interface ProgressListener : Closeable {
        /**
         * A maxValue of 0 or less means unknown progress; close() dismisses the dialog.
         */
        fun onProgress(value: Int, maxValue: Int)

        fun onStateChange(message: String?)
    }

    /**
     * 进入子菜单前保存的上一级列表状态
     */
    class ChoiceRecord(val choices: List<Choice>, var backItem: Boolean, val scrollState: Parcelable)

    /**
     * 选择项
     */
    class Choice(var text: String, var checked: Boolean = false, var subItems: List<Choice>? = null, var tag: Any? = null) {

        /**
         * Builds a folder entry; the dialog stores selection in each Choice's checked flag, so
         * reusing a list shows earlier checks unless they are cleared.
         */
        constructor(text: String, subItems: List<Choice>) : this(text, false, subItems, null)

        constructor(text: String, subItems: List<Choice>, tag: Any) : this(text, false, subItems, tag)
    }

    /**
     * Connects ChoiceAdapter clicks to the navigation and selection logic held in choose.
     */
    private interface ChoiceViewEventListener {
        fun onBack(adapter: ChoiceAdapter)

        fun onClickItem(adapter: ChoiceAdapter, choice: Choice, index: Int)
    }

    /**
     * choose's listener swaps choices and backItem, then calls notifyDataSetChanged. While
     * backItem is true, position 0 is the back entry and the rest map to choices at position - 1.
     */
    private class ChoiceAdapter(
            private val context: Context,
            var choices: List<Choice>,
            val multiSelect: Boolean,
            private val eventHandler: ChoiceViewEventListener
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * 是否在列表首位显示返回上一级的项
         */
        var backItem = false
        /**
         * Item height and paddings are resolved once per adapter.
         */
        private val itemSize = ResourceUtils.getDimensionPixelSize(context, R.dimen.ydy_selection_dialog_item_size)
        private val hPadding = dp2px(context, 20f)
        private val drawablePadding = dp2px(context, 4f)

        override fun getItemCount(): Int {
            // For example, a folder with 4 children yields 5 items while the back entry is shown.
            return choices.size + (if (backItem) 1 else 0)
        }

        override fun getItemViewType(position: Int): Int {
            val idx = if (backItem) {
                if (position == 0) {
                    return BACK_VIEW
                }
                position - 1
            } else {
                position
            }
            // Folders (subItems set) use TEXT_VIEW; leaves use CHECKABLE_TEXT_VIEW.
            return if (choices[idx].subItems == null) CHECKABLE_TEXT_VIEW else TEXT_VIEW
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Only folders get a plain TextView; back and leaf rows are created as
            // CheckedTextView.
            val view: TextView = if (viewType == TEXT_VIEW) {
                TextView(context)
            } else {
                CheckedTextView(context)
            }
            view.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize)
            view.gravity = Gravity.CENTER_VERTICAL
            view.isClickable = true
            view.isFocusable = true
            view.compoundDrawablePadding = drawablePadding
            view.background = ResourceUtils.getDrawable(context, R.drawable.ydy_bg_transparent_button_background)
            view.setPadding(hPadding, 0, hPadding, 0)
            when (viewType) {
                TEXT_VIEW -> {
                    view.setTextAppearance(R.style.ydy_text_selection_dialog_group_item)
                    if (multiSelect) {
                        // In multi-select mode, folders get a left drawable in the slot where
                        // leaves show the checkbox.
                        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ydy_ic_baseline_blank_24, 0,
                                R.drawable.ydy_ic_baseline_keyboard_arrow_right_24, 0)
                    } else {
                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.ydy_ic_baseline_keyboard_arrow_right_24, 0)
                    }
                }
                BACK_VIEW -> {
                    view.setTextAppearance(R.style.ydy_text_selection_dialog_item)
                    view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ydy_ic_baseline_keyboard_return_24, 0, 0, 0)
                }
                else -> {
                    view.setTextAppearance(R.style.ydy_text_selection_dialog_item)
                    if (multiSelect) {
                        // Single-select leaves get no checkbox, since a tap ends the dialog.
                        view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ydy_selector_checkbox, 0, 0, 0)
                    }
                }
            }
            // Set once per created view, but it reads backItem and the view's tag at click time,
            // so it stays correct after recycling and list swaps.
            view.setOnClickListener {
                // 返回项没有 tag, 其余项的 tag 为其在 choices 中的下标
                if (backItem && view.tag == null) {
                    eventHandler.onBack(this)
                } else {
                    // The tag is the index into choices; choose uses it to compute the adapter
                    // position to refresh.
                    val idx = view.tag as Int
                    eventHandler.onClickItem(this, choices[idx], idx)
                }
            }
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // For the back row idx is -1, but that row returns before choices is read.
            val idx = if (backItem) position - 1 else position
            val v = holder.itemView as TextView
            if (holder.itemViewType == BACK_VIEW) {
                // Its null tag is what the click listener uses to recognise the back row.
                v.text = ".."
                v.tag = null
                return
            }
            val item = choices[idx]
            if (holder.itemViewType == CHECKABLE_TEXT_VIEW) {
                val view = v as CheckedTextView
                view.isChecked = item.checked
                view.text = item.text
            } else {
                v.text = item.text
            }
            v.tag = idx
        }
    }

}

/**
 * Drops the alpha byte and prints lowercase hex; for example, 0xFF3366CC gives "#3366cc".
 */
fun formatRGB(color: Int): String {
    val r = color shr 16 and 0xff
    val g = color shr 8 and 0xff
    val b = color and 0xff
    return String.format("#%02x%02x%02x", r, g, b)
}

/**
 * Moves alpha to the end: ARGB 0x80FF0000 becomes "#ff000080", the order parseRGBA expects.
 */
fun formatRGBA(color: Int): String {
    val r = color shr 16 and 0xff
    val g = color shr 8 and 0xff
    val b = color and 0xff
    val a = color shr 24 and 0xff
    return String.format("#%02x%02x%02x%02x", r, g, b, a)
}

// Two-digit hex component to a 0..1 float
private fun toFloat(string: String): Float {
    // Divides by 255 and clamps to 0..1; for example, "ff" gives 1.0 and "80" gives 128/255, about
    // 0.502.
    return min(
        max(string.toUInt(16).toDouble().toFloat() / 255f, 0f),
        1f
    )
}

/**
 * Anchored, case-insensitive, exactly six hex digits after #; inputs such as "#FFF" or ones with
 * spaces return defaultColor.
 */
private val REGEX_RGB: Regex = Regex("^#([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})$", RegexOption.IGNORE_CASE)
fun parseRGB(colorString: String, defaultColor: Color): Color {
    val m = REGEX_RGB.find(colorString) ?: return defaultColor
    val r = toFloat(m.groupValues[1])
    val g = toFloat(m.groupValues[2])
    val b = toFloat(m.groupValues[3])
    // Color.valueOf with three floats yields an opaque colour.
    return Color.valueOf(r, g, b)
}

private val REGEX_RGBA: Regex = Regex("^#([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})$", RegexOption.IGNORE_CASE)
/**
 * Reads #rrggbbaa with alpha last, matching formatRGBA, so the two round-trip.
 */
fun parseRGBA(colorString: String, defaultColor: Color): Color {
    val m = REGEX_RGBA.find(colorString) ?: return defaultColor
    val r = toFloat(m.groupValues[1])
    val g = toFloat(m.groupValues[2])
    val b = toFloat(m.groupValues[3])
    val a = toFloat(m.groupValues[4])
    return Color.valueOf(r, g, b, a)
}

fun Color.toInt(): Int {
    // Packs the float components back into an ARGB Int through Color.argb's float overload.
    return Color.argb(alpha(),red(),green(),blue())
}
