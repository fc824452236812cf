/*
 * Replaces the WebView's default JavaScript dialogs, file chooser and media permission handling
 * for an applet page. Alert and confirm are answered later from the dialog callback, and file
 * selection goes to the script delegate with failures answered as null. Camera and microphone
 * requests are granted or denied only after the hosting activity reports the Android runtime
 * permission result.
 */
package com.tortezo.ydy.ui.applet

import android.Manifest
import android.net.Uri
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

import com.tortezo.ydy.ui.YDYActivity
import com.tortezo.ydy.ui.lifecycleActivity
import com.tortezo.ydy.utils.UI

class AppletWebViewChromeClient(private val scriptDelegate: AppletScriptDelegate) :
    WebChromeClient() {
    override fun onJsAlert(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // Returning true tells WebView the alert is handled here, so the JsResult must be settled
        // later; the lambda confirms when its flag is true and cancels otherwise, with the
        // applet's shortName passed alongside the message.
        val context = view!!.context
        UI.alert(context, message ?: "", scriptDelegate.appInfo.shortName) {
            if (it) {
                result?.confirm()
            } else {
                result?.cancel()
            }
        }
        return true
    }

    override fun onJsConfirm(
        view: WebView?,
        url: String?,
        message: String?,
        result: JsResult?
    ): Boolean {
        // As with alerts, true defers the answer; confirm() makes the page's confirm() call return
        // true and cancel() makes it return false.
        val context = view!!.context
        UI.confirm(context, message ?: "", scriptDelegate.appInfo.shortName) {
            if (it) {
                result?.confirm()
            } else {
                result?.cancel()
            }
        }
        return true
    }

    override fun onJsPrompt(
        view: WebView?,
        url: String?,
        message: String?,
        defaultValue: String?,
        result: JsPromptResult?
    ): Boolean {
        // Prompts fall back to WebChromeClient's default handling.
        return super.onJsPrompt(view, url, message, defaultValue, result)
    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        // An exception from the delegate still answers the callback with null; since true is
        // returned, WebView waits for an answer before another chooser can open.
        runCatching {
            scriptDelegate.onShowFileChooser(filePathCallback, fileChooserParams)
        }.getOrElse { filePathCallback.onReceiveValue(null) }
        return true
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.let { req ->
            val permissions = mutableListOf<String>()

            // WebView resource names map to Android runtime permissions: video capture needs
            // CAMERA and audio capture needs RECORD_AUDIO, and a request for both asks for both at
            // once.
            if (req.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                permissions.add(Manifest.permission.CAMERA)
            }

            if (req.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                permissions.add(Manifest.permission.RECORD_AUDIO)
            }

            (scriptDelegate.appletFragment.get()?.lifecycleActivity as? YDYActivity)
                ?.requestPermissions(permissions.toTypedArray()) { granted, _ ->
                    if (granted) {
                        // A positive result grants every resource the page asked for; otherwise
                        // the whole request is denied.
                        req.grant(req.resources)
                    } else {
                        req.deny()
                    }
                }
        }
    }
}
