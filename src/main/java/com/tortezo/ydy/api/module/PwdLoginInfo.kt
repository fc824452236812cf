/*
 * Password login body that passes "pwd" to LoginBasic, along with appId, credential and device
 * info.
 */
package com.tortezo.ydy.api.module

import com.tortezo.ydy.utils.DeviceInfo

data class PwdLoginInfo(
    val appId: String,
    val credential: String,
    val deviceInfo: DeviceInfo
): LoginBasic("pwd")
