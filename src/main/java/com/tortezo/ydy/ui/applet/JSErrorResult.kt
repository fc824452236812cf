/*
 * Result carrying only an error message, with data always null.
 */
package com.tortezo.ydy.ui.applet

class JSErrorResult(error: String) : JSResult(error, null)
