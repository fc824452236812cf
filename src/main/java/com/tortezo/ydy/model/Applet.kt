/*
 * Manages each applet's per-account folders, installs applet zips bundled in the assets, caches
 * parsed manifests and replaces an installed applet when the server offers a newer version. An
 * update check runs update, then download, then downloadNewVersion: it throttles, queries for a
 * version, streams the zip to a temp file, unzips it into a random temp folder, swaps that folder
 * in, drops the cached manifest and posts REFRESH. appInfoCache and downloadRecord are shared
 * state and are locked on the map objects themselves. The extensions below turn applet URIs into
 * real paths inside those folders, build multipart bodies and open an applet's database.
 */
package com.tortezo.ydy.model

import android.content.Context
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.ApiException
import com.tortezo.ydy.api.module.download
import com.tortezo.ydy.api.module.query
import com.tortezo.ydy.utils.EventBus
import com.tortezo.ydy.utils.EventType
import com.tortezo.ydy.utils.FileUtils
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog
import com.tortezo.ydy.utils.toHexString
import java.io.File
import java.net.URI
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.Seconds
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.DB
import com.tortezo.ydy.utils.Http
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.util.Base64

object Applet {

    /**
     * One record per applet id; update also locks on the record itself while it reads
     * lastDownloadTime.
     */
    private data class DownloadInfo(
        var lastDownloadTime: DateTime?,
    )

    /**
     * Parsed manifests keyed by applet id; every access shown here holds this map's monitor.
     */
    private val appInfoCache = mutableMapOf<String, AppInfo>()

    /**
     * Filled lazily by getDownloadInfo; entries are only dropped by clearDownloadInfo.
     */
    private val downloadRecord = mutableMapOf<String, DownloadInfo>()

    /**
     * Read again on every access, so all folder paths follow the current login; the account bytes
     * go through toHexString, and "_" is used when no account is stored.
     */
    private val userAccount: String
        get() = app.config.lastLoginAccount?.toByteArray()?.toHexString() ?: "_"

    /**
     * For example, with no login getAppSourceDir("demo") gives <lib>/applets/_/demo, and the other
     * folders follow the same <root>/<kind>/<account>/<appId> layout.
     */
    val appSourceDir: String
        get() = IO.appLibPath.absolutePath + "/applets/$userAccount"

    fun getAppSourceDir(appId: String): String {
        return "${appSourceDir}/${appId}"
    }

    private val appDataDir: String
        get() = IO.appDocPath.absolutePath + "/appData/$userAccount"

    fun getAppDataDir(appId: String): String {
        return "${appDataDir}/${appId}"
    }

    private val appDatabaseDir: String
        get() = IO.appDocPath.absolutePath + "/appDatabase/$userAccount"

    fun getAppDatabaseDir(appId: String): String {
        return "${appDatabaseDir}/${appId}"
    }

    private val appCacheDir: String
        get() = IO.appCachePath.absolutePath + "/appCache/$userAccount"

    fun getAppCacheDir(appId: String): String {
        return "${appCacheDir}/${appId}"
    }

    private val appTmpDir: String
        get() = IO.appCachePath.absolutePath + "/appTemp/$userAccount"

    fun getAppTmpDir(appId: String): String {
        return "${appTmpDir}/${appId}"
    }

    /**
     * Only one leading slash is removed, so "/img/a.png" becomes "<res>://img/a.png" and null
     * becomes "<res>://".
     */
    fun makeResURL(filePath: String?): URL {
        var newPath = filePath ?: ""
        if (newPath.startsWith("/")) {
            newPath = newPath.substring(1)
        }
        return URL("${YdyScheme.RES.value}://${newPath}")
    }

    /**
     * RES ignores appId, while the other schemes put appId in the host slot: APP_FILE, "demo",
     * "/a/b.txt" gives "<app-file>://demo/a/b.txt", which APP_FILE_REGEX splits back into "demo"
     * and "a/b.txt".
     */
    fun makeURI(scheme: YdyScheme, appId: String, filePath: String?): URI {
        var newPath = filePath ?: ""
        if (newPath.startsWith("/")) {
            newPath = newPath.substring(1)
        }
        return when (scheme) {
            YdyScheme.RES -> URI("${scheme.value}://${newPath}")
            YdyScheme.APP,
            YdyScheme.APP_FILE,
            YdyScheme.APP_TEMP,
            YdyScheme.APP_CACHE -> URI("${scheme.value}://${appId}/${newPath}")
        }
    }

    /**
     * An existing applet folder is never overwritten, so a bundled zip only installs an applet
     * that is absent for the current account.
     */
    fun unzipBuiltinApplets() {
        debugLog("Resource path: res://assets/applets")
        debugLog("Applets path: $appSourceDir")
        val assets = app.resources.assets
        val fileList = assets.list("applets")
        // The regex needs at least one character before ".zip", so dropping four characters is
        // safe: "demo.zip" gives the id "demo".
        fileList?.filter { it.matches(Regex(".+\\.zip$")) }?.forEach { f ->
            val id = f.substring(0, f.length - 4)
            val srcPath = "applets/${f}"
            val targetPath = File("${appSourceDir}/${id}")
            if (Files.exists(targetPath.toPath())) {
                debugLog("Applet \"${id}\" exists, skip unzip!")
                return@forEach
            }
            debugLog("Applet \"${id}\" not exists, try unzip!")
            ResourceUtils.openAssetsStream(app, srcPath).use {
                try {
                    FileUtils.unzip(it, targetPath)
                    debugLog("Unzip applet '${id}' success!")
                } catch (err: Throwable) {
                    errorLog("Unzip applet '${id}' failed!!", err)
                    // Removing the half-unzipped folder keeps the exists check above from skipping
                    // a broken applet on the next call.
                    targetPath.deleteRecursively()
                }
            }
        }
        debugLog("Prepare applets package over!")
    }

    /**
     * Throws Error rather than Exception when manifest.json can't be read.
     */
    private fun loadAppInfoByPath(appPath: String): AppInfo {
        val mfFile = File("${appPath}/manifest.json")
        if (!Files.isReadable(mfFile.toPath())) {
            debugLog("open manifest failed: manifest.json not exists ...")
            throw Error("Applet manifest.json not exist!")
        }
        return Serializer.fromJsonFile(mfFile, AppInfo::class.java)
    }

    fun clearAppInfoCache() {
        synchronized(appInfoCache) {
            appInfoCache.clear()
        }
    }

    /**
     * On a miss the manifest is read while the lock is held, so loads run one at a time; failures
     * are not cached, so the next call tries again.
     */
    fun loadAppInfo(appId: String): AppInfo {
        synchronized(appInfoCache) {
            val appletInfo = appInfoCache[appId]
            if (appletInfo == null) {
                val appPath = getAppSourceDir(appId)
                if (!Files.isDirectory(File(appPath).toPath())) {
                    throw Error("Applet not exist!")
                }
                debugLog("Applet \"${appId}\" exists, load applet info...")
                // load applet info from manifest.json
                val appInfo = loadAppInfoByPath(appPath)
                // The folder name is the cache key, so a manifest whose id differs is rejected
                // rather than cached under the wrong id.
                if (appInfo.id != appId) {
                    throw Error("Applet id in manifest.json (${appInfo.id}) is not matched the package name (${appId}) ...")
                }
                appInfoCache[appId] = appInfo
                return appInfo
            }
            return appletInfo
        }
    }

    /**
     * Progress runs on a 0 to 200 scale: the download reports its percent, the unzip gets
     * FileUtils.Indicator(100, 100, 200, indicator), and the end is forced to 200.
     */
    private suspend fun downloadNewVersion(
        activityContext: Context,
        appId: String,
        downloadVersion: String,
        targetPath: String
    ) {
        withContext(Dispatchers.IO) {
            debugLog("try download applet package: '${appId}:${downloadVersion}' ...")
            // The progress UI is created on the main dispatcher; use closes it whether the steps
            // below succeed or throw.
            withContext(Dispatchers.Main) { UI.progress(activityContext) }.use { indicator ->
                indicator.onStateChange(app.getString(R.string.ydy_downloading))
                val response = Api.applet.download(appId, downloadVersion)
                if (!response.isSuccessful) {
                    throw RuntimeException("Download failed: ${response.code()}: ${response.message()}")
                }
                val tmpZipFile = File(getAppTmpDir(appId)).resolve("${appId}-${downloadVersion}.zip")
                tmpZipFile.parentFile?.mkdirs()
                // X-File-Size wins over Content-Length; with neither, the size is 0 and progress
                // stays at 0 instead of dividing by zero.
                val fileSize =
                    (response.headers()["X-File-Size"] ?: response.headers()["Content-Length"]
                    ?: "0").toLong()
                var totalSize = 0L
                val buffer = ByteArray(8192)
                response.body()!!.byteStream().use { input ->
                    tmpZipFile.outputStream().use { output ->
                        var size: Int
                        // The loop stops once read returns -1 at end of stream, or 0.
                        while (input.read(buffer).also { size = it } > 0) {
                            totalSize += size
                            // For example, 4096 bytes read of 8192 gives 50, shown as 50 of 200.
                            val v = if (fileSize > 0) (totalSize.toDouble() / fileSize * 100).roundToInt() else 0
                            indicator.onProgress(v, 200)
                            output.write(buffer, 0, size)
                        }
                    }
                }
                debugLog("download applet '${appId}:${downloadVersion}' success, unzipping...")
                indicator.onStateChange(app.getString(R.string.ydy_unzipping))

                // unzip package
                val tmpUnzipDir =
                    File(getAppTmpDir(appId)).resolve("${appId}-${UUID.randomUUID()}")
                if (tmpUnzipDir.isDirectory) {
                    tmpUnzipDir.deleteRecursively()
                }
                tmpUnzipDir.parentFile?.mkdirs()
                FileUtils.unzip(tmpZipFile, tmpUnzipDir, FileUtils.Indicator(100, 100, 200, indicator))
                indicator.onProgress(200, 200)

                // delete old version & rename new version
                val targetDir = File(targetPath)
                // The old version is removed first so the unzipped folder can take its name; a
                // failed delete aborts before anything is moved.
                if (targetDir.exists()) {
                    if (!targetDir.deleteRecursively()) {
                        throw RuntimeException("delete target folder failed: maybe no permission to perform operation!")
                    }
                }
                targetDir.parentFile?.mkdirs()
                tmpUnzipDir.renameTo(targetDir)
                // Evicting the entry makes the next loadAppInfo read the new manifest.
                synchronized(appInfoCache) {
                    appInfoCache.remove(appId)
                }
                debugLog("unzip applet '${appId}:${downloadVersion}' success")
            }
        }
    }

    fun clearDownloadInfo() {
        downloadRecord.clear()
    }

    /**
     * Returns the same record on every call for one id, which update needs because it locks on
     * that object.
     */
    private fun getDownloadInfo(appId: String): DownloadInfo {
        synchronized(downloadRecord) {
            var d = downloadRecord[appId]
            if (d == null) {
                d = DownloadInfo(null)
                downloadRecord[appId] = d
            }
            return d
        }
    }

    /**
     * True only when a newer version was downloaded and installed; offline, no newer version, or
     * any error gives false, and errors are logged instead of thrown.
     */
    suspend fun download(
        activityContext: Context,
        appId: String,
        currentVersion: String?,
        targetPath: String
    ): Boolean {
        if (!NetworkUtils.isNetworkConnected())
            return false
        // The time is stored before the query, so failed attempts also start update's 60-second
        // wait.
        getDownloadInfo(appId).lastDownloadTime = DateTime.now()
        return withContext(Dispatchers.IO) {
            var result = false
            try {
                // A null result means the server has nothing newer than currentVersion.
                val newVersion = Api.applet.query(appId, currentVersion)
                if (newVersion == null) {
                    debugLog("no new applet version found: ${appId}, current: ${currentVersion}")
                    return@withContext false
                } else {
                    debugLog("new applet version found: ${appId}:${newVersion}")
                }
                downloadNewVersion(activityContext, appId, newVersion, targetPath)
                result = true
            } catch (err: Throwable) {
                if (err is ApiException) {
                    // A 404 is treated like "no newer version" and logged at debug level only.
                    if (err.code == 404) {
                        debugLog("no new applet version found (404): ${appId}, current: ${currentVersion}")
                    } else {
                        errorLog("query applet version error: ${appId}: ${err.message}")
                    }
                } else {
                    errorLog("query applet version error: ${appId}!", err)
                }
            }
            return@withContext result
        }
    }

    /**
     * Skips applets without a version or name and debug builds. Otherwise, when online and at
     * least 60 seconds have passed since the last attempt, it downloads into the source folder and
     * posts REFRESH for the applet on success.
     */
    suspend fun update(activityContext: Context, appInfo: AppInfo) {
        if (appInfo.version.isEmpty() || appInfo.name.isEmpty() || appInfo.debugVersion == true) {
            return
        }
        if (!NetworkUtils.isNetworkConnected())
            return
        val downInfo = getDownloadInfo(appInfo.id)
        synchronized(downInfo) {
            val lastDown = downInfo.lastDownloadTime
            if (lastDown != null) {
                // For example, an attempt 45 seconds ago gives 45, which is below 60, so this
                // check returns.
                val dSec = Seconds.secondsBetween(lastDown, DateTime.now()).seconds
                // max check only once per 60 seconds
                if (dSec < 60)
                    return
            }
        }
        debugLog("check update for applet '${appInfo.id}' ...")
        val appPath = getAppSourceDir(appInfo.id)
        val result = download(activityContext, appInfo.id, appInfo.version, appPath)
        if (result) {
            EventBus.postNotify(EventType.REFRESH, "", appInfo.id, null)
        }
    }
}

/**
 * Group 1 is the optional host, which must be the applet id, and group 2 is the path up to any
 * "?": "<app>://demo/a%20b.txt?x=1" gives "demo" and "a%20b.txt".
 */
private val APP_REGEX = Regex("^${YdyScheme.APP.value}://([^/]+)?/([^?]+)")

private val APP_FILE_REGEX = Regex("^${YdyScheme.APP_FILE.value}://([^/]+)?/([^?]+)")

private val APP_TEMP_REGEX = Regex("^${YdyScheme.APP_TEMP.value}://([^/]+)?/([^?]+)")

private val APP_CACHE_REGEX = Regex("^${YdyScheme.APP_CACHE.value}://([^/]+)?/([^?]+)")

private val FILE_REGEX = Regex("^file:///([^?]+)")

/**
 * Matches any scheme starting with "tortezo-app" and captures its host and path.
 */
private val TORTEZO_SCHEME_REGEX = Regex("^tortezo-app[^:]*://([^/]+)?/([^?]+)")

/**
 * File.startsWith compares whole path parts after normalizing, so with base /d/demo the relative
 * "../other/f" resolves to /d/other/f and throws noPrivileges.
 */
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
    return TORTEZO_SCHEME_REGEX.find(uri)?.groups?.get(1)?.value
}

/**
 * Schemes are tried in the order app, app-file, app-temp, app-cache, file, and the first match
 * decides; each branch's lambda yields Unit rather than null, so later branches are skipped; a
 * string matching none throws invalidParameters.
 */
fun IO.uriToPath(appId: String, uri: String, readOnly: Boolean): String {
    var realFile = ""
    APP_REGEX.find(uri)?.run {
        realFile = when {
            // A missing host, as in "<app>:///x", counts as the calling applet, while another
            // applet's id reports fileNotExist.
            groups[1]?.let { it.value != appId } == true ->
                throw AppError.fileNotExist
            // The applet's own package folder may only be read.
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
                        // The path is normalized first so that ".." parts cannot slip past the
                        // prefix checks below.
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
                            // Any other path for which isInApplicationDir is true is refused, and
                            // paths outside it are returned unchanged.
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
    // Each part is "--boundary", the headers, a blank line, the content and CRLF, and the body
    // ends with "--boundary--"; the random UUID keeps the boundary apart from the content.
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
        // An item with no name, file or data adds no part at all.
        if (item.name == null && item.file == null && item.data == null)
            continue
        data.write(begin)
        var contentDisposition = "Content-Disposition: form-data;"
        if (item.name != null) {
            contentDisposition += "name=\"${item.name}\";"
        }
        if (item.data != null || item.file != null) {
            // When only data is given, item.file is null and the name falls back to "file.data" if
            // getBaseFileName returns null.
            val fileName = IO.getBaseFileName(item.file)
            contentDisposition += "filename=\"${fileName ?: "file.data"}\""
            contentDisposition += "\r\n"
            data.write(contentDisposition.toByteArray())
            data.write(contentTypeBinary)
            data.write(transferEncodingBinary)
            data.write(newLine)
            // Inline data wins over a file reference when both are set.
            item.data?.let { data.write(it) } ?: item.file?.let {
                // Files go through getRealPath as read-only, so the applet's own package files can
                // be attached, and the whole file is read into memory.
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
            // A text part with a null value is sent as an empty string.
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
    // The folder is created first so DB.open can create userdata.db in it; the key is the
    // session's encKey decoded from Base64, or null when there is no session.
    val appDataDir = Applet.getAppDatabaseDir(appId)
    File(appDataDir).mkdirs()
    val key = app.config.loginSession?.encKey?.let { Base64.getDecoder().decode(it) }
    return DB.open("$appDataDir/userdata.db", key)
}
