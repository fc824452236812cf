/*
 * Holds an app ID, account, password and timestamp together.
 */
package com.tortezo.ydy.api.module

data class CredentialSimple(
    val appId: String,
    val account: String,
    val password: String,
    val timestamp: Long
)
