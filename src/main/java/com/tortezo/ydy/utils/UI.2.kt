package com.tortezo.ydy.utils

import android.graphics.Color
import kotlin.math.max
import kotlin.math.min

fun formatRGB(color: Int): String {
    val r = color shr 16 and 0xff
    val g = color shr 8 and 0xff
    val b = color and 0xff
    return String.format("#%02x%02x%02x", r, g, b)
}

fun formatRGBA(color: Int): String {
    val r = color shr 16 and 0xff
    val g = color shr 8 and 0xff
    val b = color and 0xff
    // Alpha comes from the top byte but is printed last, so 0x80FF0000 gives "#ff000080", the
    // order parseRGBA reads back.
    val a = color shr 24 and 0xff
    return String.format("#%02x%02x%02x%02x", r, g, b, a)
}

// Two-digit hex component to a 0..1 float
private fun toFloat(string: String): Float {
    // "80" gives 128/255 ≈ 0.502.
    return min(
        max(string.toUInt(16).toDouble().toFloat() / 255f, 0f),
        1f
    )
}

private val REGEX_RGB: Regex = Regex("^#([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})$", RegexOption.IGNORE_CASE)
fun parseRGB(colorString: String, defaultColor: Color): Color {
    val m = REGEX_RGB.find(colorString) ?: return defaultColor
    val r = toFloat(m.groupValues[1])
    val g = toFloat(m.groupValues[2])
    val b = toFloat(m.groupValues[3])
    return Color.valueOf(r, g, b)
}

private val REGEX_RGBA: Regex = Regex("^#([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})([a-f0-9]{2})$", RegexOption.IGNORE_CASE)
/**
 * Only "#" plus exactly eight hex digits, alpha last, matches; anything else returns defaultColor.
 */
fun parseRGBA(colorString: String, defaultColor: Color): Color {
    val m = REGEX_RGBA.find(colorString) ?: return defaultColor
    val r = toFloat(m.groupValues[1])
    val g = toFloat(m.groupValues[2])
    val b = toFloat(m.groupValues[3])
    val a = toFloat(m.groupValues[4])
    return Color.valueOf(r, g, b, a)
}

fun Color.toInt(): Int {
    // Alpha goes first here, unlike the RGBA string order.
    return Color.argb(alpha(),red(),green(),blue())
}
