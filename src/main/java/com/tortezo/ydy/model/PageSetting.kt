package com.tortezo.ydy.model

/**
 * 页面信息
 */
data class PageSetting(
    val hasToolbar: Boolean? = true,
    val closable: Boolean? = true,
    val toolbarBackColor: String? = null,
    val toolbarTextColor: String? = null,
    val lightStatusColor: Boolean? = null,
    val title: String? = null,
    var rightIcon: String? = null,
    val orientation: String? = null
)
