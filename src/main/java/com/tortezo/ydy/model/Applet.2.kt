package com.tortezo.ydy.model

import com.tortezo.ydy.app
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.DB
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.IO

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.nio.file.Files
import java.util.Base64
import java.util.UUID

private val APP_REGEX = Regex("^${YdyScheme.APP.value}://([^/]+)?/([^?]+)")

private val APP_FILE_REGEX = Regex("^${YdyScheme.APP_FILE.value}://([^/]+)?/([^?]+)")

private val APP_TEMP_REGEX = Regex("^${YdyScheme.APP_TEMP.value}://([^/]+)?/([^?]+)")

private val APP_CACHE_REGEX = Regex("^${YdyScheme.APP_CACHE.value}://([^/]+)?/([^?]+)")

private val FILE_REGEX = Regex("^file:///([^?]+)")

private val TORTEZO_SCHEME_REGEX = Regex("^cnooc-[^:]+://([^/]+)?/([^?]+)")

private fun resolveInDir(baseDir: String, relative: String): String {
    val base = File(baseDir).normalize()
    val target = File(base, relative).normalize()
    if (!target.startsWith(base)) throw AppError.noPrivileges
    return target.path
}

fun IO.getRealPath(appId: String, uriOrPath: String, readOnly: Boolean): String {
    return if (uriOrPath.matches(Regex("^[a-z0-9_\\-]+://.+"))) {
        uriToPath(appId, uriOrPath,readOnly)
    } else {
        val appRootPath = Applet.getAppDataDir(appId)
        if (uriOrPath.startsWith("/")) "$appRootPath${normalize(uriOrPath)}"
        else "$appRootPath/${normalize(uriOrPath)}"
    }
}

/** 根据URI获取AppId */
fun IO.getAppIdFromURI(uri: String): String? {
    val m = TORTEZO_SCHEME_REGEX.find(uri)
    return m?.groups?.get(1)?.value
}

fun IO.uriToPath(appId: String, uri: String, readOnly: Boolean): String {
    var realFile = ""
    val m = APP_REGEX.find(uri)
    m?.run {
        realFile = when {
            groups[1]?.let { it.value != appId } == true ->
                throw AppError.fileNotExist
            !readOnly ->
                throw AppError.noPrivileges
            else ->
                resolveInDir(Applet.getAppSourceDir(appId), URLDecoder.decode(groups[2]!!.value, "utf-8"))
        }
        return@run
    } ?: run {
        APP_FILE_REGEX.find(uri)?.let { m ->
            realFile = when {
                m.groups[1]?.let { it.value != appId } == true ->
                    throw AppError.fileNotExist
                else ->
                    resolveInDir(Applet.getAppDataDir(appId), URLDecoder.decode(m.groups[2]!!.value, "utf-8"))
            }
        } ?: run {
            APP_TEMP_REGEX.find(uri)?.let { m ->
                realFile = when {
                    m.groups[1]?.let { it.value != appId } == true ->
                        throw AppError.fileNotExist
                    else ->
                        resolveInDir(Applet.getAppTmpDir(appId), URLDecoder.decode(m.groups[2]!!.value, "utf-8"))
                }
            } ?: run {
                APP_CACHE_REGEX.find(uri)?.let { m ->
                    realFile = when {
                        m.groups[1]?.let { it.value != appId } == true ->
                            throw AppError.fileNotExist
                        else ->
                            resolveInDir(Applet.getAppCacheDir(appId), URLDecoder.decode(m.groups[2]!!.value, "utf-8"))
                    }
                } ?: run {
                    FILE_REGEX.find(uri)?.let {
                        val path = File(URLDecoder.decode(it.groups[1]!!.value, "utf-8")).normalize().invariantSeparatorsPath
                        realFile = when {
                            // 只读
                            readOnly && path.startsWith("${Applet.getAppSourceDir(appId)}/") -> {
                                path
                            }
                            path.startsWith("${Applet.getAppDataDir(appId)}/") -> {
                                path
                            }
                            path.startsWith("${Applet.getAppTmpDir(appId)}/") -> {
                                path
                            }
                            path.startsWith("${Applet.getAppCacheDir(appId)}/") -> {
                                path
                            }
                            isInApplicationDir(path) -> {
                                throw AppError.noPrivileges
                            }
                            else -> {
                                path
                            }
                        }
                    } ?: throw AppError.invalidParameters
                }
            }
        }
    }

    return realFile
}

/**
 * 构造 multipart/form-data
 *
 * @param items 多项数据
 * @param appInfo 小程序信息
 */
fun Http.makeMultipartData(items: List<HttpFormItem>, appInfo: AppInfo): Pair<String, ByteArray> {
    val data = ByteArrayOutputStream()
    val boundary = "---------${UUID.randomUUID()}"
    val contentType = "multipart/form-data; boundary=$boundary"
    val begin = "--$boundary\r\n".toByteArray()
    val newLine = "\r\n".toByteArray()
    val end = "--$boundary--\r\n".toByteArray()
    val transferEncoding8bit = "Content-Transfer-Encoding: 8bit\r\n".toByteArray()
    val transferEncodingBinary = "Content-Transfer-Encoding: binary\r\n".toByteArray()
    val contentTypePlainText = "Content-Type: text/plain; charset=UTF-8\r\n".toByteArray()
    val contentTypeBinary = "Content-Type: application/octet-stream\r\n".toByteArray()
    for (item in items) {
        if (item.name == null && item.file == null && item.data == null)
            continue
        data.write(begin)
        var contentDisposition = "Content-Disposition: form-data;"
        if (item.name != null) {
            contentDisposition += "name=\"${item.name}\";"
        }
        if (item.data != null || item.file != null) {
            val fileName = IO.getBaseFileName(item.file)
            contentDisposition += "filename=\"${fileName ?: "file.data"}\""
            contentDisposition += "\r\n"
            data.write(contentDisposition.toByteArray())
            data.write(contentTypeBinary)
            data.write(transferEncodingBinary)
            data.write(newLine)
            item.data?.let { data.write(it) } ?: item.file?.let {
                val file = File(IO.getRealPath(appId = appInfo.id, uriOrPath = it.trim(), readOnly = true))
                if (!Files.isReadable(file.toPath())) {
                    throw AppError.fileNotExist
                }
                data.write(Files.readAllBytes(file.toPath()))
            }
        } else {
            contentDisposition += "\r\n"
            data.write(contentDisposition.toByteArray())
            data.write(contentTypePlainText)
            data.write(transferEncoding8bit)
            data.write(newLine)
            data.write((item.value ?: "").toByteArray())
        }
        data.write(newLine)
    }
    data.write(end)
    return contentType to data.toByteArray()
}

/**
 * 打开应用数据库
 *
 * @param appId 应用ID
 *
 * @return 启动的数据库数据
 */
suspend fun DB.Companion.openAppDB(appId: String): DB {
    val appDataDir = Applet.getAppDatabaseDir(appId)
    File(appDataDir).mkdirs()
    val key = app.config.loginSession?.encKey?.let { Base64.getDecoder().decode(it) }
    return DB.open("$appDataDir/userdata.db", key)
}
