/*
 * Successful fetch result: status, headers, MIME type, optional charset and body bytes.
 */
package com.tortezo.ydy.utils

data class HttpResult(
    val code: Int,
    val headers: Map<String, List<String>>,
    val contentType: String,
    val charset: String?,
    val data: ByteArray?,
)
