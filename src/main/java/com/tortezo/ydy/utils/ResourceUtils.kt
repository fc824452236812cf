/*
 * Short wrappers that read strings, drawables, colors, pixel sizes and asset files through a given
 * Context.
 */
package com.tortezo.ydy.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import java.io.InputStream

object ResourceUtils {
    /**
     * Without args the string is returned as written, so a literal '%' needs no escaping.
     */
    fun getString(context: Context, id: Int, vararg args: Any?): String =
        if (args.isEmpty()) context.getString(id) else context.getString(id, *args)

    fun getDrawable(context: Context, id: Int): Drawable? = ContextCompat.getDrawable(context, id)

    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * The dimension is converted to pixels and rounded to a whole number.
     */
    fun getDimensionPixelSize(context: Context, id: Int): Int = context.resources.getDimensionPixelSize(id)

    fun openAssetsStream(context: Context, path: String): InputStream = context.assets.open(path)

    /**
     * Reads the whole asset as UTF-8 text, and use closes the stream even when reading fails.
     */
    fun getAssetsText(context: Context, path: String): String =
        openAssetsStream(context, path).bufferedReader().use { it.readText() }
}
