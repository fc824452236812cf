package com.tortezo.ydy

import android.net.Uri

import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.replaceUrlToken
import com.tortezo.ydy.model.getAppIdFromURI
import com.tortezo.ydy.model.getRealPath
import com.tortezo.ydy.ui.OpenAppletOption
import com.tortezo.ydy.ui.PDFActivity
import com.tortezo.ydy.ui.YDYActivity
import com.tortezo.ydy.ui.YDYPopupActivity
import com.tortezo.ydy.utils.Encryptor
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.toBase64

import java.net.URLEncoder

import kotlinx.coroutines.launch

/**
 * Decoded once, when this file's top-level code is first used, and reused as the AES key for every
 * encUrl forward built in preview.
 */
private val forwardKey = Encryptor.base64decode(app.config.appSecret)

/**
 * Opens a document or media item described by a preview or file-preview link. A file parameter
 * wins over url: it is resolved against an app id and opened locally. Otherwise url goes through
 * Api.auth.replaceUrlToken and, when intranet is true, is rewritten to a backend address;
 * closeCallback(null) runs when the viewer closes or when nothing can be opened.
 */
suspend fun preview(
    activity: YDYActivity,
    uri: Uri,
    intranet: Boolean,
    closeCallback: (args: Any?) -> Unit
) {
    val title = uri.getQueryParameter("title")
    val type = uri.getQueryParameter("type")
    val format = uri.getQueryParameter("format")
    val appId = uri.getQueryParameter("appId")
    // Any missing or unrecognised type falls back to PDF, e.g. type=image gives IMAGE but type=doc
    // gives PDF.
    val fileType = when (type) {
        "image" -> PDFActivity.FileType.IMAGE
        "video" -> PDFActivity.FileType.VIDEO
        "audio" -> PDFActivity.FileType.AUDIO
        else -> PDFActivity.FileType.PDF
    }
    val file = uri.getQueryParameter("file")
    if (file != null) {
        // An explicit appId takes precedence; only without it is the app id derived from the file
        // path, and if neither yields one the link is treated as invalid.
        val realAppId = appId ?: IO.getAppIdFromURI(file)
        if (realAppId != null) {
            PDFActivity.openFile(activity, IO.getRealPath(realAppId, file, true), title, fileType) {
                closeCallback(null)
            }
        } else {
            // The callback runs before the toast so the caller is released even though nothing
            // opens.
            closeCallback(null)
            UI.toast(app, app.getString(R.string.ydy_url_invalid), UI.ToastDuration.SHORT_TIME)
        }
        // Returning here means a link carrying both file and url never looks at url.
        return
    }

    // A link with neither file nor url invokes the callback and opens nothing.
    val url = uri.getQueryParameter("url") ?: return closeCallback(null)

    // Intranet files go through the backend: PDFs are converted, absolute links are forwarded encrypted
    val finalUrl = Api.auth.replaceUrlToken(url).let {
        if (intranet) {
            if (fileType == PDFActivity.FileType.PDF) {
                app.config.baseURL +
                        "app/pdf/convert?url=${URLEncoder.encode(it, "utf-8")}" +
                        if (appId != null) "&appId=${URLEncoder.encode(appId, "utf-8")}" else ""
            } else if (it.startsWith("http://") || it.startsWith("https://")) {
                // Only absolute http or https links that are not PDFs are encrypted; other links
                // reach the same forward endpoint through the plain url parameter.
                val encryptor = Encryptor.createByEncodedKey("aes", forwardKey)
                val encrypted = encryptor.encrypt(it.toByteArray())
                // Base64 output may contain +, / and =, which is why the text is URL-encoded
                // before being appended.
                val b64 = encrypted.toBase64()
                app.config.baseURL + "app/file/forward?encUrl=${
                    URLEncoder.encode(b64, "utf-8")
                }"
            } else
                app.config.baseURL + "app/file/forward?url=${
                    URLEncoder.encode(it, "utf-8")
                }"
        } else it
    }

    // When intranet is false the viewer gets the URL unchanged apart from the token replacement.
    PDFActivity.openURL(activity, finalUrl, title, fileType, format) { closeCallback(null) }
}

/**
 * Dispatches a tortezo link on its host; all work happens before this returns except for the
 * preview hosts, whose work continues in a coroutine.
 */
fun handleTortezoUrl(
    activity: YDYActivity,
    uri: Uri,
    closeCallback: (args: Any?) -> Unit
) {
    // Other schemes return without calling closeCallback, so the caller gets no callback in that
    // case.
    if (uri.scheme != "tortezo") return
    uri.host?.apply {
        when (this) {
            "report" -> {
                val appId = uri.getQueryParameter("appId")
                val reportId = uri.getQueryParameter("reportId")
                // Missing query parameters are passed to the applet as null map values rather than
                // rejected.
                YDYPopupActivity.openApplet(
                    activity,
                    "hyydy-report",
                    OpenAppletOption(
                        "details.html",
                        extra = mapOf("appId" to appId, "id" to reportId),
                        callback = closeCallback
                    )
                )
            }
            "survey" -> {
                val surveyId = uri.getQueryParameter("surveyId")
                YDYPopupActivity.openApplet(
                    activity,
                    "hyydy-survey",
                    OpenAppletOption(
                        "details.html",
                        extra = mapOf("id" to surveyId),
                        callback = closeCallback
                    )
                )
            }
            "yunpan" -> {
                val fileId = uri.getQueryParameter("fileId")
                val fileName = uri.getQueryParameter("fileName")
                val link = uri.getQueryParameter("link")
                val limittimes = uri.getQueryParameter("limittimes")
                val endtime = uri.getQueryParameter("endtime")
                val size = uri.getQueryParameter("size")
                val type = uri.getQueryParameter("type")
                YDYPopupActivity.openApplet(
                    activity,
                    "hyydy-store",
                    OpenAppletOption(
                        "details.html",
                        extra = mapOf(
                            "fileId" to fileId,
                            "fileName" to fileName,
                            "link" to link,
                            "limittimes" to limittimes,
                            "endtime" to endtime,
                            "size" to size,
                            "type" to type
                        ),
                        callback = closeCallback
                    )
                )
            }
            "file-preview" -> {
                // preview suspends, so it is launched in the app's coroutine scope; closeCallback
                // fires later from inside it.
                app.launch {
                    preview(activity, uri, true, closeCallback)
                }
            }
            "preview" -> {
                app.launch {
                    preview(activity, uri, false, closeCallback)
                }
            }
            "app" -> {
                val appId = uri.getQueryParameter("appId")
                // Without appId there is nothing to open, so the callback runs at once; path is
                // optional and may be null.
                if (appId != null) {
                    val path = uri.getQueryParameter("path")
                    YDYPopupActivity.openApplet(
                        activity,
                        appId,
                        OpenAppletOption(path, callback = closeCallback)
                    )
                } else {
                    closeCallback(null)
                }
            }
            "news" -> {
                val appId = uri.getQueryParameter("appId")
                val categoryId = uri.getQueryParameter("categoryId")
                val newsId = uri.getQueryParameter("newsId")
                // Both appId and categoryId are needed for the detail page; otherwise the hot-news
                // list opens, still given newsId, which may be null.
                if (appId != null && categoryId != null) {
                    YDYPopupActivity.openApplet(
                        activity,
                        "hyydy",
                        OpenAppletOption(
                            "newsDetails.html",
                            extra = mapOf(
                                "appId" to appId,
                                "categoryId" to categoryId,
                                "newsId" to newsId
                            ),
                            callback = closeCallback
                        )
                    )
                } else {
                    YDYPopupActivity.openApplet(
                        activity,
                        "hyydy",
                        OpenAppletOption(
                            startPage = "hotNews.html",
                            extra = mapOf("newsId" to newsId),
                            callback = closeCallback
                        )
                    )
                }
            }
            "conference" -> {
                val conferenceId = uri.getQueryParameter("conferenceId")
                YDYPopupActivity.openApplet(
                    activity,
                    "hyydy-conference",
                    OpenAppletOption(
                        "details.html",
                        extra = mapOf("id" to conferenceId),
                        callback = closeCallback
                    )
                )
            }
            "meeting" -> {
                val cid = uri.getQueryParameter("id")
                val url = uri.getQueryParameter("uri")
                val title = uri.getQueryParameter("title")
                val time = uri.getQueryParameter("time")
                // The callback runs first and unconditionally, because this host opens no popup of
                // its own; the meeting is then handed to the IM handler.
                closeCallback(null)
                // All four values must be present, with the meeting URL read from the query
                // parameter named uri; if app.im is null nothing is sent and no message is shown.
                if (cid != null && url != null && title != null && time != null) {
                    app.im?.imSendMeeting(activity, cid, title, time, url)
                } else UI.toast(app, app.getString(R.string.ydy_url_invalid))
            }
            "approval" -> {
                // Same pattern as report: each parameter is forwarded as-is, nulls included.
                val appId = uri.getQueryParameter("appId")
                val categoryId = uri.getQueryParameter("categoryId")
                val formId = uri.getQueryParameter("formId")
                val version = uri.getQueryParameter("version")
                YDYPopupActivity.openApplet(
                    activity,
                    "hyydy-approval",
                    OpenAppletOption(
                        "details.html",
                        extra = mapOf(
                            "appId" to appId,
                            "categoryId" to categoryId,
                            "formId" to formId,
                            "version" to version
                        ),
                        callback = closeCallback
                    )
                )
            }
        }
    }
}
