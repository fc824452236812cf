/*
 * Request failure. code is the HTTP status, or 0 when no response arrived.
 */
package com.tortezo.ydy.utils

class HttpError(
    val code: Int,
    message: String,
) : Exception(message)
