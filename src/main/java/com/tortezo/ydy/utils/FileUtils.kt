/*
 * Writes streams or byte arrays to files, extracts zip archives into a freshly emptied directory,
 * and builds per-app temporary locations for captured or imported media. Each location is a
 * PathInfo pairing an Android Uri, which an activity writes to, with an app-scheme URI that is
 * handed back to callers. The public capture and choose methods follow one order: request runtime
 * permissions through YDYActivity, build the save location and intent, launch it with
 * openActivity, then call the callback from the result. The callback gets null when permission is
 * refused or the launched activity does not return RESULT_OK.
 */
package com.tortezo.ydy.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.DateFormat
import androidx.core.net.toFile
import com.tortezo.hyydy.media.CameraActivity
import com.tortezo.hyydy.media.VoiceRecorderActivity
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.model.YdyScheme
import com.tortezo.ydy.provider.FileProvider
import com.tortezo.ydy.ui.YDYActivity
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.util.Calendar
import java.util.zip.ZipFile
import java.util.zip.ZipException
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt

/**
 * 文件工具类
 *
 */
object FileUtils {

    /**
     * 保存输入流
     *
     * @param inputStream 输入流
     * @param path 文件路径
     */
    fun save(inputStream: InputStream, path: String) {
        // Only the output stream is closed by use; the input stream stays open and remains the
        // caller's to close. FileOutputStream truncates any existing file, so the result holds
        // only the copied bytes.
        FileOutputStream(path).use { inputStream.copyTo(it, 4096) }
    }

    /**
     * 复制输入流到文件
     *
     * @param inputStream 输入流
     * @param file 文件
     */
    fun save(inputStream: InputStream, file: File) {
        // Same as the path overload; the parent directory must already exist, or FileOutputStream
        // throws FileNotFoundException.
        FileOutputStream(file).use { inputStream.copyTo(it, 4096) }
    }

    /**
     * 保存内容到指定路径的文件
     *
     * @param content 文件内容
     * @param path 文件保存路径
     */
    fun save(content: ByteArray, path: String) {
        // Replaces the whole file content; an empty array leaves an empty file.
        FileOutputStream(path).use { it.write(content) }
    }

    /**
     * 保存内容到文件
     *
     * @param content 文件内容
     * @param file 文件
     */
    fun save(content: ByteArray, file: File) {
        // outputStream() opens a FileOutputStream, so an existing file is truncated and a missing
        // parent directory makes the call throw.
        file.outputStream().use { it.write(content) }
    }

    /**
     * A null argument returns at once. The mkdirs result is not checked, so the caller learns
     * nothing about whether the directory exists afterwards.
     */
    fun createFolders(file: File?) {
        file ?: return
        if (!file.exists()) {
            file.mkdirs()
        }
    }

    /**
     * 解压指定文件到目标路径
     *
     * @param zipFile 要解压的文件
     * @param targetDir 目标路径
     * @param indicator 进度回调项
     */
    fun unzip(zipFile: File, targetDir: File, indicator: Indicator? = null) {
        // Extraction replaces the target rather than merging into it: everything already under
        // targetDir is deleted first.
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }

        targetDir.mkdirs()

        ZipFile(zipFile).use { zip ->
            var totalSize = 0L
            for (entry in zip.entries()) {
                // Progress is the running sum of compressed entry sizes over the archive length,
                // reported before each entry is written. Example: length 1000, sizes so far 500,
                // progressValue 40 gives 0.5 * 40 = 20, so onProgress(beginValue + 20, maxValue)
                // is sent.
                totalSize += entry.compressedSize
                indicator?.let {
                    var value = (totalSize.toDouble() / zipFile.length() * it.progressValue).roundToInt()
                    // The clamp keeps value between 0 and progressValue, so reported positions
                    // never leave beginValue..beginValue + progressValue even if a size is
                    // negative or the sum exceeds the file length.
                    if (value < 0) value = 0
                    if (value > it.progressValue) value = it.progressValue
                    it.indicator.onProgress(it.beginValue + value, it.maxValue)
                }
                if (entry.isDirectory) {
                    // Each entry name goes through resolveZipEntry, so a name pointing outside
                    // targetDir throws instead of creating a directory there.
                    resolveZipEntry(targetDir, entry.name).mkdirs()
                } else {
                    val file = resolveZipEntry(targetDir, entry.name)
                    // Parents are created per file because an archive may list files without
                    // separate directory entries, or list them before their directories.
                    file.parentFile?.mkdirs()
                    file.outputStream().use { output ->
                        zip.getInputStream(entry).use { input ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }

    /**
     * Stream variant with no progress reporting, since a sequential stream gives no total length
     * to measure against. It clears and recreates targetDir in the same way.
     */
    fun unzip(zipStream: InputStream, targetDir: File) {
        if (targetDir.exists()) {
            targetDir.deleteRecursively()
        }

        targetDir.mkdirs()

        ZipInputStream(zipStream).use { zis ->
            while (true) {
                val entry = zis.nextEntry ?: break
                if (entry.isDirectory) {
                    resolveZipEntry(targetDir, entry.name).mkdirs()
                } else {
                    val file = resolveZipEntry(targetDir, entry.name)
                    file.parentFile?.mkdirs()
                    // zis.copyTo reads only up to the end of the current entry, so each file
                    // receives exactly that entry's bytes.
                    file.outputStream().use { output -> zis.copyTo(output) }
                }
                // closeEntry skips any unread remainder so nextEntry starts at the following
                // header.
                zis.closeEntry()
            }
        }
    }

    /**
     * Both paths are canonicalized, resolving "..", "." and symbolic links, before comparison.
     * Example: base /data/t and name "../x" give /data/x, which lacks the prefix "/data/t/" and
     * throws ZipException. The added separator keeps a sibling such as /data/tx from passing.
     * Files written before the throw stay on disk.
     */
    private fun resolveZipEntry(targetDir: File, name: String): File {
        val base = targetDir.canonicalFile
        val file = base.resolve(name).canonicalFile
        if (file != base && !file.path.startsWith(base.path + File.separator)) {
            throw ZipException("Invalid zip entry: $name")
        }
        return file
    }

    /**
     * 进度更新回调项
     */
    class Indicator(
        val beginValue: Int,
        val progressValue: Int,
        val maxValue: Int,
        val indicator: UI.ProgressListener
    )

    /**
     * contentUri is the Uri written to or passed to another activity; appUrl is the app-scheme
     * address of the same file that is reported back to callers.
     */
    data class PathInfo(
        val contentUri: Uri,
        val appUrl: URI
    )

    internal fun generateCaptureSaveUri(fileType: String, fileName: String, appId: String): PathInfo {
        val realAppId = if (appId.matches(Regex("^https?://.+"))) {
            URL(appId).host
        } else appId

        /**
         * The app URI and the on-disk file are built from the same realAppId, fileType and
         * fileName, so "/image/x.jpeg" sits under the temp dir's image folder.
         */
        val appUrl = Applet.makeURI(YdyScheme.APP_TEMP, realAppId, "/$fileType/$fileName")
        val saveFile = File(Applet.getAppTmpDir(realAppId)).resolve(fileType).resolve(fileName)

        debugLog("capture dir: $saveFile")
        /**
         * Only the parent folder is created; the file itself is left for the capturing activity to
         * write.
         */
        saveFile.parentFile?.mkdirs()

        /**
         * The capture intents receive this Uri from the app's FileProvider class rather than a raw
         * file path.
         */
        val contentUri = FileProvider.getUriForFile(app, saveFile)
        debugLog("capture uri: $contentUri")

        return PathInfo(
            contentUri,
            appUrl
        )
    }

    /**
     * Builds a "data" file under the app temp dir named by local time to the millisecond. Example:
     * millisecond 7 pads to "007", and a null or empty suffix becomes ".data". Two calls in the
     * same millisecond with the same suffix get the same name and the second overwrites the first.
     */
    private fun generateSaveFile(appId: String, fileSuffix: String?): PathInfo {
        val suffix = ".${if (fileSuffix.isNullOrEmpty()) "data" else fileSuffix}"
        val timeData = Calendar.getInstance()
        val container = File(Applet.getAppTmpDir(appId)).resolve("data")
        val tmpName = "${
            DateFormat.format("yyyyMMddHHmmss", timeData)}${
            timeData[Calendar.MILLISECOND].toString().padStart(3, '0')}$suffix"

        val file = container.resolve(tmpName)
        debugLog("save dir: $file")
        file.parentFile?.mkdirs()

        val appUrl = Applet.makeURI(YdyScheme.APP_TEMP, appId, "/data/$tmpName")

        val contentUri = Uri.fromFile(file)
        return PathInfo(
            contentUri,
            appUrl
        )
    }

    /**
     * Copies the content behind contentPath into a new temp file and returns that file's app URI
     * as a string. The !! throws a NullPointerException when the resolver returns no stream for
     * the Uri.
     */
    fun saveContentToTempFile(contentPath: String, appId: String): String {
        val uri = Uri.parse(contentPath)
        val suffix = IO.getContentFileSuffix(uri)
        val fileContainer = generateSaveFile(appId, suffix)

        app.contentResolver.openInputStream(uri)!!.use { ins ->
            fileContainer.contentUri.toFile().outputStream().use {
                IO.pipe(ins, it)
            }
        }
        return fileContainer.appUrl.toString()
    }

    /**
     * Yields prefix + 14-digit timestamp + 3-digit millisecond + extension. Example: "video" gives
     * "mov-" + digits + ".mp4"; an unrecognized type falls back to "file-" and ".data".
     */
    internal fun generateFileName(type: String): String {
        val timeData = Calendar.getInstance()
        val prefix = when (type) {
            "image" -> "pic-"
            "video" -> "mov-"
            "audio" -> "snd-"
            else -> "file-"
        }
        val suffix = when (type) {
            "image" -> ".jpeg"
            "video" -> ".mp4"
            "audio" -> ".mp3"
            else -> ".data"
        }
        return "$prefix${
                DateFormat.format("yyyyMMddHHmmss", timeData)}${
                    timeData[Calendar.MILLISECOND].toString().padStart(3,'0')}$suffix"
    }

    /**
     * With useAction true the intent is implicit, matched by action and category so it can appear
     * in a chooser; with false it targets CameraActivity directly. The output Uri travels as a
     * string extra.
     */
    internal fun createCaptureImageIntent(context: Context, useAction: Boolean, uri: Uri): Intent {
        val intent = if (useAction) {
            Intent(CameraActivity.ACTION_IMAGE_CAPTURE).apply {
                addCategory(CameraActivity.CATEGORY_DEFAULT)
            }
        } else {
            Intent(context, CameraActivity::class.java)
        }

        Serializer.setIntentExtraByMap(
            intent,
            mapOf(
                CameraActivity.MODE to CameraActivity.IMAGE,
                CameraActivity.SNAPSHOT to true,
                CameraActivity.OUTPUT_URI to uri.toString()
            )
        )

        return intent
    }

    /**
     * Asks only for CAMERA, then writes to a freshly named image path so repeated captures never
     * share a file.
     */
    fun captureImage(activity: YDYActivity, appId: String, cb: (URI?) -> Unit) {
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA)) { result, lackedPermissions ->
            if (result) {
                val pathInfo = generateCaptureSaveUri("image", generateFileName("image"), appId)
                val intent = createCaptureImageIntent(activity, false, pathInfo.contentUri)

                activity.openActivity(intent) { activityResult ->
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        // Callers receive the app URI, not the content Uri the camera wrote
                        // through.
                        cb(pathInfo.appUrl)
                    } else {
                        cb(null)
                    }
                }
            } else {
                // The callback fires before the toast, passing null, and the toast lists the
                // permissions that were refused.
                cb(null)
                UI.toast(app, ResourceUtils.getString(app, R.string.ydy_permission_denied) + ": " + lackedPermissions.joinToString(","))
            }
        }
    }

    /**
     * Same choice of implicit or explicit intent as the image variant; maxDuration is passed
     * through in whatever unit the caller already converted to.
     */
    internal fun createCaptureVideoIntent(
        context: Context,
        useAction: Boolean,
        maxDuration: Int,
        uri: Uri
    ): Intent {
        val intent = if (useAction) {
            Intent(CameraActivity.ACTION_VIDEO_CAPTURE).apply {
                addCategory(CameraActivity.CATEGORY_DEFAULT)
            }
        } else {
            Intent(context, CameraActivity::class.java)
        }

        Serializer.setIntentExtraByMap(
            intent,
            mapOf(
                CameraActivity.MODE to CameraActivity.VIDEO,
                CameraActivity.SNAPSHOT to true,
                CameraActivity.MAX_DURATION to maxDuration,
                CameraActivity.OUTPUT_URI to uri.toString()
            )
        )

        return intent
    }

    /**
     * maxDuration is in seconds and becomes milliseconds when positive. Example: 15 gives 15000,
     * while the default -1, or any value of 0 or less, is passed unchanged.
     */
    fun captureVideo(activity: YDYActivity, appId: String, maxDuration: Int = -1, cb: (URI?) -> Unit) {
        activity.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { result, lackedPermissions ->
            if (result) {
                val pathInfo = generateCaptureSaveUri("video", generateFileName("video"), appId)
                val intent = createCaptureVideoIntent(
                    activity,
                    false,
                    if(maxDuration>0) maxDuration * 1000 else maxDuration,
                    pathInfo.contentUri
                )

                activity.openActivity(intent) { activityResult ->
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        cb(pathInfo.appUrl)
                    } else {
                        cb(null)
                    }
                }
            } else {
                cb(null)
                UI.toast(app, ResourceUtils.getString(app, R.string.ydy_permission_denied) + ": " + lackedPermissions.joinToString(","))
            }
        }
    }

    /**
     * Targets VoiceRecorderActivity instead of the camera, with only the duration and output Uri
     * as extras.
     */
    internal fun createCaptureAudioIntent(context: Context, useAction: Boolean, maxDuration: Int, uri: Uri): Intent {
        val intent = if (useAction) {
            Intent(VoiceRecorderActivity.ACTION_AUDIO_CAPTURE).apply {
                addCategory(VoiceRecorderActivity.CATEGORY_DEFAULT)
            }
        } else {
            Intent(context, VoiceRecorderActivity::class.java)
        }

        Serializer.setIntentExtraByMap(
            intent,
            mapOf(
                VoiceRecorderActivity.MAX_DURATION to maxDuration,
                VoiceRecorderActivity.OUTPUT_URI to uri.toString()
            )
        )

        return intent
    }

    /**
     * Same flow as captureVideo, but asks only for RECORD_AUDIO and uses the audio name and
     * extension.
     */
    fun captureAudio(activity: YDYActivity, appId: String, maxDuration: Int = -1, cb: (URI?) -> Unit) {
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO)) { result, lackedPermissions ->
            if (result) {
                val pathInfo = generateCaptureSaveUri("audio", generateFileName("audio"), appId)
                val intent = createCaptureAudioIntent(
                    activity,
                    false,
                    if(maxDuration>0) maxDuration * 1000 else maxDuration,
                    pathInfo.contentUri
                )

                activity.openActivity(intent) { activityResult ->
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        cb(pathInfo.appUrl)
                    } else {
                        cb(null)
                    }
                }
            } else {
                cb(null)
                UI.toast(app, ResourceUtils.getString(app, R.string.ydy_permission_denied) + ": " + lackedPermissions.joinToString(","))
            }
        }
    }

    internal fun createChooseFileIntent(acceptTypes: Array<String> = arrayOf("*/*")): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // Several MIME types go in EXTRA_MIME_TYPES, with "*/*" as the type.
        intent.type = acceptTypes.singleOrNull() ?: "*/*"
        intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
        // CATEGORY_OPENABLE limits results to Uris that can be opened as streams.
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        return intent
    }

    fun chooseFile(activity: YDYActivity, acceptTypes: Array<String> = arrayOf("*/*"), cb: (Uri?) -> Unit) {
        activity.requestPermissions(
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ) { result, lackedPermissions ->
            if (result) {
                val intent = createChooseFileIntent(acceptTypes)

                activity.openActivity(intent) { activityResult ->
                    if (activityResult.resultCode == Activity.RESULT_OK) {
                        // Even with RESULT_OK the result intent may carry no Uri, in which case
                        // null is passed on.
                        cb(activityResult.data?.data)
                    } else {
                        cb(null)
                    }
                }
            } else {
                cb(null)
                UI.toast(app, ResourceUtils.getString(app, R.string.ydy_permission_denied) + ": " + lackedPermissions.joinToString(","))
            }
        }
    }

    /**
     * Merges a file picker with capture options chosen from the accepted types and reports the Uri
     * from the result intent.
     */
    fun chooseFileOrCapture(activity: YDYActivity, appId: String, inputAcceptTypes: Array<String> = arrayOf("*/*"), cb: (Uri?) -> Unit) {
        val acceptTypes = inputAcceptTypes.map {
            if (it != "") it else "*/*"
        }.toMutableList()
        if (acceptTypes.isEmpty()) {
            acceptTypes.add("*/*")
        }
        val captureImage = acceptTypes.any {
            it == "*/*" || it == "image/*" || it == "image/jpeg"
        }
        val captureVideo = acceptTypes.any {
            it == "*/*" || it == "video/*" || it == "video/mp4" || it == ".mp4"
        }
        val captureAudio = acceptTypes.any {
            it == "*/*" || it == "audio/*" || it == "audio/mp3" || it == ".mp3"
        }

        val permissionRequired = mutableListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // CAMERA is needed for photo or video; RECORD_AUDIO is needed for audio or video, so video
        // needs both.
        if (captureImage || captureVideo) {
            permissionRequired.add(Manifest.permission.CAMERA)
        }
        if (captureAudio || captureVideo){
            permissionRequired.add(Manifest.permission.RECORD_AUDIO)
        }
        activity.requestPermissions(permissionRequired.toTypedArray()) { result, lackedPermissions ->
            if (result) {
                val captureIntentList = mutableListOf<Intent>()
                if (captureImage) {
                    // Fixed file names mean each call reuses the same capture paths, so a new
                    // capture overwrites the previous one.
                    val imagePathInfo = generateCaptureSaveUri("image", "image.jpg", appId)
                    captureIntentList.add(createCaptureImageIntent(activity, true, imagePathInfo.contentUri))
                }
                if (captureVideo) {
                    val videoPathInfo = generateCaptureSaveUri("video", "video.mp4", appId)
                    // Video is limited to 60000 ms, i.e. 60 s, and audio below to 5 * 60 * 1000 =
                    // 300000 ms.
                    captureIntentList.add(createCaptureVideoIntent(activity, true, 60000, videoPathInfo.contentUri))
                }
                if (captureAudio) {
                    val audioPathInfo = generateCaptureSaveUri("audio", "audio.mp3", appId)
                    captureIntentList.add(createCaptureAudioIntent(activity, true, 5 * 60 * 1000, audioPathInfo.contentUri))
                }

                val chooseFileIntent = createChooseFileIntent(acceptTypes.toTypedArray())
                // The title given to createChooser is replaced by the EXTRA_TITLE set on the next
                // line.
                val chooserIntent = Intent.createChooser(chooseFileIntent, Intent.ACTION_CHOOSER)
                chooserIntent.putExtra(Intent.EXTRA_TITLE, ResourceUtils.getString(app, R.string.ydy_choose_operation))
                // Capture intents are listed beside the file-picker targets. Their PathInfo app
                // URIs are not kept, so the callback only ever receives the result intent's data
                // Uri.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, captureIntentList.toTypedArray())

                try {
                    activity.openActivity(chooserIntent) { activityResult ->
                        if (activityResult.resultCode == Activity.RESULT_OK) {

                            debugLog("result uri: ${activityResult.data?.data}")

                            cb(activityResult.data?.data)
                        } else {
                            cb(null)
                        }
                    }
                } catch (e: ActivityNotFoundException) {
                    // Raised when no activity can handle the chooser; the user sees a toast and
                    // the callback gets null.
                    UI.toast(app, ResourceUtils.getString(app, R.string.ydy_no_action_provider_found))
                    cb(null)
                }
            } else {
                cb(null)
                UI.toast(app, ResourceUtils.getString(app, R.string.ydy_permission_denied) + ": " + lackedPermissions.joinToString(","))
            }
        }
    }
}
