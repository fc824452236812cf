/*
 * One navigation entry; only appId and logout are mutable, and logout defaults to false.
 */
package com.tortezo.ydy.api.module

data class NavItem(
    val type: String,
    val name: String?,
    val name_cn: String?,
    val icon: String?,
    var appId: String?,
    val path: String?,
    var logout: Boolean = false
)
