/*
 * Runs HTTP requests for applet JavaScript through the app's Http utility. fetch parses a JSON
 * request into JSHttpQuery, and jsQueryToHttpQuery turns it into an HttpQuery: it decodes base64
 * or multipart bodies and resolves relative URLs against the applet's server. A request with
 * filePath is downloaded to that file, with progress sent to a named JS callback. Any other
 * request is fetched, and httpResultToJSHttpResult converts the response. All work runs on
 * Dispatchers.IO, and every exception is returned as a JSErrorResult rather than thrown.
 */
package com.tortezo.ydy.ui.applet.module

import android.util.Base64
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.HttpFormItem
import com.tortezo.ydy.model.getRealPath
import com.tortezo.ydy.model.makeMultipartData
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.errorLog
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.HttpError
import com.tortezo.ydy.utils.HttpQuery
import com.tortezo.ydy.utils.HttpResult
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.MimeUtils
import com.tortezo.ydy.utils.Serializer
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class JSHttp(appletFragment: WeakReference<AppletFragment>, appInfo: AppInfo): JSModuleBase(appletFragment, appInfo) {

    /**
     * SerializedName lets Gson map the lowercase JSON strings, and toString gives back the same
     * lowercase value.
     */
    enum class ContentEncoding(val value: String) {
        @SerializedName("base64")
        BASE64("base64"),
        @SerializedName("multipart")
        MULTIPART("multipart");
        override fun toString(): String {
            return value
        }
    }

    /**
     * Shape of the JSON request; a non-null filePath switches fetch to download mode, and
     * onProgress is the name of a JS callback.
     */
    data class JSHttpQuery(
        val url: String,
        val method: String?,
        val headers: Map<String, List<String>>?,
        val contentType: String?,
        val contentEncoding: ContentEncoding?,
        val timeout: Double?,
        val body: String?,
        val filePath: String?,
        val onProgress: String?
    )

    /**
     * contentEncoding is BASE64 only when data holds binary content encoded as base64, and null
     * for text.
     */
    data class JSHttpResult(
        val code: Int,
        val headers: Map<String, List<String>>,
        val contentType: String,
        val contentEncoding: ContentEncoding?,
        val data: String?
    )

    /**
     * data carries file content as a base64 string, which is decoded before building the multipart
     * body.
     */
    data class JSHttpFormItem(
        val name: String?,
        val value: String?,
        val file: String?,
        val data: String?
    )

    @Throws(HttpError::class, IOException::class)
    fun jsQueryToHttpQuery(query: JSHttpQuery): HttpQuery {
        /**
         * Gson can leave a non-null Kotlin property null, so a request without url is rejected
         * here with code 0.
         */
        val url = query.url ?: throw HttpError(0, "Invalid parameter: url cannot be null")
        val contentType: String?
        val contentData: ByteArray?

        if (query.contentEncoding == ContentEncoding.BASE64) {
            contentType = query.contentType
            contentData = query.body?.let { Base64.decode(it, Base64.DEFAULT) }
        } else if ((query.contentEncoding == ContentEncoding.MULTIPART) || (query.contentType == "multipart/form-data")) {
            if (query.body != null) {
                // The body must be a JSON array of form items; a parsed value that is not a list
                // becomes an empty form.
                val items = (Serializer.fromJson(query.body, Serializer.makeListType(JSHttpFormItem::class.java)) as? List<JSHttpFormItem>) ?: emptyList()
                val formItems = items.map { jsItem ->
                    val data = jsItem.data?.let { Base64.decode(it, Base64.DEFAULT) }
                    HttpFormItem(jsItem.name, jsItem.value, jsItem.file, data)
                }
                // The returned pair gives the content type to send and the encoded body bytes.
                val result = Http.makeMultipartData(formItems, appInfo)
                contentType = result.first
                contentData = result.second
            } else {
                contentType = query.contentType
                contentData = null
            }
        } else {
            contentType = query.contentType
            // A plain body is encoded with the charset taken from its content type, with
            // "text/plain" used when no type is given.
            contentData = query.body?.toByteArray(charset(Http.getCharset(query.contentType ?: "text/plain")))
        }

        // Relative URLs are resolved against the applet's server, if it has one
        val newURL = if (!url.matches("^https?://.+$".toRegex())) {
            appInfo.realServer()?.let {
                // For example, "api/list" becomes "/api/list" and is resolved against realServer;
                // with no server the URL is kept as written.
                Http.relatedURI(if (url.startsWith("/")) url else "/$url", it)
            } ?: url
        } else url

        /**
         * The method is upper-cased, so "post" is sent as "POST".
         */
        return HttpQuery(newURL, query.method?.uppercase(), query.headers, contentType, query.timeout, contentData, query.filePath, query.onProgress)
    }

    fun httpResultToJSHttpResult(httpResult: HttpResult): JSHttpResult {
        var data: String? = null
        var contentEncoding: ContentEncoding? = null
        httpResult.data?.let {
            // Text MIME types are decoded with the response charset; anything else is
            // base64-encoded and flagged so JS knows to decode it.
            if (MimeUtils.isTextMime(httpResult.contentType)) {
                data = String(it, charset(Http.getCharset(httpResult.contentType)))
            } else {
                contentEncoding = ContentEncoding.BASE64
                data = Base64.encodeToString(it, Base64.DEFAULT)
            }
        }

        return JSHttpResult(httpResult.code, httpResult.headers, httpResult.contentType, contentEncoding, data)
    }

    suspend fun fetch(data: String): JSResult {
        return withContext (Dispatchers.IO) {
            try {
                val jsHttpQuery = Serializer.fromJson(data, JSHttpQuery::class.java)
                val httpQuery = jsQueryToHttpQuery(jsHttpQuery)
                if (httpQuery.filePath != null) {
                    val filePath = IO.getRealPath(appInfo.id, httpQuery.filePath, false)
                    val file = File(filePath)
                    // Stays -1 until onStart reports the length, so progress events can carry
                    // total -1.
                    var totalDownloadSize = -1L
                    val progressIndicator = object : Http.ProgressIndicator {
                        override fun onStart(fileInfo: Http.FileInfo) {
                            totalDownloadSize = fileInfo.length
                        }
                        override fun onProgress(downloadSize: Long) {
                            val callback = httpQuery.onProgress
                            if (callback != null) {
                                // The fragment is held weakly; if it is gone, progress events are
                                // dropped, and post delivers each callback on the WebView's UI
                                // thread.
                                appletFragment.get()?.let { fragment ->
                                    fragment.webView?.post {
                                        fragment.scriptDelegate.callback(callback, JSResult(
                                            mapOf("received" to downloadSize, "total" to totalDownloadSize)))
                                    }
                                }
                            }
                        }
                    }
                    // getOrThrow rethrows a failed result so the catch blocks below turn it into a
                    // JS error.
                    val fileInfo = Http.download(httpQuery, file, progressIndicator).getOrThrow()
                    JSResult(fileInfo)
                } else {
                    val result = Http.fetch(httpQuery).getOrThrow()
                    JSResult(httpResultToJSHttpResult(result))
                }
            } catch (e: HttpError) {
                errorLog("ajax fetch failed: ${e.code}: ${e.message}!")
                // HTTP errors are reported as "code: message" so scripts can read the status code.
                JSErrorResult("${e.code}: ${e.localizedMessage ?: e.message ?: e.toString()}")
            } catch (t: Throwable) {
                errorLog("ajax fetch failed: ${t.message}!")
                JSErrorResult("${t.localizedMessage ?: t.message ?: t.toString()}")
            }
        }
    }

    /**
     * The argument is not used; the shared HTTP cache is cleared and a null result returned.
     */
    suspend fun clearCache(data: String): JSResult {
        Http.clearCache()
        return JSNullResult()
    }

}
