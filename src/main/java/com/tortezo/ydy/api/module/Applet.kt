package com.tortezo.ydy.api.module

import com.tortezo.ydy.app
import okhttp3.ResponseBody
import retrofit2.Response

/** 小程序信息查询接口。
 *
 * @param appId 小程序 ID。
 * @param version 请求的小程序版本，可为空。
 *
 * @returns 返回查询结果。
 *
 */
suspend fun IApplet.query(
    appId: String,
    version: String? = null,
): String {
    // Every applet query carries the host app ID from config as the "Host-App-ID" header; callers
    // pass only the applet ID.
    return query(mapOf("Host-App-ID" to app.config.appId), appId, version)
}

/** 小程序下载接口。
 *
 * @param appId 所查询小程序的应用ID。
 * @param version 所下载小程序的版本。
 *
 * @returns 返回下载响应 [Response]。
 *
 */
suspend fun IApplet.download(
    appId: String,
    version: String,
): Response<ResponseBody> {
    // The header matches the one query sends, so downloads are tied to the same host app.
    return download(mapOf("Host-App-ID" to app.config.appId), appId, version)
}
