package com.tortezo.ydy.utils

/**
 * Matches only the exact paths /app/auth/login, /app/auth/logout and /app/user/getUserInfo.
 */
val authRegex = Regex("^/app/(auth/(login|logout)|user/getUserInfo)$")
