/*
 * Retrofit calls that check for an update per appId and os, and stream its package.
 */
package com.tortezo.ydy.api.module

import com.tortezo.ydy.utils.Timeout
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Streaming

interface IUpdate {

    /**
     * Leaving version null drops it from the query string.
     */
    @GET("app/update/query")
    suspend fun query(
        @Query("appId") appId: String,
        @Query("os") os: String,
        @Query("version") version: String? = null
    ) : UpdateInfo

    /**
     * Returns a Response so the status can be checked before the stream is read.
     */
    @Streaming
    @Timeout(15)
    @GET("app/update/download")
    suspend fun download(
        @Query("appId") appId: String,
        @Query("os") os: String,
        @Query("version") version: String
    ): Response<ResponseBody>
}
