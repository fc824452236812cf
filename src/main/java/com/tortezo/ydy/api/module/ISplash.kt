/*
 * Retrofit calls that query splash info and stream-download its image by version and fileId.
 */
package com.tortezo.ydy.api.module

import com.tortezo.ydy.ui.splash.Splash
import com.tortezo.ydy.utils.Timeout
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ISplash {

    /**
     * appId is sent under the query key app, and a null version is omitted.
     */
    @Timeout(5)
    @GET("app/splash/query")
    suspend fun query(
        @Query("app") appId: String,
        @Query("version") version: Int?
    ) : Splash

    @Timeout(5)
    @Streaming
    @GET("app/splash/download")
    suspend fun downloadImage(
        @Query("version") version: Int,
        @Query("fileId") fileId: String
    ): ResponseBody
}
