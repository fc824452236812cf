package com.tortezo.ydy.utils

import android.webkit.MimeTypeMap

object MimeUtils {
    /**
     * By the name's extension; an unknown one gives application/octet-stream.
     */
    fun getFileMime(fileName: String?): String =
        fileName?.substringAfterLast('.', "")?.lowercase()
            ?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
            ?: "application/octet-stream"

    /**
     * An unknown mime gives "bin".
     */
    fun getFileSuffix(mime: String?): String =
        mime?.let { MimeTypeMap.getSingleton().getExtensionFromMimeType(it.lowercase()) } ?: "bin"

    /**
     * "text/html; charset=GBK" gives ("text/html", "GBK"); the charset is null when not given.
     */
    fun splitMime(contentType: String): Pair<String, String?> {
        val parts = contentType.split(";").map { it.trim() }
        val charset = parts.drop(1).firstOrNull { it.startsWith("charset=", true) }
            ?.substringAfter('=')?.trim('"', ' ')
        return Pair(parts[0], charset)
    }

    /**
     * text/ types, JSON, XML and JavaScript; parameters such as charset are ignored.
     */
    fun isTextMime(mime: String?): Boolean {
        val m = mime?.substringBefore(';')?.trim()?.lowercase() ?: return false
        return m.startsWith("text/") || m.endsWith("/json") || m.endsWith("+json") ||
                m.endsWith("/xml") || m.endsWith("+xml") || m.endsWith("/javascript")
    }
}
