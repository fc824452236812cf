/*
 * Wraps android.util.Log, tagging messages "HYYDY" with a "###" prefix; error variants add
 * "Error:" and can print a stack trace.
 */
package com.tortezo.ydy.utils

import android.util.Log

const val TAG = "HYYDY"

inline fun debugLog(callback: () -> Any?) {
    Log.d(TAG, "### ${callback()}")
}

inline fun debugLog(message: Any) {
    Log.d(TAG, "### $message")
}

inline fun errorLog(callback: () -> Any?) {
    Log.e(TAG, "### Error: ${callback()}")
}

inline fun errorLog(message: Any, e: Throwable? = null) {
    Log.e(TAG, "### Error: $message")
    e?.printStackTrace(System.err)
}
