/*
 * Carries an event name and payload, optionally tagged with an app id.
 */
package com.tortezo.ydy.ui.applet

data class NotifyData(var appId: String?, val event: String, val data: Any?)
