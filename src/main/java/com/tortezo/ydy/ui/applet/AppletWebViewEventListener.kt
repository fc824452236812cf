/*
 * Callbacks through which AppletWebViewClient reports finished loads and renderer loss.
 */
package com.tortezo.ydy.ui.applet

interface AppletWebViewEventListener {
    fun onLoadFinished()
    fun onWebViewCrashed()
}
