/*
 * Utility object for file paths and content. It provides lazily resolved app storage directories,
 * string-level path splitting and normalization, attribute lookup for local paths and content
 * URIs, and stream copying. Paths are handled as slash-separated strings. getContentFileSuffix
 * builds on getContentFileInfo, which queries the content resolver.
 */
package com.tortezo.ydy.utils

import android.net.Uri
import android.provider.OpenableColumns
import com.tortezo.ydy.YDYApplication
import com.tortezo.ydy.app
import com.google.gson.annotations.SerializedName
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes

object IO {
    /**
     * Resolved on first access, so YDYApplication.instance must already be set by then.
     */
    val appLibPath by lazy { YDYApplication.instance.filesDir.resolve("lib") }
    val appDocPath by lazy { YDYApplication.instance.filesDir.resolve("doc") }
    val appCachePath by lazy { YDYApplication.instance.cacheDir }

    fun getBaseFileName(filePath: String?): String? {
        filePath ?: return null
        return filePath.let { name ->
            val pos = name.lastIndexOf("/")
            if (pos < 0) name else name.substring(pos + 1)
        }
    }

    fun isInApplicationDir(filePath: String): Boolean {
        // The trailing "/" keeps a sibling such as "files2" from matching, and makes the directory
        // path itself return false.
        if (filePath.startsWith(YDYApplication.instance.filesDir.absolutePath + "/")) return true
        if (filePath.startsWith(YDYApplication.instance.cacheDir.absolutePath + "/")) return true
        return false
    }

    /**
     * Works on the string only. Empty and "." segments are dropped, and ".." pops one segment or
     * is ignored at the root. For example, "/a/./b/../c" gives "/a/c", "a//b/" gives "a/b", and
     * "../x" gives "x".
     */
    fun normalize(path: String): String {
        val abs = path.startsWith("/")
        val parts = path.split("/")
        val normalParts = mutableListOf<String>()
        for (p in parts) {
            if (p == ".") continue
            if (p.isEmpty()) continue
            if (p == "..") {
                if (normalParts.size > 0) normalParts.removeLast()
            } else {
                normalParts.add(p)
            }
        }
        return (if (abs) "/" else "") + normalParts.joinToString("/")
    }

    enum class FileType(val value: String) {
        /**
         * The serialized names keep the JSON values lowercase for Gson.
         */
        @SerializedName("file")
        file("file"),
        @SerializedName("directory")
        directory("directory"),
    }

    data class StatInfo(val createTime: Double?, val modifyTime: Double?, val name: String, val type: FileType, val length: Long)

    /**
     * Returns null when the path does not exist; otherwise reads the attributes in one call.
     */
    fun getFileInfo(path: String): StatInfo? {
        val p = File(path).toPath()
        if (!Files.exists(p)) return null
        val attrs = Files.readAttributes(p, BasicFileAttributes::class.java)
        /**
         * Times are converted from milliseconds to seconds as Double, so 1500 ms becomes 1.5.
         */
        return StatInfo(
            attrs.creationTime().toMillis() / 1000.0,
            attrs.lastModifiedTime().toMillis() / 1000.0,
            p.fileName.toString(),
            if (attrs.isDirectory) FileType.directory else FileType.file,
            attrs.size(),
        )
    }

    // 只实现了文件信息，没有实现目录
    fun getContentFileInfo(uri: Uri): StatInfo? {
        // Column indexes 0 and 1 follow the projection order, name then size. A null cursor or an
        // empty result gives null.
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (!cursor.moveToFirst()) return null
            return StatInfo(
                name = cursor.getString(0), type = FileType.file, length = cursor.getLong(1),
                createTime = null, modifyTime = null
            )
        }
        return null
    }

    // 获取附件的类型
    fun getContentFileSuffix(uri: Uri): String? {
        // The extension is taken from the display name, and is an empty string when the name has
        // no dot.
        return getContentFileInfo(uri)?.let { fileInfo ->
            File(fileInfo.name).extension
        }
    }

    @Throws(IOException::class)
    fun pipe(inputStream: InputStream, outputStream: OutputStream) {
        // Copies in 4096-byte chunks until read reports no more bytes; neither stream is flushed
        // or closed here.
        var buffer = ByteArray(4096)
        var read = inputStream.read(buffer)
        while (read > 0) {
            outputStream.write(buffer, 0, read)
            read = inputStream.read(buffer)
        }
    }
}
