/*
 * Adapts one optional Uri to the WebView file chooser callback, passing a one-element array or
 * null.
 */
package com.tortezo.ydy.ui.applet

import android.net.Uri
import android.webkit.ValueCallback

internal class FileChooserUriCallback(private val filePathCallback: ValueCallback<Array<Uri>>) :
    (Uri?) -> Unit {

    override operator fun invoke(uri: Uri?) {
        filePathCallback.onReceiveValue(uri?.let { arrayOf(it) })
    }
}
