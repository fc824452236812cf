/*
 * Result whose error and data are both null.
 */
package com.tortezo.ydy.ui.applet

class JSNullResult : JSResult(null, null)
