// Stands in for videocache's HttpProxyCacheServer: a local HTTP proxy that fetches each URL once
// (okhttp, with the injected headers) into the app's cache folder and serves later requests from there.
package com.danikula.videocache

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import kotlin.concurrent.thread
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request

class HttpProxyCacheServer private constructor(
    private val cacheDir: File,
    private val headerInjector: (String) -> Map<String, String>,
) {
    private val client = OkHttpClient()
    private val server = ServerSocket(0, 50, InetAddress.getByName("localhost"))

    init {
        cacheDir.mkdirs()
        thread(isDaemon = true) {
            while (true) {
                val socket = server.accept()
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    /**
     * Always gives the proxy address, even when the URL is already cached; videocache by default
     * returns a file URI to the cached file in that case.
     */
    fun getProxyUrl(url: String): String =
        "http://localhost:${server.localPort}/${URLEncoder.encode(url, "UTF-8")}"

    private fun serve(socket: Socket) {
        val reader = socket.getInputStream().bufferedReader()
        // Request line "GET /<encoded url> HTTP/1.1", then headers up to a blank line (not needed).
        val path = reader.readLine()?.split(" ")?.getOrNull(1) ?: return
        // Request headers, Range included, are read and dropped, so every reply is the whole file;
        // videocache answers a range request with 206 partial content.
        while (!reader.readLine().isNullOrEmpty()) { }
        val url = URLDecoder.decode(path.removePrefix("/"), "UTF-8")
        val out = socket.getOutputStream()
        fun head(status: String, length: Long) = out.write(("HTTP/1.1 $status\r\n" +
            (if (length >= 0) "Content-Length: $length\r\n" else "") + "Connection: close\r\n\r\n").toByteArray())
        val md5 = MessageDigest.getInstance("MD5").digest(url.toByteArray())
        val cached = File(cacheDir, BigInteger(1, md5).toString(16))
        if (cached.isFile) {
            head("200 OK", cached.length())
            cached.inputStream().use { it.copyTo(out) }
            return
        }
        val request = Request.Builder().url(url).headers(headerInjector(url).toHeaders()).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return head("${response.code} ${response.message}", 0)
            val body = response.body!!
            head("200 OK", body.contentLength())
            // Written to a temporary file that becomes the cache entry only once complete.
            val part = File.createTempFile(cached.name, ".part", cacheDir)
            try {
                part.outputStream().use { file ->
                    val input = body.byteStream()
                    val buffer = ByteArray(8192)
                    var n = input.read(buffer)
                    while (n >= 0) {
                        file.write(buffer, 0, n)
                        out.write(buffer, 0, n)
                        n = input.read(buffer)
                    }
                }
                part.renameTo(cached)
            } finally {
                part.delete()
            }
        }
    }

    class Builder(private val context: Context) {
        private var headerInjector: (String) -> Map<String, String> = { emptyMap() }

        fun headerInjector(injector: (String) -> Map<String, String>) = apply { headerInjector = injector }

        fun build() = HttpProxyCacheServer(File(context.cacheDir, "video-cache"), headerInjector)
    }
}
