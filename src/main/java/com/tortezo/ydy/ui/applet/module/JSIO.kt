package com.tortezo.ydy.ui.applet.module

import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import com.tortezo.ydy.app
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.getRealPath
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.Serializer
import java.io.File
import java.lang.ref.WeakReference
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Comparator
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val contentRegex = Regex("^app-content://.+")

class JSIO(
    appletFragment: WeakReference<AppletFragment>,
    appInfo: AppInfo
) : JSModuleBase(appletFragment, appInfo) {

    data class IOQuery(
        val path: String,
        val charset: String?,
        val data: String?,
    )

    data class IORemoveQuery(
        val path: String,
        val recursive: Boolean
    )

    data class CopyQuery(
        val from: String,
        val to: String
    )

    suspend fun readFile(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IOQuery::class.java)
        val fileData = if (query.path.matches(contentRegex)) {
            app.contentResolver.openInputStream(
                Uri.parse(query.path.substring(4))
            )!!.use {
                it.readBytes()
            }
        } else {
            val file = File(IO.getRealPath(appInfo.id, query.path, true))
            Files.readAllBytes(file.toPath())
        }

        /**
         * Charset.forName throws for an unknown name, so a bad charset fails the call rather than
         * falling back to Base64.
         */
        if (query.charset != null) {
            val charset = Charset.forName(query.charset)
            JSResult(String(fileData, charset))
        } else {
            JSResult(Base64.encodeToString(fileData, Base64.DEFAULT))
        }
    }

    suspend fun writeFile(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IOQuery::class.java)
        val file = File(IO.getRealPath(appInfo.id, query.path, false))

        // The path is resolved first, but nothing is written when data is absent.
        val queryData = query.data
            ?: return@withContext JSErrorResult("invalid parameter: must provide data")

        val outBytes = if (query.charset != null) {
            val charset = Charset.forName(query.charset)
            queryData.toByteArray(charset)
        } else {
            Base64.decode(queryData, Base64.DEFAULT)
        }
        // Only failures of the write itself become an error result; bad Base64 or charset errors
        // above propagate to the caller.
        return@withContext try {
            Files.write(file.toPath(), outBytes)
            JSNullResult()
        } catch (ex: Throwable) {
            JSErrorResult("write file failed: ${ex.message}")
        }
    }

    suspend fun mkdir(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IOQuery::class.java)
        val file = File(IO.getRealPath(appInfo.id, query.path, false))
        // mkdirs reports false both when creation fails and when the directory already exists.
        return@withContext JSResult(file.mkdirs())
    }

    suspend fun rm(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IORemoveQuery::class.java)
        val file = File(IO.getRealPath(appInfo.id, query.path, false))
        if (file.isDirectory) {
            return@withContext try {
                // Reverse ordering puts children before their parents (a/b/c.txt, a/b, a), so each
                // directory is already empty when its turn to be deleted comes.
                Files.walk(file.toPath()).sorted(Comparator.reverseOrder())
                    .map { it.toFile() }
                    .forEach {
                        it.delete()
                    }
                // Individual delete results are ignored, so success is judged by whether the root
                // is gone.
                JSResult(!file.exists())
            } catch (_: Throwable) {
                JSResult(false)
            }
        } else {
            // Covers plain files and missing paths; delete returns false when nothing was there.
            return@withContext JSResult(
                file.delete()
            )
        }
    }

    suspend fun cp(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, CopyQuery::class.java)
        val fromFile = File(IO.getRealPath(appInfo.id, query.from, true))
        val toFile = File(IO.getRealPath(appInfo.id, query.to, false))

        // REPLACE_EXISTING lets the copy overwrite an existing target instead of failing.
        Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        JSNullResult()
    }

    suspend fun mv(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, CopyQuery::class.java)
        val fromFile = File(IO.getRealPath(appInfo.id, query.from, true))
        val toFile = File(IO.getRealPath(appInfo.id, query.to, false))

        Files.move(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
        JSNullResult()
    }

    suspend fun ls(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IOQuery::class.java)
        val file = File(IO.getRealPath(appInfo.id, query.path, true))
        if (file.isDirectory) {
            // Each entry is resolved against the directory so isDirectory is checked on the real
            // child path.
            return@withContext JSResult(file.list()!!.map {
                val f = file.resolve(it)
                mapOf(
                    "name" to f.name,
                    "isDirectory" to f.isDirectory,
                )
            })
        } else {
            // A missing path or a regular file yields a null result rather than an error.
            return@withContext JSNullResult()
        }
    }

    suspend fun stat(data: String): JSResult = withContext(Dispatchers.IO) {
        val query = Serializer.fromJson(data, IOQuery::class.java)
        val statInfo = if (query.path.matches(contentRegex)) {
            app.contentResolver.query(
                Uri.parse(query.path.substring(4)),
                arrayOf(
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
                ),
                null,
                null,
                null
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    // Content entries are always reported as files. Name and size are read from
                    // columns 0 and 1 in projection order, and a missing row or cursor leaves
                    // statInfo null.
                    IO.StatInfo(
                        null,
                        null,
                        cursor.getString(0), //name
                        IO.FileType.file,
                        cursor.getLong(1) //size
                    )
                } else null
            }
        } else {
            val path = IO.getRealPath(appInfo.id, query.path, true)
            IO.getFileInfo(path)
        }
        JSResult(statInfo)
    }
}
