/*
 * Turns failures into an exception carrying a numeric code, a user-facing message and, for HTTP
 * errors, the raw error body.
 */
package com.tortezo.ydy.api

import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.utils.ResourceUtils
import retrofit2.HttpException

class ApiException(code: Int, message: String, cause: Throwable?) : Exception(message, cause) {

    var code: Int = code
        private set

    var body: String = ""
        private set

    companion object {

        fun from(cause: Throwable) : ApiException {
            val code: Int
            val message: String
            var body = ""
            if (cause is HttpException) {
                code = cause.code()
                // Status 500 and above gets a localized server error message. Below that, the
                // error body is read and used as the message only if its type is text/plain or
                // missing; otherwise the response's status message is used. For example, a 404
                // with a JSON body keeps the JSON in body but takes its message from the response.
                val errorMessage = if (cause.code() >= 500) {
                    ResourceUtils.getString(app, R.string.ydy_error_server_error, cause.message())
                } else {
                    cause.response()?.let { response ->
                        response.errorBody()?.let {
                            body = it.string()
                            val contentType = it.contentType()?.let {
                                "${it.type}/${it.subtype}".lowercase()
                            } ?: "text/plain"
                            when (contentType) {
                                "text/plain" -> body
                                else -> null
                            } ?: response.message()
                        } ?: response.message()
                    } ?: cause.message()
                }
                message = errorMessage.toString().trim()
            } else {
                // Non-HTTP causes get code 0 and an empty body.
                code = 0
                message = ResourceUtils.getString(app, R.string.ydy_error_unknown_error).trim()
            }
            val ret = ApiException(code, message, cause)
            ret.body = body
            return ret
        }
    }
}
