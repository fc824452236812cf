/*
 * Maps a case-insensitive string to a screen orientation, falling back to portrait for any
 * unrecognized value.
 */
package com.tortezo.ydy.ui.applet

enum class Orientation {
    PORTRAIT, LANDSCAPE, AUTO;

    companion object {
        fun byStr(str: String): Orientation {
            return when (str.lowercase()) {
                "landscape" -> LANDSCAPE
                "auto" -> AUTO
                else -> PORTRAIT
            }
        }
    }
}
