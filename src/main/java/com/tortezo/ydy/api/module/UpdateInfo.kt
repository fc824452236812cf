package com.tortezo.ydy.api.module

/**
 * version is a String, so comparing versions as text may misorder them.
 */
data class UpdateInfo(
    // 服务器侧版本号
    val version: String,
    // 更新信息
    val description: String?,
    // true: 强制更新
    val enforce: Boolean
)
