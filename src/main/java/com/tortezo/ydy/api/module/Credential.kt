/*
 * Login input that the Auth login serializes to JSON and encrypts before sending.
 */
package com.tortezo.ydy.api.module

data class Credential(
    val appId: String,
    // 账号名
    val account: String,
    // 密码
    val password: String,
    // 验证码
    val verifyCode: String,
    // 时间戳
    val timestamp: Long
)
