package com.tortezo.ydy.api.module

import com.tortezo.ydy.app

/** 通用接口。
 * 返回导航栏设置信息。
 *
 * @param appId 小程序 ID。
 *
 * @returns 返回包含导航栏设置的 [NavSetting]。
 */
suspend fun ICommon.getNavSetting(
    appId: String,
): NavSetting {
    // The host app ID header is added here, so callers supply only the applet ID.
    return getNavSetting(mapOf("Host-App-ID" to app.config.appId), appId)
}
