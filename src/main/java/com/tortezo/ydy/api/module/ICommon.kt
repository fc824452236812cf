/*
 * Retrofit calls that post a crash report body and fetch the navigation setting for an appId.
 */
package com.tortezo.ydy.api.module

import com.tortezo.ydy.utils.Timeout
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Query

interface ICommon {
    /**
     * The RequestBody is sent as given, with no converter applied.
     */
    @Timeout(5)
    @POST("app/common/uploadCrashReport")
    suspend fun uploadCrashReport(
        @Body content: RequestBody
    )

    @Timeout(5)
    @GET("app/common/getNavSetting")
    suspend fun getNavSetting(
        @HeaderMap headers: Map<String, String>,
        @Query("appId") appId: String
    ) : NavSetting
}
