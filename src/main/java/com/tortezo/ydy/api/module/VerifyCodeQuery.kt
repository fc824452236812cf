package com.tortezo.ydy.api.module

// 发送验证码
data class VerifyCodeQuery(
    val account: String,
)
