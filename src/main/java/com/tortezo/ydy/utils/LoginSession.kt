/*
 * Immutable holder for a logged-in account's identity, keys, extras and navigation setting.
 */
package com.tortezo.ydy.utils

import com.tortezo.ydy.api.module.NavSetting

open class LoginSession(
    val account: String,
    val name: String,
    val encKey: String?,
    val extras: Map<String, Any>,
    val loginTime: String?,
    val pin: String?,
    val navSetting: NavSetting?,
)
