/*
 * Value holding a keyboard height, a duration and a timing function name.
 */
package com.tortezo.ydy.ui.applet

data class KeyboardHeight(val height: Float, val duration: Double, val timingFunction: String)
