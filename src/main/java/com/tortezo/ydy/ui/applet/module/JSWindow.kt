/*
 * Lets applet JavaScript open, close and query windows. Each suspend method takes a JSON string,
 * decodes it with Serializer into one of the nested request classes, and acts on the
 * AppletFragment held by weak reference. If that fragment is gone, the call returns JSNullResult
 * without doing anything. open picks a target from the URL's form: another applet, a website, a
 * native activity, a page in this applet, or an external intent. Applet and website targets keep
 * the call suspended until the opened window hands back its extra data.
 */
package com.tortezo.ydy.ui.applet.module

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.handleTortezoUrl
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.ui.applet.Orientation
import com.tortezo.ydy.utils.Serializer
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.URI
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class JSWindow(appletFragment: WeakReference<AppletFragment>, appInfo: AppInfo) : JSModuleBase(appletFragment, appInfo) {
    /**
     * The branches are tested in order and the first match wins. Each branch must resume the
     * continuation exactly once, sometimes only later from a callback.
     */
    suspend fun open(data: String) = suspendCoroutine<JSResult> {
        val openWindow = Serializer.fromJson(data, OpenWindow::class.java)
        val appletFragment = appletFragment.get() ?: return@suspendCoroutine it.resume(JSNullResult())
        if (openWindow.url.matches(Regex("^tortezo-app://.+"))) {
            val url = URI(openWindow.url)
            appletFragment.container.openApplet(
                url.host,
                url.rawPath + (if (url.rawQuery == null) "" else ("?" + url.rawQuery)) + (if (url.rawFragment == null) "" else ("#" + url.rawFragment)),
                title = openWindow.title,
                extra = openWindow.data,
                animation = openWindow.animation ?: true,
                closeFragment = if (openWindow.replace == true) appletFragment else null,
            ) { extra ->
                it.resume(JSResult(extra))
            }
        } else if (openWindow.url.matches(Regex("^https?://.+")) || (appInfo.id.matches(Regex("^https?://.+")) && !openWindow.url.matches(Regex("^[\\w-]+://.+")))) {
            appletFragment.container.openWebsite(
                if (openWindow.url.matches(Regex("^https?://.+"))) openWindow.url else URL(URL(appInfo.id), openWindow.url).toString(),
                title = openWindow.title,
                extra = openWindow.data,
                animation = openWindow.animation ?: true,
                closeFragment = if (openWindow.replace == true) appletFragment else null,
            ) { extra ->
                it.resume(JSResult(extra))
            }
        }
        // "native://..." 是调用原生的页面
        else if (openWindow.url.matches(Regex("^native://.+"))) {
            val name = Regex("^native://([^?#/]+)").find(openWindow.url)
            if (name != null) {
                val intent = Intent()
                intent.component = ComponentName(appletFragment.requireContext(), name.groupValues[1])
                intent.putExtra("animation", openWindow.animation ?: true)
                openWindow.title?.let { intent.putExtra("title", it) }
                openWindow.data?.let { intent.putExtra("data", Serializer.toJsonString(it)) }
                appletFragment.container.startActivity(intent)
            }
            // Native activities send nothing back, so the call resumes at once with a null result.
            it.resume(JSNullResult())
        }
        // "path/xxxx.html" 是 applet 内部跳转
        else if (openWindow.url.matches(Regex("[^:]+\\.html(\\?.+)?$"))) {
            // A scheme-less path ending in ".html", with an optional query, opens as a page of the
            // same applet id.
            appletFragment.container.openApplet(
                appInfo.id,
                openWindow.url,
                title = openWindow.title,
                extra = openWindow.data,
                animation = openWindow.animation ?: true,
                closeFragment = if (openWindow.replace == true) appletFragment else null,
            ) { extra ->
                it.resume(JSResult(extra))
            }
        }
        // 外部 intent 调用
        else {
            // Any other URL becomes an intent, with ACTION_VIEW as the default action.
            val action = openWindow.action ?: Intent.ACTION_VIEW
            val intent = Intent(action, Uri.parse(openWindow.url))
            if (openWindow.url.startsWith("tortezo://")) {
                handleTortezoUrl(appletFragment.container,
                    Uri.parse(openWindow.url)
                ) { _ -> it.resume(JSNullResult()) }
                return@suspendCoroutine
            } else if (openWindow.data is Map<*, *>) {
                // Each map entry becomes an extra keyed by the key's string. Lists are sent as
                // String arrays of their items' toString, and arrays are sent as Serializable.
                // Null values and other types are skipped.
                for ((key, value) in openWindow.data.entries) {
                    key.toString().let { field ->
                        when (value) {
                            null -> null
                            is String -> intent.putExtra(field, value)
                            is Boolean -> intent.putExtra(field, value)
                            is Int -> intent.putExtra(field, value)
                            is Float -> intent.putExtra(field, value)
                            is Double -> intent.putExtra(field, value)
                            is Array<*> -> intent.putExtra(field, value as Serializable)
                            is List<*> -> intent.putExtra(
                                field,
                                value.map { v -> v.toString() }.toTypedArray()
                            )
                            else -> null
                        }
                    }
                }
            }
            // setDataAndType is given the already parsed URI, so the data is kept while the MIME
            // type is added.
            openWindow.mime?.let { intent.setDataAndType(intent.data, it) }
            intent.putExtra("__YDYPopupWindowTitle", openWindow.title)
            // If starting the activity throws, JavaScript gets an error result with the
            // invalid-URL text instead of the exception.
            try {
                appletFragment.container.startActivity(intent)
                it.resume(JSNullResult())
            } catch (_: Throwable) {
                it.resume(JSErrorResult(app.getString(R.string.ydy_invalid_url)))
            }
        }
    }

    suspend fun close(data: String): JSResult {
        val appletFragment = appletFragment.get() ?: return JSNullResult()
        val closeWindow = Serializer.fromJson(data, CloseWindowQuery::class.java)
        // The result is stored on the fragment before close() runs, so it is in place while the
        // fragment closes.
        appletFragment.callbackResult = closeWindow.result
        appletFragment.close()
        return JSNullResult()
    }

    suspend fun closeChildren(@Suppress("UNUSED_PARAMETER") data: String): JSResult {
        val appletFragment = appletFragment.get() ?: return JSNullResult()
        appletFragment.closeNext()
        return JSNullResult()
    }

    suspend fun getExtraData(@Suppress("UNUSED_PARAMETER") data: String): JSResult {
        val appletFragment = appletFragment.get() ?: return JSNullResult()
        // Returns the extra data this window was opened with, which may be null.
        return JSResult(appletFragment.openExtra)
    }

    suspend fun isPopup(@Suppress("UNUSED_PARAMETER") data: String): JSResult {
        val appletFragment = appletFragment.get() ?: return JSNullResult()
        // A window counts as a popup exactly when its fragment is not embedded.
        return JSResult(!appletFragment.isEmbedded())
    }

    suspend fun reload(@Suppress("UNUSED_PARAMETER") data: String) = suspendCoroutine<JSResult> {
        // The reply is sent before the reload starts.
        it.resume(JSNullResult())
        this.appletFragment.get()?.webView?.reload()
    }

    suspend fun setShareAddr(data: String) = suspendCoroutine<JSResult> {
        // As in reload, JavaScript gets its reply before the address is decoded and stored. A
        // missing url stores null.
        it.resume(JSNullResult())
        val setShareAddrQuery = Serializer.fromJson(data, SetShareAddrQuery::class.java)
        appletFragment.get()?.let { appletFragment -> appletFragment.shareAddr = setShareAddrQuery.url }
    }

    suspend fun setOrientation(data: String) = suspendCoroutine<JSResult> {
        it.resume(JSNullResult())
        val orientationQuery = Serializer.fromJson(data, OrientationQuery::class.java)
        appletFragment.get()?.let { appletFragment ->
            appletFragment.orientation = Orientation.byStr(orientationQuery.orientation)
            appletFragment.applyOrientation()
        }
    }

    /**
     * This is the request for open. Missing optional fields fall back: animation to true, replace
     * to keeping the current window, and action to ACTION_VIEW.
     */
    data class OpenWindow(
        val url: String,
        val action: String?,
        val mime: String?,
        val animation: Boolean?,
        val title: String?,
        val data: Any?,
        val replace: Boolean?,
    )

    data class CloseWindowQuery(
        val result: Any? = null,
    )

    data class SetShareAddrQuery(
        val url: String? = null,
    )

    data class OrientationQuery(
        val orientation: String,
    )
}
