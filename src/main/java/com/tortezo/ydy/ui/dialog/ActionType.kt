package com.tortezo.ydy.ui.dialog

/**
 *  页面操作类型
 */
enum class ActionType {
    /**
     * Each value is passed to the dialog's handler once per tap, before dismissal.
     */
    SHARE,  // 分享
    RELOAD, // 刷新
    OPEN_EXTERNAL // 打开外部浏览器
}
