/*
 * Builds OkHttp clients and runs requests and file downloads, with all clients sharing one cookie
 * store and one disk cache. Cookies are kept in SharedPreferences through java.net.CookieManager
 * and are also mirrored into the WebView cookie manager, so native requests and web content share
 * a session. Each client has three added interceptors: an application interceptor that forces
 * cache-only reads when offline, a network interceptor that adds a default Cache-Control, and one
 * that applies a per-method Timeout annotation to Retrofit calls. fetch and download wrap an
 * enqueued call in a coroutine and return HttpError inside Result.
 */
package com.tortezo.ydy.utils

import com.tortezo.ydy.app
import net.gotev.cookiestore.SharedPreferencesCookieStore
import net.gotev.cookiestore.okhttp.JavaNetCookieJar
import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.internal.headersContentLength
import okhttp3.internal.http.HttpMethod
import retrofit2.Invocation
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.HttpCookie
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Paths whose responses may store cookies for the configured host. For example, /app/auth/login
 * matches, but /app/auth/login/x does not.
 */
val authRegex = Regex("^/app/(auth/(login|logout)|user/getUserInfo)$")

object Http {

    // Backs both javaCookieManager and the getAllCookies, setCookies and clearCookies helpers.
    private val cookieStore = SharedPreferencesCookieStore(app, "ydyCookieStore")

    private val javaCookieManager = CookieManager(
        cookieStore,
        CookiePolicy.ACCEPT_ALL
    )

    // Reads and writes only the persisted store. Unlike cookieJar, it does not merge in WebView
    // cookies.
    internal val javaNetCookieJar = JavaNetCookieJar(javaCookieManager)

    // Matches a percent escape such as %2F or %e4. It decides whether a Content-Disposition
    // filename gets URL-decoded.
    private val encodePattern = "%[0-9a-f]{2}".toRegex(RegexOption.IGNORE_CASE)

    // combines stored cookies with the WebView's cookies and mirrors saved cookies into the WebView
    private fun getCookieJar(): CookieJar {

        val cookieManager = android.webkit.CookieManager.getInstance()

        return object : CookieJar {
            override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {

                // Responses from the configured host store cookies only on the auth paths, while
                // other hosts always store them. A Set-Cookie from host/app/list is dropped, and
                // one from host/app/auth/login is kept. host is read at call time, so its
                // declaration after cookieJar still works.
                if (url.host == host && !authRegex.matches(url.encodedPath)) {
                    return
                }

                javaNetCookieJar.saveFromResponse(url, cookies)

                val httpUrl = url.toString()
                for (cookie in cookies) {

                    // The token is written a second time with a leading-dot Domain and
                    // SameSite=Lax, so the WebView also sends it to subdomains.
                    if (cookie.name == "app_token" && cookie.domain == host) {
                        val cookieString = "$cookie; Domain=.$host; SameSite=Lax"

                        cookieManager.setCookie(httpUrl, cookieString)
                    }

                    // A cookie the WebView rejects is logged and skipped, so the rest of the list
                    // is still mirrored.
                    try {
                        cookieManager.setCookie(httpUrl, cookie.toString())
                    } catch (e: Throwable) {
                        errorLog("save cookie failed:", e)
                    }
                }

                // flush writes the WebView cookies to storage. It is skipped when the response
                // carried no cookies.
                if (cookies.isNotEmpty()) {
                    cookieManager.flush()
                }
            }

            override fun loadForRequest(url: HttpUrl): List<Cookie> {
                // Copied into a mutable list because WebView cookies are appended after the
                // persisted ones.
                val cookies = ArrayList(javaNetCookieJar.loadForRequest(url))

                val httpUrl = url.toString()
                val webviewCookieString = cookieManager.getCookie(httpUrl)

                if (webviewCookieString != null && webviewCookieString.isNotBlank()) {
                    // getCookie returns name=value pairs joined by semicolons. Each pair is parsed
                    // against the request URL, and any pair that Cookie.parse rejects is dropped.
                    val values = webviewCookieString.split(";")

                    values.forEach {
                        val cookie = Cookie.parse(url, it)
                        if (cookie != null) {
                            cookies.add(cookie)
                        }
                    }
                }

                return cookies
            }
        }
    }

    // Returns persisted cookies only, not WebView cookies.
    fun getAllCookies(uri: URI): List<HttpCookie> {
        return cookieStore.get(uri)
    }

    // Adds to the persisted store only; the WebView copy is left as it was.
    fun setCookies(uri: URI, cookies: List<HttpCookie>) {
        cookies.forEach {
            cookieStore.add(uri, it)
        }
    }

    // Empties both stores. With a null callback, removeAllCookies completes asynchronously.
    fun clearCookies() {
        cookieStore.removeAll()
        android.webkit.CookieManager.getInstance().removeAllCookies(null)
    }

    // Fallback name taken from the URL: the last path segment, or data if that is blank. A
    // MIME-derived suffix is appended unless the segment has a character on both sides of a dot.
    // So /a/b.png stays b.png, while /files/report or /.bashrc gets a dot plus the MimeUtils
    // suffix.
    private fun getFileNameByURL(url: URL, response: Response): String {

        return url.path.split("/").last().ifBlank { "data" }.let {
            if (Regex(".+\\..+").matches(it)) {
                // has suffix
                it
            } else {
                // Parameters are stripped, so text/html; charset=utf-8 is passed as text/html. A
                // missing header passes null.
                val contentType = response.header("Content-Type")
                    ?.split(";")
                    ?.get(0)?.trim()

                val fileSuffix = MimeUtils.getFileSuffix(contentType)
                it + "." + fileSuffix
            }
        }
    }

    // Resolves a download's name in this order: the filename* form decoded with its declared
    // charset, then a plain filename= or quoted name, then the URL path via getFileNameByURL.
    fun getFileName(url: URL, response: Response): String {
        val contentDisposition = response.header("Content-Disposition")
        var filename: String? = null
        if (contentDisposition != null) {
            // support http://xxxxx/img.png?a=b;filename*=UTF-8''demo.png
            val filenameExWithCharset = contentDisposition.let {
                ";\\s*filename\\*=([^']+)''([^;]+)"
                    .toRegex()
                    .find(it)
            }
            // For ;filename*=UTF-8''a%20b.png, group 1 is UTF-8 and group 2 decodes to "a b.png".
            // An unknown charset or a decode error leaves the name null, so the next form is
            // tried.
            if (filenameExWithCharset != null) {
                val charset = filenameExWithCharset.groupValues[1]
                filename = try {
                    URLDecoder.decode(filenameExWithCharset.groupValues[2], charset)
                } catch (e: Throwable) {
                    null
                }

                filename = filename?.ifBlank { null }
            }

            if (filename != null) {
                return filename
            }

            // support ;filename=abc.png or a quoted "abc.png"
            val filenameEx = contentDisposition.let {
                ";\\s*filename=([^;\"]+)|\"([^\"]+)\""
                    .toRegex()
                    .find(contentDisposition)
            }

            // Only one group is set per match, and the unused group is empty. For filename="a.png"
            // the first branch cannot start at the quote, so the second branch matches at the
            // quote and group 2 gives a.png.
            if (filenameEx != null) {
                filename = filenameEx.groupValues[1].ifBlank {
                    filenameEx.groupValues[2]
                }.ifBlank { null }

                if (filename != null) {
                    val rawName = filename

                    // Only names containing an escape such as %20 are decoded. A plain name with +
                    // keeps it instead of turning it into a space.
                    val decoded = if (encodePattern.find(rawName) != null) {
                        URLDecoder.decode(rawName, "utf-8")
                    } else rawName

                    filename = decoded
                }
            }
        }

        return filename ?: getFileNameByURL(url, response)
    }

    private val cookieJar: CookieJar = getCookieJar()

    // Created on first use in app.cacheDir with a 1 GiB limit (1024 * 1024 * 1024 bytes). It is
    // shared by every client built with useCache, so clearCache empties it for all of them.
    private val cache: Cache by lazy {
        val cacheSize = 1024 * 1024 * 1024L //1G
        Cache(app.cacheDir, cacheSize)
    }

    // Host of the configured base URL, used by saveFromResponse.
    private val host = URI(app.config.baseURL).host

    // Default max-age in seconds for responses that arrive without Cache-Control.
    private const val TIMEOUT_IF_CONNECT = 15
    // 604800 seconds, a week of staleness accepted from the cache while offline.
    private const val TIMEOUT_IF_DISCONNECT = 7*24*60*60

    // When the server sends no Cache-Control, this adds public, max-age, so the shared cache may
    // store the response. The value comes from the request's cache header, or 15 if that header is
    // absent or empty; a request with cache: 60 gets max-age=60.
    private val rewriteResponseInterceptor = Interceptor {
        val cacheHeader = it.request().header("cache")
        val originalResponse = it.proceed(it.request())
        val cacheControl = originalResponse.header("Cache-Control")

        if (cacheControl == null) {
            val header = if (cacheHeader == null || cacheHeader == "") "$TIMEOUT_IF_CONNECT" else cacheHeader
            return@Interceptor originalResponse.newBuilder()
                .header("Cache-Control", "public, max-age=$header")
                .build()
        } else {
            return@Interceptor originalResponse
        }
    }


    // Offline requests become only-if-cached, max-stale one week. OkHttp then answers from the
    // cache or returns a synthesized 504 without touching the network.
    private val rewriteResponseInterceptorOffline = Interceptor {
        var request = it.request()

        if (!NetworkUtils.isNetworkConnected()) {
            request = request.newBuilder()
                .header(
                    "Cache-Control",
                    "only-if-cached, max-age=0, max-stale=$TIMEOUT_IF_DISCONNECT"
                )
                .build()
        }

        it.proceed(request)
    }

    // Built on first use with 10-second timeouts and the cache. fetch and download use it when no
    // client is passed.
    val defaultClient by lazy {
        createHttpClient(10, true)
    }

    fun clearCache() {
        cache.evictAll()
    }

    private fun customOKHttpBuilder(): OkHttpClient.Builder {

        return OkHttpClient.Builder()
    }

    // callTimeout 0 removes the overall limit, leaving the connect, read and write timeouts in
    // force.
    fun createHttpClient(timeout: Long = 10, useCache: Boolean = true): OkHttpClient {
        return customOKHttpBuilder()
            .cookieJar(cookieJar)
            .cache(if (useCache) cache else null)
            .addNetworkInterceptor(rewriteResponseInterceptor)
            .addInterceptor(rewriteResponseInterceptorOffline)
            .connectTimeout(timeout, TimeUnit.SECONDS)
            .readTimeout(timeout, TimeUnit.SECONDS)
            .writeTimeout(timeout, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val req = chain.request()

                // Retrofit tags the requests it creates with an Invocation, so requests built
                // elsewhere skip the annotation lookup.
                val tag = req.tag(Invocation::class.java)
                if (tag == null) {
                    chain.proceed(req)
                } else {

                    val method = tag.method()
                    // A Timeout annotation on the service method overrides the connect, read and
                    // write timeouts for this call only. A missing or non-positive value keeps the
                    // client's settings.
                    val timeoutAnno = method?.getAnnotation(Timeout::class.java)
                    if (timeoutAnno == null || timeoutAnno.value <= 0) {

                        chain.proceed(req)
                    } else {
                        val timeoutSeconds = timeoutAnno.value

                        chain.withConnectTimeout(timeoutSeconds, TimeUnit.SECONDS)
                            .withReadTimeout(timeoutSeconds, TimeUnit.SECONDS)
                            .withWriteTimeout(timeoutSeconds, TimeUnit.SECONDS)
                            .proceed(req)
                    }
                }


            }.build()
    }

    suspend fun fetch(query: HttpQuery): Result<HttpResult> {
        return fetch(defaultClient, query)
    }

    // Bridges OkHttp's enqueue callback to a suspend function. Errors come back as HttpError
    // inside Result, with code 0 when no response arrived.
    suspend fun fetch(httpClient: OkHttpClient, query: HttpQuery): Result<HttpResult> = suspendCoroutine { susp ->
        try {
            val httpURL = URL(query.url)

            // A null method means GET, and a null content type means application/octet-stream.
            val method = query.method?.uppercase() ?: "GET"
            val mediaType = (query.contentType ?: "application/octet-stream").toMediaTypeOrNull()

            val headersBuilder = Headers.Builder()
            if (query.headers != null) {
                // Only the first value of each header name is sent, and names with an empty list
                // are skipped.
                query.headers.forEach { h -> h.value.firstOrNull()?.let { v -> headersBuilder.add(h.key, v) } }
            }
            val headers = headersBuilder.build()

            // A body is attached only for methods that require one, such as POST or PUT, and
            // defaults to empty bytes. For GET or DELETE, a supplied body is not sent.
            val requestBody: RequestBody? =
                if (HttpMethod.requiresRequestBody(method)) {
                    (query.body ?: ByteArray(0)).toRequestBody(mediaType)
                } else null

            val httpRequest = Request.Builder()
                .url(httpURL)
                .method(method, requestBody)
                .headers(headers)
                .build()

            val beginTime = System.currentTimeMillis()
            // query.timeout is in seconds and is truncated by toLong, so 2.9 becomes 2. Null means
            // 30.
            val timeout = Duration.ofSeconds(query.timeout?.toLong() ?: 30)
            // Per-phase limits are turned off, so the one call timeout bounds the whole request.
            // newBuilder keeps the original client's cache, cookie jar and interceptors.
            val clientWithTimeout = httpClient.newBuilder()
                .connectTimeout(0, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.SECONDS)
                .writeTimeout(0, TimeUnit.SECONDS)
                .callTimeout(timeout).build()

            clientWithTimeout.newCall(httpRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val endTime = System.currentTimeMillis()

                    // The log shows the limit and elapsed time, for example timeout setting: 30,
                    // time elapsed 30012ms.
                    errorLog("fetch timeout: timeout setting: ${timeout.seconds}, time elapsed ${endTime - beginTime}ms", e)

                    val msg = e.localizedMessage ?: e.message ?: e.toString()
                    susp.resume(Result.failure(HttpError(0, msg)))
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    // A missing header counts as application/octet-stream, and splitMime yields
                    // the MIME type and charset as a pair.
                    val mimeAndCharset = response.header("Content-Type", "application/octet-stream")?.let { MimeUtils.splitMime(it) }
                        ?: Pair("application/octet-stream", null)
                    val mimeType = mimeAndCharset.first
                    val charset = mimeAndCharset.second

                    // Any 2xx status is success, and the whole body is read into memory.
                    if (code in 200..299) {
                        // OK
                        val bd = response.body?.bytes() ?: ByteArray(0)
                        val hds = response.headers.toMultimap()

                        val result = HttpResult(code, hds, mimeType, charset, bd)

                        response.body?.close()
                        susp.resume(Result.success(result))
                    } else {
                        // A text/plain error body becomes the message, so server text reaches the
                        // caller. Other types use the status reason phrase.
                        val message = when (mimeType.lowercase()) {
                            "text/plain" -> response.body?.string() ?: response.message
                            else -> response.message
                        }

                        response.body?.close()

                        susp.resume(Result.failure(HttpError(code, message)))
                    }
                }
            })
        } catch (e: Throwable) {
            val msg = e.localizedMessage ?: e.message ?: e.toString()
            susp.resume(Result.failure(HttpError(0, msg)))
        }
    }

    fun relatedURI(uri: String, baseUri: String): String {
        val serverUri = URI.create(baseUri)
        val apiUri = URI.create(uri)

        // A base path that is empty or just / is ignored. Otherwise it is prefixed to the API
        // path, and the joined path goes through IO.normalize.
        var path = serverUri.rawPath.isNullOrEmpty().let {
            if (!it && serverUri.rawPath != "/") {
                IO.normalize("${serverUri.rawPath ?: "/"}${apiUri.rawPath ?: "/"}")
            } else {
                apiUri.rawPath ?: "/"
            }
        }

        val port = serverUri.port
        val protocol = serverUri.scheme

        // Any scheme or host inside uri is ignored. An absent port (-1), 80 for http and 443 for
        // https are left out.
        return "$protocol://${serverUri.host}${if (port > 0 && !(port == 80 && protocol == "http" || port == 443 && protocol == "https")) ":$port" else ""}$path${if (apiUri.rawQuery.isNullOrEmpty()) "" else "?${apiUri.rawQuery}" }${if (apiUri.rawFragment.isNullOrEmpty()) "" else "#${apiUri.rawFragment}" }"
    }

    // Captures the rest of the string after charset=, so text/html; charset=GBK gives GBK. Without
    // a charset the result is utf-8.
    fun getCharset(contentType: String): String {
        return ";\\s*charset\\s*=\\s*(.+)"
            .toRegex(RegexOption.IGNORE_CASE)
            .find(contentType)?.groups?.get(1)?.value ?: "utf-8"
    }

    // Optional download callbacks, run on OkHttp's callback thread. onStart fires once the headers
    // are read, onProgress gets the running byte total after each chunk, and onComplete fires
    // after the last chunk.
    interface ProgressIndicator {
        fun onComplete() {}

        fun onProgress(downloadSize: Long) {}

        fun onStart(fileInfo: FileInfo) {}
    }

    // In onStart, length is the Content-Length header, or -1 when absent. In download's result it
    // is the number of bytes written.
    data class FileInfo(
        val code: Int,
        val headers: Map<String, List<String>>,
        val filename: String,
        val contentType: String,
        val length: Long
    )

    // Reads persisted cookies only. A URL that OkHttp cannot treat as http or https gives an empty
    // list.
    fun getCookieForURL(url: String): List<Cookie> {
        val uri = URI(url).toHttpUrlOrNull() ?: return emptyList()

        return javaNetCookieJar.loadForRequest(uri)
    }

    suspend fun download(query: HttpQuery, target: File, progressIndicator: ProgressIndicator? = null): Result<FileInfo> {
        return download(defaultClient, query, target, progressIndicator)
    }

    // Streams the body into target on OkHttp's callback thread. Unlike fetch, only status 200
    // counts as success, and the client's per-phase timeouts stay in force alongside the call
    // timeout.
    suspend fun download(httpClient: OkHttpClient, query: HttpQuery, target: File, progressIndicator: ProgressIndicator? = null): Result<FileInfo> = suspendCoroutine { susp ->
        try {
            val httpURL = URL(query.url)

            val method = query.method?.uppercase() ?: "GET"
            val mediaType = (query.contentType ?: "application/octet-stream").toMediaTypeOrNull()

            val headersBuilder = Headers.Builder()
            if (query.headers != null) {
                query.headers.forEach { h -> h.value.firstOrNull()?.let { v -> headersBuilder.add(h.key, v) } }
            }
            val headers = headersBuilder.build()
            val requestBody: RequestBody? =
                if (HttpMethod.requiresRequestBody(method)) {
                    (query.body ?: ByteArray(0)).toRequestBody(mediaType)
                } else null

            val httpRequest = Request.Builder().url(httpURL).method(method, requestBody).headers(headers).build()
            val clientWithTimeout = httpClient.newBuilder()
                .callTimeout(Duration.ofSeconds(query.timeout?.toLong() ?: 30)).build()

            // Removed before the request is sent, so the old file does not survive a failed
            // download.
            if (target.exists()) {
                target.delete()
            }

            clientWithTimeout.newCall(httpRequest).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val msg = e.localizedMessage ?: e.message ?: e.toString()
                    susp.resume(Result.failure(HttpError(0, msg)))
                }

                override fun onResponse(call: Call, response: Response) {
                    val code = response.code
                    val mimeAndCharset = response.header("Content-Type", "application/octet-stream")?.let { MimeUtils.splitMime(it) }
                        ?: Pair("application/octet-stream", null)
                    val mimeType = mimeAndCharset.first

                    val body = response.body

                    try {
                        // Any other status, including 204 or 206, fails with a text/plain body as
                        // the message or else the reason phrase.
                        if (code != 200) {
                            val msg = when (mimeType.lowercase()) {
                                "text/plain" -> body?.string() ?: response.message
                                else -> response.message
                            }

                            susp.resume(Result.failure(HttpError(code, msg)))
                            return
                        }

                        // Code -1 marks a 200 response with no body.
                        if (body == null) {
                            susp.resume(Result.failure(HttpError(-1, "Server not response content")))
                            return
                        }

                        // start download

                        val contentLength = response.headersContentLength()
                        // Resolved before any bytes are written, so onStart can report it.
                        val filename = getFileName(httpURL, response)
                        val hds = response.headers.toMultimap()
                        val fileInfo = FileInfo(code, hds, filename, response.header("content-type") ?: "application/octet-stream", contentLength)
                        progressIndicator?.onStart(fileInfo)

                        val downloadStream = body.byteStream()

                        // Creates any missing parent directories; opening with append set to false
                        // truncates an existing file.
                        target.parentFile?.mkdirs()
                        val data = ByteArray(4096)
                        var downloadSize = 0L

                        FileOutputStream(target, false).use {
                            downloadStream.use { input ->
                                var n: Int
                                // Copies 4096-byte chunks until read returns -1. The total counts
                                // actual bytes, so it is correct even without Content-Length.
                                do {
                                    n = input.read(data)
                                    if (n > 0) {
                                        downloadSize += n.toLong()
                                        it.write(data, 0, n)

                                        progressIndicator?.onProgress(downloadSize)
                                    }
                                } while (n > 0)
                                progressIndicator?.onComplete()
                            }
                        }

                        // The length reported here is the bytes written, not the header value.
                        susp.resume(Result.success(FileInfo(code, hds, filename, fileInfo.contentType, downloadSize)))
                    } finally {
                        // Closes the body on every exit, including the early failure returns.
                        body?.close()
                    }
                }
            })
        } catch (e: Throwable) {
            // Catches setup errors before any request is sent, such as a malformed URL.
            val msg = e.localizedMessage ?: e.message ?: e.toString()
            susp.resume(Result.failure(HttpError(0, msg)))
        }
    }
}
