package com.tortezo.ydy.ui

/**
 * Every field has a default, so callers name only what they change; callback receives one untyped
 * value.
 */
data class OpenAppletOption(
    // 首页
    val startPage: String? = null,
    // 打开后的标题
    val title: String? = null,
    // 额外参数
    val extra: Any? = null,
    // 禁用返回键 = false
    val disableBackPress: Boolean = false,
    // 是否开启打开小程序动画 = true
    val aniOpen: Boolean = true,
    // 是否开启关闭小程序动画 = true
    val aniClose: Boolean = true,
    // 是否锁定手机横竖屏
    val lockOrientation: Boolean = true,
    // 回调函数
    val callback: ((Any?) -> Unit)? = null
)
