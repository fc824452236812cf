/*
 * Open login result: account, display name, an encKey and optional extras.
 */
package com.tortezo.ydy.api.module

open class LoginSession(
    val account: String,
    val name: String,
    val encKey: String,
    val extras: Map<String, Any>?
)
