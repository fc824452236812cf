/*
 * Data class holding night mode, app and device info, language, network state and the ydyServer
 * string.
 */
package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.utils.DeviceInfo
import com.tortezo.ydy.utils.NetworkUtils

data class SysInfo(
    val nightMode: Boolean,
    val appInfo: AppInfo,
    val deviceInfo: DeviceInfo,
    val language: String,
    val network: NetworkUtils.NetworkInfo,
    val ydyServer: String
)
