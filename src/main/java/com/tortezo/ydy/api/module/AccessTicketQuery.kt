package com.tortezo.ydy.api.module

/**
 * Defaults request a v2 ticket created from the client token; replaceUrlToken swaps only the type,
 * to "v1" or "epass".
 */
data class AccessTicketQuery(
    // auth: 主用户身份创建类型
    val auth: String = "clientToken",

    // type: 单点登录类型
    val type: String = "v2",

)
