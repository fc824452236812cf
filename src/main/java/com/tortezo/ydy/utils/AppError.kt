/*
 * An Error subclass whose named instances act as shared markers, plus crash handling for the whole
 * process. setupUnhandledExceptionHandler installs a default handler that writes a JSON crash
 * report into files/logs and then exits. uploadCrashReport later sends each saved .log file to the
 * server and deletes each file once it is sent. A companion flag, read and written under the
 * companion's lock, stops a second upload run from starting while one is running or after one has
 * got through.
 */
package com.tortezo.ydy.utils

import com.tortezo.ydy.api.Api
import com.tortezo.ydy.app
import com.google.gson.stream.JsonWriter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.asRequestBody
import org.joda.time.DateTime
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess

class AppError(error: String) : Error(error) {
    companion object {

        /**
         * Each marker is one shared instance, so callers can compare by identity; its stack trace
         * is the one captured when the companion was first initialized.
         */
        val ignore = AppError("ignore")

        val notExist = AppError("notExist")

        val fileNotExist = AppError("fileNotExist")

        val noPrivileges = AppError("noPrivileges")

        val invalidFormat = AppError("invalidFormat")

        val invalidParameters = AppError("invalidParameters")

        val resourceNotFound = AppError("resourceNotFound")

        /**
         * Unlike the markers, this creates a new instance on each call, carrying the given
         * message.
         */
        fun unexpected(msg: String) = AppError(msg)

        /**
         * Set when an upload run starts, and reset when the device is offline or the run fails
         * outside the per-file loop, so a later call can try again.
         */
        internal var crashReportUploaded = false

        fun setupUnhandledExceptionHandler() {
            // Becomes the handler for uncaught exceptions on any thread that has no handler of its
            // own.
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                errorLog("Unexpected exception: ", e)
                try {
                    val logDir = app.filesDir.resolve("logs").apply { mkdirs() }
                    // The same time string serves as the file name suffix and as reportTime, so
                    // each crash normally gets its own file.
                    val time = DateTime.now().toString()
                    val logFile = logDir.resolve("crash-report-${time}.log")
                    val memInfo = SysInfoUtils.getMemoryInfo()
                    val internalStoreInfo = SysInfoUtils.getInternalStorageInfo()
                    val externalStoreInfo = SysInfoUtils.getExternalStorageInfo()
                    val pss = SysInfoUtils.getPhysicalScreenSize(app)
                    val rss = SysInfoUtils.getRealScreenSize(app)
                    val stack = StringWriter().apply {
                        // use closes the PrintWriter, which flushes the printed trace into the
                        // StringWriter before toString reads it.
                        PrintWriter(this).use { e.printStackTrace(it) }
                    }.toString()
                    logFile.outputStream().writer().use { osw ->
                        JsonWriter(osw).use { jw ->
                            jw.setIndent("  ")
                            // With HTML-safe mode off, characters such as < and & are written as
                            // they are rather than as escapes.
                            jw.isHtmlSafe = false
                            val deviceInfo = app.config.deviceInfo
                            // Without a login session the user is written as "none". The session's
                            // database key stays out of the report, which is uploaded.
                            val account = app.config.loginSession?.account ?: "none"
                            jw.beginObject()
                                .name("reportTime").value(time)
                                .name("deviceId").value(deviceInfo.udid)
                                .name("osType").value(deviceInfo.osType)
                                .name("osVersion").value(deviceInfo.osVersion)
                                .name("deviceVendor").value(deviceInfo.vendor)
                                .name("deviceModel").value(deviceInfo.model)
                                .name("browserVersion").value(deviceInfo.browserVersion)
                                .name("appId").value(app.config.appId)
                                .name("appVersion").value(deviceInfo.appVersion)
                                .name("loginUser").value(account)
                                .name("cpuCount").value(SysInfoUtils.getCpuNumbers())
                                .name("totalMemory").value(memInfo.totalSize)
                                .name("availableMemory").value(memInfo.availableSize)
                                .name("totalInternalStorageSize").value(internalStoreInfo.totalSize)
                                .name("availableInternalStorageSize").value(internalStoreInfo.availableSize)
                                .name("isExternalStorageEmulated").value(SysInfoUtils.isExternalStorageEmulated())
                                .name("totalExternalStorageSize").value(externalStoreInfo.totalSize)
                                .name("availableExternalStorageSize").value(externalStoreInfo.availableSize)
                                .name("physicalScreenSize").value(pss.toString())
                                .name("realScreenSize").value(rss.toString())
                                .name("stack").value(stack)
                            jw.endObject()
                        }
                    }
                } catch (err: Throwable) {
                    // Failures while writing the report are logged and swallowed so the process
                    // still exits.
                    errorLog("UncaughtExceptionHandler: ", err)
                }
                // Waits half a second, then ends the process with status 1, whatever happened
                // above.
                Thread.sleep(500L)
                exitProcess(1)
            }
        }

        suspend fun uploadCrashReport() {
            withContext(Dispatchers.IO) {
                // The check-and-set under the lock lets only one caller through; later calls
                // return at once while the flag is set.
                synchronized(this@Companion) { if (crashReportUploaded) return@withContext else crashReportUploaded = true }
                if (!NetworkUtils.isNetworkConnected()) {
                    // Clearing the flag lets a later call retry once a network is available.
                    synchronized(this@Companion) { crashReportUploaded = false }
                    return@withContext
                }
                try {
                    debugLog("uploadCrashReport() task begin ....")
                    val logDir = app.filesDir.resolve("logs")
                    // Only names ending in .log are sent. listFiles gives null when the folder
                    // does not exist, and the ?. then skips the loop.
                    val files = logDir.listFiles { f -> f.name.matches(Regex("^.*\\.log$")) }
                    files?.forEach { file ->
                        try {
                            val body = file.asRequestBody("application/json".toMediaTypeOrNull())
                            Api.common.uploadCrashReport(body)
                            // A file is deleted only after the upload call returns without
                            // throwing; a file whose upload fails stays on disk.
                            file.delete()
                            debugLog("upload crash report $file success!")
                        } catch (err: Throwable) {
                            errorLog("upload crash report $file failed: ${err.message}")
                        }
                    }
                    debugLog("uploadCrashReport() task end ....")
                } catch (err: Throwable) {
                    // Only failures outside the per-file catch reach here and clear the flag.
                    synchronized(this@Companion) { crashReportUploaded = false }
                }
            }
        }
    }

    override fun toString(): String {
        // Gives the bare message, such as "notExist", instead of the default form that starts with
        // the class name.
        return message ?: super.toString()
    }
}
