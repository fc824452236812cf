package com.tortezo.ydy.api.module

/// 获取单点登录凭据结构体。
data class AccessTicket(
    /// 当前用户登录账号。
    val account: String,

    /// 当前用户姓名。
    val name: String,

    /// 单点凭据。
    val ticket: String
)
