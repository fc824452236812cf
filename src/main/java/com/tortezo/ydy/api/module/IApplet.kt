/*
 * Retrofit calls that query and stream-download an applet by appId, sending caller-supplied
 * headers.
 */
package com.tortezo.ydy.api.module

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Streaming

// 后台小程序下载
interface IApplet {

    /**
     * A null version is left out of the query string.
     */
    @GET("app/applet/query")
    suspend fun query(
        @HeaderMap headers: Map<String, String>,
        @Query("appId") appId: String,
        @Query("version") version: String? = null
    ) : String

    /**
     * The Response wrapper exposes status and headers, and the streamed body is not buffered in
     * memory.
     */
    @Streaming
    @GET("app/applet/download")
    suspend fun download(
        @HeaderMap headers: Map<String, String>,
        @Query("appId") appId: String,
        @Query("version") version: String
    ): Response<ResponseBody>
}
