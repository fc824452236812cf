/*
 * Intercepts every request of an applet page. Custom schemes map to bundled assets, the applet's
 * source, data, temp and cache directories, or Android content URIs; a few standard schemes are
 * left to WebView and any other scheme gets a 403 page. Files missing from the source directory
 * can be fetched over HTTP from the applet's debug or regular server. Navigation to mail, SMS,
 * phone and two app-specific schemes is handed to external activities. Main-frame load errors swap
 * in an error page and set the delegate's inErrorPage flag, page-finished and renderer-crash
 * events go to the listener, and generated responses carry a wildcard CORS header.
 */
package com.tortezo.ydy.ui.applet

import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.model.YdyScheme
import com.tortezo.ydy.ui.main
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.MimeUtils
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.ResponseBody
import java.io.ByteArrayInputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.nio.charset.Charset
import java.nio.file.Files

/**
 * Each pattern requires the scheme prefix; the mailto and sms patterns capture everything before
 * the first '?' and, when present, everything after it.
 */
private val TEL_REGEX = "^tel:(.+)".toRegex()

private val MAILTO_REGEX =
    "^mailto:([^?]+)(?:\\?(.+))?".toRegex()

private val SMS_REGEX = "^sms:([^?]+)(?:\\?(.+))?".toRegex()

internal class AppletWebViewClient(
    private val scriptDelegate: AppletScriptDelegate,
    private val eventListener: AppletWebViewEventListener,
) : WebViewClient() {

    // Safe-area top inset in pixels, recorded the first time cssData is built; it stays 0 until
    // then.
    private var lastSafeAreaTop: Int = 0

    // Per-applet root directories resolved once from the app id; onFileSchemeRequest serves only
    // paths beneath the one chosen for the scheme.
    private val appPath: String = Applet.getAppSourceDir(scriptDelegate.appInfo.id)
    private val appDataPath: String = Applet.getAppDataDir(scriptDelegate.appInfo.id)
    private val appCachePath: String = Applet.getAppCacheDir(scriptDelegate.appInfo.id)
    private val appTempPath: String = Applet.getAppTmpDir(scriptDelegate.appInfo.id)
    // Host of the configured base URL, or null when that URL has no host part.
    private val baseHost: String? = URI(app.config.baseURL).host

    // Framework stylesheet with placeholders of the form __name__ filled in: the four safe-area
    // insets are passed through UI.px2dp and suffixed with px, __dark__ becomes 1 or 0, and
    // unknown placeholders are kept as they are. Being lazy, the bytes are computed once per
    // client, so later inset or theme changes do not alter them, and an empty array is cached if
    // the WebView was already gone.
    private val cssData: ByteArray by lazy {
        val webView = scriptDelegate.appletFragment.get()?.webView ?: return@lazy byteArrayOf()
        val text = ResourceUtils.getAssetsText(webView.context, "html/framework/applet.css")
        val safeArea = UI.getSafeArea(webView)
        if (lastSafeAreaTop == 0) {
            lastSafeAreaTop = safeArea.top
        }
        "__[a-zA-Z0-9_]+__".toRegex().replace(text) { m ->
            when (m.value) {
                "__safe_area_top__" -> "${UI.px2dp(webView.context, safeArea.top)}px"
                "__safe_area_bottom__" -> "${UI.px2dp(webView.context, safeArea.bottom)}px"
                "__safe_area_left__" -> "${UI.px2dp(webView.context, safeArea.left)}px"
                "__safe_area_right__" -> "${UI.px2dp(webView.context, safeArea.right)}px"
                "__dark__" -> "${if (UI.isNightModeActive(app)) "1" else "0"}"
                else -> m.value
            }
        }.toByteArray(Charset.forName("utf-8"))
    }

    // Loads an HTML error template from assets and replaces {{MESSAGE}} with msg after escaping <,
    // > and &, e.g. "a<b & c" becomes "a&lt;b &amp; c". Escaping is one regex pass, so the & of a
    // produced &lt; is not escaped again. With no msg the template is returned unchanged, and with
    // no WebView the result is an empty string.
    private fun errorBody(template: String, msg: String? = null): String {
        val webView = scriptDelegate.appletFragment.get()?.webView ?: return ""
        val html = ResourceUtils.getAssetsText(webView.context, template)
        if (msg == null) {
            return html
        }
        val safeMsg = msg.replace("[<>&]".toRegex()) { m ->
            when (m.value) {
                "<" -> "&lt;"
                ">" -> "&gt;"
                "&" -> "&amp;"
                else -> m.value
            }
        }
        return html.replace("\\{\\{MESSAGE\\}\\}".toRegex(RegexOption.MULTILINE), safeMsg)
    }

    // Returning true tells WebView the app handled the renderer loss, so the app process is not
    // killed; the listener decides how to recover.
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        eventListener.onWebViewCrashed()
        return true
    }

    // Each of the three builders returns an HTML error page with a status code and reason phrase
    // that WebView reports to the page; this one shows the rejected URL, escaped by errorBody.
    private fun makeForbiddenResponse(url: String): WebResourceResponse =
        WebResourceResponse(
            "text/html",
            "utf-8",
            403,
            "Forbidden",
            null,
            errorBody("html/error/appForbidden.html", url).byteInputStream(),
        ).apply {
            responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
        }

    private fun makeNotFoundResponse(): WebResourceResponse =
        WebResourceResponse(
            "text/html",
            "utf-8",
            404,
            "Not Found",
            null,
            errorBody("html/error/appNotFound.html").byteInputStream(),
        ).apply { responseHeaders = mapOf("Access-Control-Allow-Origin" to "*") }

    // Status and reason come from the caller, e.g. 500 with an exception message from
    // onFileSchemeRequest, and the same message appears in the page body.
    private fun makeErrorResponse(code: Int, msg: String): WebResourceResponse =
        WebResourceResponse(
            "text/html",
            "utf-8",
            code,
            msg,
            null,
            errorBody("html/error/appError.html", msg).byteInputStream(),
        ).apply { responseHeaders = mapOf("Access-Control-Allow-Origin" to "*") }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        eventListener.onLoadFinished()
    }

    // Serves resource-scheme requests: the framework stylesheet comes from cssData, and any other
    // URL is read from assets under html/ with host and path joined, e.g. host "framework" and
    // path "/x.js" open html/framework/x.js. An asset that cannot be opened yields the 404 page.
    private fun onResSchemeRequest(view: WebView, request: WebResourceRequest): WebResourceResponse {
        if (request.url.host == "framework" && request.url.path == "/applet.css") {
            return WebResourceResponse(
                "text/css",
                "utf-8",
                cssData.inputStream(),
            ).apply {
                // enable CORS
                responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
            }
        }
        val filename = request.url.host + request.url.path
        // try to load from assets
        return runCatching {
            val stream = ResourceUtils.openAssetsStream(app, "html/$filename")
            WebResourceResponse(MimeUtils.getFileMime(filename), "utf-8", stream)
        }.getOrElse { makeNotFoundResponse() }.apply { responseHeaders = mapOf("Access-Control-Allow-Origin" to "*") }
    }

    // Wraps an OkHttp body so that available() returns the supplied length, or the body's declared
    // content length when none was supplied; reads, mark and reset go straight to the body's
    // stream.
    class HttpResponseInputStream(private val body: ResponseBody, private val length: Int?) : InputStream() {
        private val stream = body.byteStream()

        override fun read(): Int = stream.read()

        override fun read(b: ByteArray): Int = stream.read(b)

        override fun close() {
            stream.close()
        }

        override fun available(): Int = length ?: body.contentLength().toInt()

        override fun markSupported(): Boolean = stream.markSupported()

        override fun mark(readlimit: Int) {
            stream.mark(readlimit)
        }

        override fun reset() {
            stream.reset()
        }
    }

    // Omits the port when it is the scheme default or unset: http with 80 or https with 443 gives
    // "", the -1 URL.getPort returns for no explicit port gives "", and https with 8443 gives
    // ":8443".
    private fun getPortPart(port: Int, protocol: String): String {
        return if ((protocol == "http" && port == 80) || (protocol == "https" && port == 443) || port <= 0) "" else ":$port"
    }

    // Fetches a missing applet file from a remote server with a blocking OkHttp call. The server's
    // protocol, host and port are combined with the request's encoded path, query and fragment,
    // and the page's request headers are forwarded. Any failure is logged and returns null so the
    // caller can try the next source.
    private fun downloadFileFromServer(request: WebResourceRequest, serverURL: URL): WebResourceResponse? {
        try {
            val encodedQuery = if (request.url.encodedQuery.isNullOrBlank()) "" else "?${request.url.encodedQuery}"
            val encodedFragment = if (request.url.encodedFragment.isNullOrBlank()) "" else "#${request.url.encodedFragment}"
            val pathPart = "${request.url.encodedPath}"
            val urlString = "${serverURL.protocol}://${serverURL.host}${getPortPart(serverURL.port, serverURL.protocol)}$pathPart$encodedQuery$encodedFragment"
            val url = URL(urlString)
            val okHttpClient = Http.defaultClient
            val httpRequest = Request.Builder().url(url).headers(request.requestHeaders.toHeaders()).get().build()
            val httpResponse = okHttpClient.newCall(httpRequest).execute()
            val code = httpResponse.code
            debugLog("fetch file from server success: $code: $url")
            // The header falls back to application/octet-stream when absent, and
            // MimeUtils.splitMime separates the mime from its encoding; a null split result also
            // becomes octet-stream with no encoding.
            val (mime, encoding) = httpResponse.header(
                "Content-Type",
                "application/octet-stream",
            )?.let { MimeUtils.splitMime(it) } ?: Pair(
                "application/octet-stream",
                null,
            )
            // Content-Type and Content-Length are dropped case-insensitively because mime and
            // encoding are passed to WebResourceResponse as separate arguments, and a wildcard
            // CORS header is added.
            val headers =
                httpResponse.headers.toMap()
                    .filterKeys { it.lowercase() != "content-type" && it.lowercase() != "content-length" } + mapOf(
                    "Access-Control-Allow-Origin" to
                        "*",
                )
            val inputStream =
                if (mime == "video/mp4") {
                    // For mp4 the expected length comes from Content-Length, or else from a
                    // Content-Range of the form bytes start-end/total as end - start + 1, e.g.
                    // bytes 0-1023/4096 gives 1024. If neither is found and the body length is
                    // unknown (-1), the whole body is read into memory instead.
                    val contentLength = httpResponse.header("Content-Length")?.toInt()
                        ?: httpResponse.header("Content-Range")?.let { range ->
                            Regex("^\\s*bytes\\s+(\\d+)-(\\d+)/(\\d+)\\s*$").matchEntire(range)
                                ?.let { m -> m.groups[2]!!.value.toInt() - m.groups[1]!!.value.toInt() + 1 }
                        }
                    if (contentLength != null || httpResponse.body!!.contentLength() >= 0) {
                        // available() reports the expected length
                        HttpResponseInputStream(httpResponse.body!!, contentLength)
                    } else {
                        ByteArrayInputStream(httpResponse.body!!.bytes())
                    }
                } else {
                    httpResponse.body!!.byteStream()
                }
            // An empty reason phrase becomes Ok for 200 and Error otherwise, because
            // WebResourceResponse rejects an empty phrase.
            return WebResourceResponse(
                mime,
                encoding,
                code,
                httpResponse.message.trim().ifEmpty { if (code == 200) "Ok" else "Error" },
                headers,
                inputStream,
            )
        } catch (e: Throwable) {
            errorLog("fetch file from server failed: ${e.message}!")
            return null
        }
    }

    // Serves a request from one applet directory. Readable files are streamed with their mime
    // type, using utf-8 only for text types. Unreadable or missing files may be fetched remotely,
    // otherwise they get 404, and any exception becomes a 500 page.
    private fun onFileSchemeRequest(
        view: WebView,
        request: WebResourceRequest,
        rootPath: String,
        scheme: String,
    ): WebResourceResponse {
        val appId = scriptDelegate.appInfo.id
        // A missing or empty host is accepted; a host naming any other app id gets 404.
        if (!request.url.host.isNullOrEmpty() && appId != request.url.host) {
            // disable cross-origin request
            debugLog("access custom scheme failed: app id invalid: ${request.url.host ?: "<nil>"}")
            return makeNotFoundResponse()
        }
        return runCatching {
            val basePath = File(rootPath).toPath().toAbsolutePath().normalize()
            val file = File(rootPath + request.url.path)
            // Both sides are normalized before startsWith compares whole path components, so with
            // root /r a path /../x resolves to /x and is rejected, while /a/../b stays inside as
            // /r/b.
            if (!file.toPath().toAbsolutePath().normalize().startsWith(basePath)) {
                debugLog("access custom scheme failed: path outside app directory: ${request.url.path ?: "<nil>"}")
                return@runCatching makeNotFoundResponse()
            }
            file.toPath().let { path ->
                if (Files.isReadable(path)) {
                    MimeUtils.getFileMime(file.name).let { type ->
                        WebResourceResponse(
                            type,
                            if (MimeUtils.isTextMime(type)) "utf-8" else null,
                            Files.newInputStream(path),
                        ).apply {
                            responseHeaders = mapOf("Access-Control-Allow-Origin" to "*")
                        }
                    }
                } else {
                    (
                        if (scheme == YdyScheme.APP.value && app.isDebugMode()) {
                            val debug = scriptDelegate.appInfo.debug
                            if (debug != null) {
                                downloadFileFromServer(request, URL(debug))
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    ) ?: (
                        if (scheme == YdyScheme.APP.value && scriptDelegate.appInfo.server != null) {
                            downloadFileFromServer(
                                request,
                                URL(scriptDelegate.appInfo.realServer()),
                            )
                        } else {
                            null
                        }
                    ) ?: makeNotFoundResponse()
                }
            }
        }.getOrElse { e -> makeErrorResponse(500, e.message ?: "unknown error") }
    }

    private fun onContentSchemeRequest(view: WebView, request: WebResourceRequest): WebResourceResponse =
        kotlin.runCatching {
            val uri = Uri.parse(request.url.toString().substring(4))
            val contentType = app.contentResolver.getType(uri)
            val inputStream = app.contentResolver.openInputStream(uri)
            WebResourceResponse(contentType, null, inputStream)
        }.getOrElse { e -> makeErrorResponse(404, e.message ?: "not found") }

    // Routes each request by scheme: a URL without a scheme is forbidden, and the custom schemes
    // go to the handlers above with their root directory. Data, http(s), mailto, tel, sms and one
    // further listed scheme get the default result, which lets WebView load them normally, and
    // every other scheme gets a 403 page.
    override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
        debugLog("access: ${request.url} ...")
        return when (val scheme = request.url.scheme ?: return makeForbiddenResponse(request.url.toString())) {
            "app-content" -> onContentSchemeRequest(view, request)
            YdyScheme.RES.value -> {
                onResSchemeRequest(view, request)
            }
            YdyScheme.APP.value -> {
                onFileSchemeRequest(view, request, appPath, scheme = YdyScheme.APP.value)
            }
            YdyScheme.APP_FILE.value -> {
                onFileSchemeRequest(view, request, appDataPath, scheme = YdyScheme.APP_FILE.value)
            }
            YdyScheme.APP_TEMP.value -> {
                onFileSchemeRequest(view, request, appTempPath, scheme = YdyScheme.APP_TEMP.value)
            }
            YdyScheme.APP_CACHE.value -> {
                onFileSchemeRequest(view, request, appCachePath, scheme = YdyScheme.APP_CACHE.value)
            }
            else -> {
                if ("^(data|https?|mailto|tel|sms|cnooc)$".toRegex().matches(scheme)) {
                    super.shouldInterceptRequest(view, request)
                } else {
                    makeForbiddenResponse(request.url.toString())
                }
            }
        }
    }

    // For mailto and sms a SENDTO intent, for tel a DIAL intent and for two app-specific schemes a
    // VIEW intent is started through main, returning true so WebView does not load the URL itself.
    // If startActivity throws, e.g. when no app handles the intent, a toast is shown and the
    // decision falls back to WebViewClient's default, as for every other scheme.
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        debugLog("shouldOverrideUrlLoading: ${request?.url}")
        val uri = request?.url
        return kotlin.runCatching {
            when (uri?.scheme) {
                "mailto" /* email */,
                "sms",
                -> {
                    main.get()?.startActivity(Intent(Intent.ACTION_SENDTO, uri))
                    true
                }
                "tel" -> {
                    main.get()?.startActivity(Intent(Intent.ACTION_DIAL, uri))
                    true
                }
                "tortezo", "xylink-private-tortezo" -> {
                    main.get()?.startActivity(Intent(Intent.ACTION_VIEW, uri))
                    true
                }
                else -> null
            }
        }.onFailure {
            UI.toast(app, app.getString(R.string.ydy_no_url_handler), UI.ToastDuration.SHORT_TIME)
        }.getOrNull() ?: super.shouldOverrideUrlLoading(view, request)
    }

    // For a main-frame failure the delegate is flagged and the error template with a fixed message
    // is loaded as base64 data in place of the page; subresource failures are only logged.
    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        errorLog("WebView error: $error")
        if (request == null || !request.isForMainFrame) {
            // 仅处理主文档错误
        } else {
            scriptDelegate.inErrorPage = true
            val data =
                Base64.encodeToString(
                    errorBody("html/error/appError.html", "资源加载失败").toByteArray(),
                    Base64.NO_PADDING,
                )
            view?.loadData(data, "text/html", "base64")
        }
    }
}
