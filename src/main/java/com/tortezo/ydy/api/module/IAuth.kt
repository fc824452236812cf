package com.tortezo.ydy.api.module

import retrofit2.http.Body
import retrofit2.http.POST

// 后台认证接口
interface IAuth {

    // 登录
    @POST("app/auth/login")
    suspend fun login(
        @Body query: PwdLoginInfo?
    ): LoginSession

    // 发送验证码
    @POST("app/auth/sendVerifyCode")
    suspend fun sendVerifyCode(
        @Body query: VerifyCodeQuery?
    ): String

    // 退出登录
    @POST("app/auth/logout")
    suspend fun logout()

    // 获取 accessTicket 信息
    @POST("app/auth/getTicket")
    suspend fun getAccessTicket(
        @Body query: AccessTicketQuery?
    ): AccessTicket

    // 获取用户信息, 获取用户账号, 姓名
    @POST("app/auth/getUserInfo")
    suspend fun getUserInfo(): UserInfo
}
