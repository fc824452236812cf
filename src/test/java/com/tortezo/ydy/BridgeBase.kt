package com.tortezo.ydy

import android.app.Activity
import android.webkit.ValueCallback
import android.webkit.WebView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Keeps every script the app evaluates in a WebView; Robolectric's own shadow keeps only the last. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

/** Plays an applet page's script: calls the "__ydy__" bridge and reads what the app evaluated back. */
@Config(shadows = [RecordingWebView::class])
abstract class BridgeBase : AppTest() {
    private var keys = 0

    /** The WebView finished loading the page (Robolectric's loads nothing), so the page may take the screen. */
    fun loaded(page: AppletFragment) {
        scripts(page)
        val webView = page.webView!!
        shadowOf(webView).webViewClient.onPageFinished(webView, loadedUrl(webView))
    }

    /** Starts the app; returns it and its first page, loaded. */
    fun start() = startApp().let { it to shownApplet(it)!!.also(::loaded) }

    private val recorders = mutableMapOf<AppletFragment, RecordingWebView>()

    /** The scripts evaluated in [page]'s WebView, also once the page closed. */
    fun scripts(page: AppletFragment) = recorders.getOrPut(page) { Shadow.extract(page.webView) }.scripts

    /** Calls [command] as the page would, without waiting; returns the callback key. */
    fun send(page: AppletFragment, command: String, json: String = "null") = "k${++keys}".also { bridge(page).execute(command, it, json) }

    /** What the app handed to the page's callback [key], once it came. */
    fun result(page: AppletFragment, key: String): JsonObject {
        val prefix = "_YDY_.callback('$key', "
        var script: String? = null
        waitUntil { script = scripts(page).lastOrNull { it.startsWith(prefix) }; script != null }
        return JsonParser.parseString(script!!.substring(prefix.length).dropLast(1)).asJsonObject
    }

    fun call(page: AppletFragment, command: String, json: String = "null") = result(page, send(page, command, json))

    fun callSync(page: AppletFragment, command: String, json: String = "null"): JsonObject =
        JsonParser.parseString(bridge(page).executeSync(command, json)).asJsonObject

    /** The events the page was sent, as {event, data}. */
    fun events(page: AppletFragment) = scripts(page).filter { it.contains("'ydy#appEvnet'") }
        .map { JsonParser.parseString(it.substringAfter("'ydy#appEvnet', ").dropLast(1)).asJsonObject["data"].asJsonObject }

    fun eventNames(page: AppletFragment) = events(page).map { it["event"].asString }

    fun JsonObject.data(): JsonElement? = get("data")

    fun JsonObject.error(): String? = get("error")?.asString

    /** Puts an applet package in the backend stand-in, for the app to download on first open. */
    fun serveApplet(id: String, privilege: String, extra: String = "", vararg files: Pair<String, String>) {
        val dir = Files.createDirectories(data.resolve("applets/$id"))
        Files.writeString(dir.resolve("manifest.json"), """{"id": "$id", "name": "$id", "version": "1.0.0", "main": "index.html",
            "privilege": "$privilege", "server": "${'$'}{YDY_SERVER}"$extra}""")
        (files.toList() + ("index.html" to "<p>$id</p>")).forEach { (name, text) -> Files.writeString(dir.resolve(name), text) }
    }

    /** [from] opens [url] with window.open; returns the new page once it loaded, and the open's callback key. */
    fun open(activity: YDYMainActivity, from: AppletFragment, url: String, extra: String = ""): Pair<AppletFragment, String> {
        val key = send(from, "window.open", """{"url": "$url"$extra}""")
        waitUntil { shownApplet(activity).let { it != null && it != from && loadedUrl(it.webView) != null } }
        return shownApplet(activity)!!.also(::loaded) to key
    }

    /** The user allows what the app last asked for. */
    fun grantPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
    }
}
