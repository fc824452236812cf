/*
 * Account and name, as returned by the getUserInfo call.
 */
package com.tortezo.ydy.api.module

data class UserInfo(
    val account: String,
    val name: String
)
