/*
 * Bridges an applet's WebView JavaScript to native modules. The page calls execute or executeSync
 * with a dotted command name. That name is looked up in a table mapping names to suspend functions
 * of per-module helpers, all built from the same weak fragment reference and app info.
 * Asynchronous results return by evaluating _YDY_.callback with the caller's key and a
 * JSON-serialized JSResult, while synchronous results are returned directly as JSON strings. For
 * RESTRICTED apps, io and db commands are refused before the table is consulted, and the same
 * delegate also pushes app events to the page and routes the WebView file chooser to a native
 * picker.
 */
package com.tortezo.ydy.ui.applet

import android.net.Uri
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.tortezo.ydy.app
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.Privilege
import com.tortezo.ydy.ui.applet.module.JSApp
import com.tortezo.ydy.ui.applet.module.JSDb
import com.tortezo.ydy.ui.applet.module.JSHttp
import com.tortezo.ydy.ui.applet.module.JSIO
import com.tortezo.ydy.ui.applet.module.JSSharedStorage
import com.tortezo.ydy.ui.applet.module.JSUtils
import com.tortezo.ydy.ui.applet.module.JSWindow
import com.tortezo.ydy.utils.FileUtils
import com.tortezo.ydy.utils.Serializer
import com.google.gson.annotations.SerializedName
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

/**
 * Matches command names starting with the io. or db. prefix followed by at least one character,
 * e.g. "db.insert" matches while "dbx.insert" and a bare "io." do not; both entry points use it to
 * refuse these commands for RESTRICTED apps.
 */
val RESTRICTED_API = Regex("^(io|db)\\..+")

/**
 * Applet WebView JS Interface
 */
class AppletScriptDelegate(val appletFragment: WeakReference<AppletFragment>, val appInfo: AppInfo) {

    // Set to true by AppletWebViewClient when a main-frame load fails and the error page replaces
    // the applet page.
    var inErrorPage = false

    // Every module is built with the same weak fragment reference and app info as this delegate.
    private val jsUtils = JSUtils(appletFragment, appInfo)
    private val jsDb = JSDb(appletFragment, appInfo)
    private val jsWindow = JSWindow(appletFragment, appInfo)
    private val jsApp = JSApp(appletFragment, appInfo)
    private val jsHttp = JSHttp(appletFragment, appInfo)
    private val jsIO = JSIO(appletFragment, appInfo)
    private val jsSharedStorage = JSSharedStorage(appletFragment, appInfo)

    // Dispatch table keyed by the exact command string the page sends; each entry receives the raw
    // message text (or "null") and suspends until a JSResult is ready. It is mutable so entries
    // can be added or replaced after construction, which the init block relies on by handing it to
    // the app.
    private val jsMethods = mutableMapOf<String, suspend (String) -> JSResult>().apply {
        // utils
        put("utils.isNetWorkReady", jsUtils::isNetWorkReady)
        put("utils.uuid", jsUtils::uuid)
        put("utils.scanCode", jsUtils::scanCode)
        put("utils.captureImage", jsUtils::captureImage)
        put("utils.captureVideo", jsUtils::captureVideo)
        put("utils.captureAudio", jsUtils::captureAudio)
        put("utils.chooseFile", jsUtils::chooseFile)
        put("utils.chooseFileOrCapture", jsUtils::chooseFileOrCapture)
        put("utils.getMimeType", jsUtils::getMimeType)
        put("utils.toast", jsUtils::toast)
        put("utils.alert", jsUtils::alert)
        put("utils.confirm", jsUtils::confirm)
        put("utils.prompt", jsUtils::prompt)
        put("utils.startLoading", jsUtils::startLoading)
        put("utils.stopLoading", jsUtils::stopLoading)
        put("utils.chooseAction", jsUtils::chooseAction)
        put("utils.getKeyboardHeight", jsUtils::getKeyboardHeight)
        put("utils.getSafeAreaInfo", jsUtils::getSafeAreaInfo)
        put("utils.vibrate", jsUtils::vibrate)
        put("utils.waitingForShake", jsUtils::waitingForShake)
        put("utils.stopWaitingForShake", jsUtils::stopWaitingForShake)
        put("utils.openMap", jsUtils::openMap)
        put("utils.getCurrentGeoLocation", jsUtils::getCurrentGeoLocation)
        // db
        put("db.queryList", jsDb::queryList)
        put("db.queryFirst", jsDb::queryFirst)
        put("db.queryValue", jsDb::queryValue)
        put("db.execute", jsDb::execute)
        put("db.insert", jsDb::insert)
        put("db.deleteOrUpdate", jsDb::deleteOrUpdate)
        // window
        put("window.open", jsWindow::open)
        put("window.close", jsWindow::close)
        put("window.closeChildren", jsWindow::closeChildren)
        put("window.getExtraData", jsWindow::getExtraData)
        put("window.isPopup", jsWindow::isPopup)
        put("window.reload", jsWindow::reload)
        put("window.setOrientation", jsWindow::setOrientation)
        put("window.setShareAddr", jsWindow::setShareAddr)
        // app
        put("app.getSysInfo", jsApp::getSysInfo)
        put("app.getAppSecret", jsApp::getAppSecret)
        put("app.listApps", jsApp::listApps)
        put("app.getLoginInfo", jsApp::getLoginInfo)
        put("app.getLoginList", jsApp::getLoginList)
        put("app.runTask", jsApp::runTask)
        put("app.notify", jsApp::notify)
        put("app.saveLogin", jsApp::saveLogin)
        put("app.restoreLogin", jsApp::restoreLogin)
        put("app.login", jsApp::login)
        put("app.logout", jsApp::logout)
        put("app.changePin", jsApp::changePin)
        put("app.verifyPin", jsApp::verifyPin)
        put("app.getUpgradeInfo", jsApp::getUpgradeInfo)
        put("app.upgrade", jsApp::upgrade)
        put("app.getAppLanguage", jsApp::getAppLanguage)
        put("app.setAppLanguage", jsApp::setAppLanguage)
        put("app.sync", jsApp::sync)
        // http
        put("http.fetch", jsHttp::fetch)
        put("http.clearCache", jsHttp::clearCache)
        // io
        put("io.readFile", jsIO::readFile)
        put("io.writeFile", jsIO::writeFile)
        put("io.mkdir", jsIO::mkdir)
        put("io.rm", jsIO::rm)
        put("io.cp", jsIO::cp)
        put("io.mv", jsIO::mv)
        put("io.ls", jsIO::ls)
        put("io.stat", jsIO::stat)
        // sharedStorage
        put("sharedStorage.set", jsSharedStorage::set)
        put("sharedStorage.get", jsSharedStorage::get)
        put("sharedStorage.has", jsSharedStorage::has)
        put("sharedStorage.remove", jsSharedStorage::remove)
    }

    // Names of events pushed to the page by emitEvent; value is the wire name, @SerializedName
    // gives Gson the same name, and toString returns it so string templates produce "networkOn"
    // rather than NETWORK_ON.
    @Suppress("UNUSED")
    enum class JSEventName(val value: String) {
        @SerializedName("keyboardSizeWillChange")
        KEYBOARD_SIZE_WILL_CHANGE("keyboardSizeWillChange"),
        @SerializedName("notify")
        NOTIFY("notify"),
        @SerializedName("active")
        ACTIVE("active"),
        @SerializedName("inactive")
        INACTIVE("inactive"),
        @SerializedName("close")
        CLOSE("close"),
        @SerializedName("networkOn")
        NETWORK_ON("networkOn"),
        @SerializedName("networkOff")
        NETWORK_OFF("networkOff"),
        @SerializedName("toolbarButtonClick")
        TOOLBAR_BUTTON_CLICK("toolbarButtonClick"),
        @SerializedName("navBack")
        NAV_BACK("navBack");

        override fun toString() = value
    }

    // Payload of a pushed event; emitEvent wraps it in a JSResult so the page receives it as data
    // with no error.
    data class JSEvent(val event: String, val data: Any?)

    // Runs after jsMethods is initialized because property initializers and init blocks execute in
    // declaration order, so the app-level hook sees every built-in entry.
    init {
        // register client extension
        app.registerExtraJSModules(jsMethods, appletFragment, appInfo)
    }

    // Asynchronous entry point invoked by WebView on its JavaScript bridge thread: it launches a
    // coroutine on the fragment (returning null and doing nothing if the fragment is gone), runs
    // the command and replies through callback under the given key. A null key means
    // fire-and-forget, so no result, error or not-found reply is sent.
    @JavascriptInterface
    fun execute(command: String, key: String?, message: String?) = appletFragment.get()?.launch {
        // The permission check precedes lookup, so a restricted app gets "permission denied" even
        // for io or db names that are not registered.
        if (appInfo.privilege == Privilege.RESTRICTED && RESTRICTED_API.matches(command)) {
            key?.also { callback(it, JSErrorResult("permission denied")) }
            return@launch
        }
        val function = jsMethods[command]
        if (function != null) {
            try {
                // A null message is passed on as the literal text "null", so handlers can still
                // parse it as JSON null.
                val result = function.invoke(message ?: "null")
                key?.also { callback(it, result) }
            } catch (e: Throwable) {
                key?.also { callback(it, JSErrorResult(e.message ?: "Unknown exception: $e")) }
            }
        } else {
            key?.also { callback(it, JSErrorResult("method not found")) }
        }
    }

    // Blocking counterpart of execute: runBlocking holds the calling JavaScript thread until the
    // handler finishes and returns the serialized result straight to the page. It applies the same
    // permission check, "null" substitution and error wrapping, so both paths produce identical
    // JSResult shapes.
    @JavascriptInterface
    fun executeSync(command: String, message: String?): String {
        return runBlocking {
            if (appInfo.privilege == Privilege.RESTRICTED && RESTRICTED_API.matches(command)) {
                return@runBlocking Serializer.toJsonString(JSErrorResult("permission denied"))
            }
            val function = jsMethods[command]
            if (function != null) {
                try {
                    val result = function.invoke(message ?: "null")
                    Serializer.toJsonString(result)
                } catch (e: Throwable) {
                    Serializer.toJsonString(JSErrorResult(e.message ?: "Unknown exception: $e"))
                }
            } else {
                Serializer.toJsonString(JSErrorResult("method not found"))
            }
        }
    }

    // Delivers an asynchronous result by running _YDY_.callback('key', json) in the page; the key
    // is escaped because it sits inside a single-quoted JS literal, while the JSON is inserted as
    // a raw expression. Nothing runs if the fragment or its WebView is gone.
    fun callback(key: String, result: JSResult) {
        val jsonStr = Serializer.toJsonString(result)
        appletFragment.get()?.webView?.evaluateJavascript(
            "_YDY_.callback('${escapeJsString(key)}', $jsonStr)", null
        )
    }

    private fun escapeJsString(value: String): String {
        val sb = StringBuilder(value.length + 16)
        for (c in value) {
            when {
                c == '\\' -> sb.append("\\\\")
                c == '\'' -> sb.append("\\'")
                c == '"' -> sb.append("\\\"")
                c < ' ' || c == '<' || c == '>' || c == '\u2028' || c == '\u2029' ->
                    sb.append(String.format("\\u%04x", c.code))
                else -> sb.append(c)
            }
        }
        return sb.toString()
    }

    // Runs arbitrary script in the applet page; if the WebView is unavailable the optional
    // callback still fires once with null so a caller waiting on it gets an answer.
    fun executeJS(script: String, callback: ValueCallback<String>? = null) {
        val webView = appletFragment.get()?.webView
        if (webView != null) {
            webView.evaluateJavascript(script, callback)
        } else {
            callback?.onReceiveValue(null)
        }
    }

    // Pushes an app event through the same _YDY_.callback channel with the fixed key
    // 'ydy#appEvnet'; the typeof guard makes it a no-op while the page has not defined _YDY_. For
    // example NETWORK_OFF is sent as a JSEvent whose event is "networkOff", wrapped in a JSResult.
    fun emitEvent(event: JSEventName, data: Any? = null) {
        appletFragment.get()?.also {
            val jsEvent = JSEvent(event.value, data)
            val jsonStr = Serializer.toJsonString(JSResult(jsEvent))
            it.webView?.evaluateJavascript(
                "typeof _YDY_ === 'object' && " +
                        "_YDY_.callback('ydy#appEvnet', $jsonStr)",
                null
            )
        }
    }

    // Handles file selection requests from the WebView
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ) {
        // The native picker opens only while the fragment and its container exist; a picked Uri is
        // wrapped in a one-element array and null is passed when nothing was picked.
        appletFragment.get()?.container?.also {
            FileUtils.chooseFileOrCapture(
                it,
                appInfo.id,
                fileChooserParams.acceptTypes
            ) { uris -> filePathCallback.onReceiveValue(uris?.let { arrayOf(it) }) }
        }
    }
}
