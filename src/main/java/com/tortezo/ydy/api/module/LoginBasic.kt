package com.tortezo.ydy.api.module

/**
 * type names the login method, e.g. "pwd"; it is sent with the subclass fields.
 */
abstract class LoginBasic(val type: String)
