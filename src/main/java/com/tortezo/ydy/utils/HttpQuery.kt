/*
 * Request description for Http.fetch and download; timeout is in seconds, and null means 30.
 */
package com.tortezo.ydy.utils

data class HttpQuery(
    val url: String,
    val method: String?,
    val headers: Map<String, List<String>>?,
    val contentType: String?,
    val timeout: Double?,
    val body: ByteArray?,
    val filePath: String?,
    var onProgress: String?,
)
