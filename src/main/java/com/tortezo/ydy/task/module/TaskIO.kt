package com.tortezo.ydy.task.module

import android.net.Uri
import android.provider.OpenableColumns
import com.tortezo.ydy.app
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.getRealPath
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.JSTaskUtils
import com.tortezo.ydy.task.addAny
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.Serializer
import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Array
import com.eclipsesource.v8.V8Function
import com.eclipsesource.v8.V8Object
import com.eclipsesource.v8.V8TypedArray
import com.eclipsesource.v8.V8Value
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.StandardCopyOption

private val contentRegex = Regex("^app-content://")

/**
 * Returns the argument at index only when it exists and is a JS string. A missing slot (length 2,
 * index 2 → 2 < 3) or any other type gives null, which callers turn into invalidParameters or a
 * default.
 */
private fun V8Array.getStringOrNull(index: Int): String? {
    return if (length() < index + 1) null else when (getType(index)) {
        V8Value.STRING -> {
            getString(index)
        }
        else -> null
    }
}

/**
 * Copies the bytes of a typed-array argument into a new ByteArray sized by the typed array's
 * length. A missing slot or any other value type gives null.
 */
private fun V8Array.getData(index: Int): ByteArray? {
    return if (length() < index + 1) null else when (getType(index)) {
        V8Value.V8_TYPED_ARRAY -> {
            val buffer = get(index) as V8TypedArray
            val data = ByteArray(buffer.length())
            buffer.buffer.get(data)
            return data
        }

        else -> null
    }
}

internal fun JSTask.Companion.createTaskIO(env: JSTask.V8Env, parent: V8Object) {
    val v8 = env.v8
    val appInfo = env.appInfo
    val io = V8Object(v8)

    io.add(
        "readFile",
        V8Function(env.v8) { receiver, parameters ->
            // args: path encoding
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            // Content URIs are read whole through the app's ContentResolver. Every other path is
            // resolved against this app's id, passing true as the third argument, as every
            // read-side call here does.
            val data = if (contentRegex.containsMatchIn(path)) {
                // drop the "app-" prefix, leaving a content:// URI
                val p = path.substring(4)
                val uri = Uri.parse(p)
                app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
            } else {
                val realPath = IO.getRealPath(appInfo.id, path, true)
                Files.readAllBytes(File(realPath).toPath())
            }
            // With an encoding, the bytes are decoded into a JS string; without one, they go back
            // as a JS value built by toJSValue. An unknown charset name makes Charset.forName
            // throw.
            val encoding = parameters.getStringOrNull(1)
            if (encoding != null) {
                val charset = Charset.forName(encoding)
                return@V8Function String(data, charset)
            } else {
                return@V8Function JSTaskUtils.toJSValue(v8, data)
            }
        }
    )

    io.add(
        "writeFile",
        V8Function(env.v8) { _, parameters ->
            // args: path buffer encoding
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            // Write targets resolve with false, as do mkdir, rm and the destinations of cp and mv.
            val realPath = File(IO.getRealPath(appInfo.id, path, false))
            // The second argument picks the mode: a string is encoded with the third argument's
            // charset (utf-8 by default), while a typed array is written as raw bytes. Either way,
            // Files.write creates or overwrites the file.
            when (parameters.getType(1)) {
                V8Value.STRING -> {
                    val data = parameters.getStringOrNull(1)!!
                    val encoding = parameters.getStringOrNull(2) ?: "utf-8"
                    Files.write(realPath.toPath(), data.toByteArray(Charset.forName(encoding)))
                }
                V8Value.V8_TYPED_ARRAY -> {
                    val data = parameters.getData(1)
                    Files.write(realPath.toPath(), data)
                }
                else -> throw AppError.invalidParameters
            }
            return@V8Function V8.getUndefined()
        }
    )

    io.add(
        "mkdir",
        V8Function(env.v8) { receiver, parameters ->
            // args: path
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            // mkdirs also creates missing parent directories. It yields false when the directory
            // already exists or cannot be made, and any exception is folded into false too.
            return@V8Function try {
                val realPath = File(IO.getRealPath(appInfo.id, path, false))
                return@V8Function realPath.mkdirs()
            } catch (e: Throwable) {
                false
            }
        }
    )

    io.add(
        "rm",
        V8Function(env.v8) { receiver, parameters ->
            // args: path
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            // File.delete removes only a file or an empty directory. Failure or any exception
            // returns false to the script instead of throwing.
            return@V8Function try {
                val realPath = File(IO.getRealPath(appInfo.id, path, false))
                return@V8Function realPath.delete()
            } catch (e: Throwable) {
                false
            }
        }
    )

    io.add(
        "cp",
        V8Function(env.v8) { receiver, parameters ->
            // args: from to
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            val newPath = parameters.getStringOrNull(1) ?: throw AppError.invalidParameters
            // Unlike mkdir, rm, ls and stat, copy errors such as a missing source are not caught
            // here and leave the function as exceptions. REPLACE_EXISTING overwrites an existing
            // target, and the returned Path is discarded so JS receives undefined.
            val oldFile = File(IO.getRealPath(appInfo.id, path, true))
            val newFile = File(IO.getRealPath(appInfo.id, newPath, false))
            return@V8Function Files.copy(
                oldFile.toPath(),
                newFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            ).let { V8.getUndefined() }
        }
    )

    io.add(
        "mv",
        V8Function(env.v8) { receiver, parameters ->
            // args: from to
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            val newPath = parameters.getStringOrNull(1) ?: throw AppError.invalidParameters
            // Same shape as cp: the move overwrites an existing target, errors propagate to the
            // caller, and JS gets undefined.
            val oldFile = File(IO.getRealPath(appInfo.id, path, true))
            val newFile = File(IO.getRealPath(appInfo.id, newPath, false))
            return@V8Function Files.move(
                oldFile.toPath(),
                newFile.toPath(),
                StandardCopyOption.REPLACE_EXISTING
            ).let { V8.getUndefined() }
        }
    )

    io.add(
        "ls",
        V8Function(env.v8) { receiver, parameters ->
            // args: path
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            return@V8Function try {
                val realPath = File(IO.getRealPath(appInfo.id, path, true))
                // Only directories are listed, with their entry names converted to a JS value. A
                // regular file, a missing path or any exception yields null.
                if (realPath.isDirectory) {
                    JSTaskUtils.toJSValue(env.v8, realPath.list())
                } else {
                    null
                }
            } catch (e: Throwable) {
                null
            }
        }
    )

    io.add(
        "stat",
        V8Function(env.v8) { receiver, parameters ->
            // args: path
            val path = parameters.getStringOrNull(0) ?: throw AppError.invalidParameters
            return@V8Function try {
                // For content URIs, only the first row of a display-name and size query is used,
                // and it is always reported as type "file". A null cursor or an empty result gives
                // null.
                val result = if (contentRegex.containsMatchIn(path)) {
                    // drop the "app-" prefix, leaving a content:// URI
                    val p = path.substring(4)
                    val uri = Uri.parse(p)
                    val cursor = app.contentResolver.query(
                        uri,
                        arrayOf(
                            OpenableColumns.DISPLAY_NAME,
                            OpenableColumns.SIZE
                        ),
                        null,
                        null,
                        null
                    )
                    cursor.use { c ->
                        if (c != null && c.moveToFirst()) {
                            val name = c.getString(0)
                            val size = c.getLong(1)
                            return@use mapOf(
                                "name" to name,
                                "length" to size,
                                "type" to "file"
                            )
                        }
                        null
                    }
                } else {
                    // For local paths, the file info is serialized to JSON and parsed back,
                    // turning it into a plain String-keyed map that toJSValue can convert.
                    val realPath = IO.getRealPath(appInfo.id, path, true)
                    Serializer.fromJson<Map<String, Any?>>(
                        Serializer.toJsonString(IO.getFileInfo(realPath))
                    )
                }
                return@V8Function JSTaskUtils.toJSValue(env.v8, result)
            } catch (e: Throwable) {
                // Any exception in either branch returns null to the script rather than failing
                // the call.
                null
            }
        }
    )

    // The finished object becomes the io property of the parent passed in.
    parent.addAny("io", io)
}
