/*
 * Gives JavaScript running in V8 an http object whose fetch function takes a plain options object,
 * turns it into an HttpQuery, and runs the request synchronously on the calling thread. The result
 * is an object with code, headers, contentType and three accessors for the body. Helper extensions
 * read optional strings, numbers, headers and binary data from V8 objects, and treat absent or
 * mistyped fields as null. The request body becomes bytes according to its JavaScript type and the
 * declared content type.
 */
package com.tortezo.ydy.task.module

import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.HttpFormItem
import com.tortezo.ydy.model.makeMultipartData
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.JSTaskUtils
import com.tortezo.ydy.task.addAny
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.HttpQuery
import com.tortezo.ydy.utils.HttpResult
import com.tortezo.ydy.utils.MimeUtils
import com.tortezo.ydy.utils.Serializer
import com.eclipsesource.v8.JavaCallback
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8ArrayBuffer
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8TypedArray
import com.eclipsesource.v8.V8Value
import com.eclipsesource.v8.utils.V8ObjectUtils
import java.nio.charset.Charset
import kotlinx.coroutines.runBlocking

/**
 * Any value other than null or undefined is turned into text with toString, so a number 5 yields
 * "5"; null or undefined gives null, or throws when required is true.
 */
private fun V8Object.getStringOrNull(name: String, required: Boolean = false): String? {
    return when (getType(name)) {
        V8Value.NULL, V8Value.UNDEFINED -> {
            if (required)
                throw RuntimeException("$name are required")
            null
        }
        else -> get(name).toString()
    }
}

private fun V8Object.getDoubleOrNull(name: String): Double? {
    return when (this.getType(name)) {
        V8Value.INTEGER, V8Value.DOUBLE -> getDouble(name)
        else -> null
    }
}

/**
 * Each header name maps to a list: a string gives one entry, an array keeps only its string
 * elements, and any other type gives an empty list.
 */
private fun V8Object.getHeaders(key: String): Map<String, List<String>>? {
    if (this.getType(key) != V8Value.V8_OBJECT) {
        return null
    }
    val jsHeaders = getObject(key)
    return jsHeaders.keys.associateWith { hKey ->
        when (jsHeaders.getType(hKey)) {
            V8Value.STRING -> listOf(jsHeaders.getString(hKey))
            V8Value.V8_ARRAY -> {
                val arr = jsHeaders.getArray(hKey)
                (0 until arr.length()).mapNotNull { i ->
                    if (arr.getType(i) == V8Value.STRING) arr.getString(i) else null
                }
            }
            else -> listOf()
        }
    }
}

/**
 * Only typed arrays and ArrayBuffers yield bytes; any other type, including a plain array of
 * numbers, gives null.
 */
private fun V8Object.getByteArray(name: String): ByteArray? {
    return when (this.getType(name)) {
        V8Value.V8_TYPED_ARRAY -> {
            val array = get(name) as V8TypedArray
            val bytes = ByteArray(array.length())
            array.buffer.get(bytes)
            bytes
        }
        V8Value.V8_ARRAY_BUFFER -> {
            val arrayBuffer = get(name) as V8ArrayBuffer
            arrayBuffer.array()
        }
        else -> null
    }
}

private fun jsValueToQuery(query: V8Object, appInfo: AppInfo): HttpQuery {
    val url = query.getStringOrNull("url", true)!!
    val method = query.getStringOrNull("method")
    var contentType = query.getStringOrNull("contentType")
    val headers = query.getHeaders("headers")
    val timeout = query.getDoubleOrNull("timeout")
    var data: ByteArray? = null
    val bodyType = query.getType("body")
    // An undefined body leaves data null; a multipart content type with a body that is not an
    // array also leaves data null and keeps the caller's content type.
    if (bodyType != V8Value.UNDEFINED) {
        if (contentType == "multipart/form-data") {  // 特殊处理multipart/form-data
            if (bodyType == V8Value.V8_ARRAY) {
                val items = ArrayList<HttpFormItem>()
                val body = query.getArray("body")
                for (i in 0 until body.length()) {
                    // Array entries that are not objects are skipped without error.
                    if (body.getType(i) == V8Value.V8_OBJECT) {
                        val item = body.getObject(i)
                        val name = item.getStringOrNull("name")
                        val value = item.getStringOrNull("value")
                        val file = item.getStringOrNull("file")
                        val d = item.getByteArray("data")
                        items.add(HttpFormItem(name, value, file, d))
                    }
                }
                // The pair's first element replaces contentType and its second becomes the body
                // bytes.
                val multipart = Http.makeMultipartData(items, appInfo)
                contentType = multipart.first
                data = multipart.second
            }
        } else if (bodyType == V8Value.V8_TYPED_ARRAY || bodyType == V8Value.V8_ARRAY_BUFFER) {
            data = query.getByteArray("body")
        } else if (bodyType == V8Value.STRING) {
            val body = query.getStringOrNull("body")
            // A string is encoded with the charset taken from contentType, or from text/plain when
            // no content type was given.
            val charset = Http.getCharset(contentType ?: "text/plain")
            data = body!!.toByteArray(Charset.forName(charset))
        } else {
            // Any other body, such as an object, number or boolean, is serialized to JSON and
            // overrides whatever contentType the caller set.
            val body = JSTaskUtils.fromJSValue(query.get("body"))
            contentType = "application/json; charset=utf-8"
            data = Serializer.toJsonBytes(body)
        }
    }
    // Relative URLs are resolved against the app's server
    val realUrl = if (!Regex("^https?://.+").matches(url)) {
        appInfo.realServer()?.let { Http.relatedURI(url, it) } ?: url
    } else {
        url
    }
    return HttpQuery(realUrl, method, headers, contentType, timeout, data, null, null)
}

fun JSTask.Companion.createTaskHttp(env: JSTask.V8Env, parent: V8Object) {
    val obj = V8Object(env.v8)
    obj.add("fetch", V8Function(env.v8, JavaCallback { receiver, parameters ->
        if (parameters.length() < 1) {
            throw RuntimeException("Invalid parameter")
        } else if (parameters.getType(0) != V8Value.V8_OBJECT) {
            throw RuntimeException("Invalid parameter")
        }
        val jsQuery = parameters.getObject(0)
        val query = jsValueToQuery(jsQuery, env.appInfo)
        // runBlocking holds the V8 callback thread until the request finishes, and getOrThrow
        // rethrows a failed result out of fetch.
        val httpResult: HttpResult = runBlocking {
            Http.fetch(query)
        }.getOrThrow()
        val jsResult = V8Object(env.v8)
        jsResult.add("code", httpResult.code)
        jsResult.add("headers", V8ObjectUtils.toV8Object(env.v8, httpResult.headers))
        jsResult.add("contentType", httpResult.contentType)
        // raw, json and text all close over the same httpResult, so each can be called any number
        // of times after fetch returns.
        jsResult.add("raw", V8Function(env.v8, JavaCallback { receiver, parameters ->
            val d = httpResult.data
            if (d != null) JSTaskUtils.toJSValue(env.v8, d) else null
        }))
        jsResult.add("json", V8Function(env.v8, JavaCallback { receiver, parameters ->
            if (Regex("^\\s*application/json([\\s;]|$)").containsMatchIn(httpResult.contentType)) {
                val d = httpResult.data
                if (d != null)  {
                    val o = JSTaskUtils.toJSValue(env.v8, Serializer.fromJson(String(d)))
                    if (o != null) {
                        return@JavaCallback o
                    }
                }
            }
            throw AppError.unexpected("response data cannot convert to JSON data")
        }))
        jsResult.add("text", V8Function(env.v8, JavaCallback { receiver, parameters ->
            var text: String? = null
            // text returns null rather than failing when the MIME type is not textual or the body
            // is absent; otherwise it decodes with the charset derived from the response
            // contentType.
            if (MimeUtils.isTextMime(httpResult.contentType)) {
                val d = httpResult.data
                if (d != null)  {
                    val charset = Http.getCharset(httpResult.contentType)
                    text = String(d, Charset.forName(charset))
                }
            }
            text
        }))
        jsResult
    }))
    parent.addAny("http", obj)
}
