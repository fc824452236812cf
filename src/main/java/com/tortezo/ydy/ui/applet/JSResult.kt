/*
 * Reply sent to the page, where a non-null error marks failure; the one-argument constructor
 * builds a success carrying data.
 */
package com.tortezo.ydy.ui.applet

open class JSResult(val error: String?, val data: Any?) {
    constructor(data: Any?) : this(null, data)
}
