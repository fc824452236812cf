/*
 * Starts WebView downloads through the system DownloadManager, saving into the public Downloads
 * directory under a name guessed from the URL, content disposition and mime type. Each id is
 * recorded in the file-level downloadIds set that DownloadCompleteHandler checks. For Android
 * package downloads a progress indicator is shown and refreshed every 100 ms by a non-daemon timer
 * querying the bytes downloaded so far. That progress is stored in prog, which the completion
 * handler closes.
 */
package com.tortezo.ydy.ui.applet

import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.webkit.DownloadListener
import android.webkit.URLUtil

import com.tortezo.ydy.app
import com.tortezo.ydy.utils.UI

import java.util.Timer
import java.util.TimerTask

import kotlin.math.floor

class Downloader(val context: Context) : DownloadListener {
    override fun onDownloadStart(
        url: String?,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String?,
        contentLength: Long
    ) {
        url?.let {
            val req = DownloadManager.Request(Uri.parse(it))
            req.setAllowedOverRoaming(true)
            req.setAllowedOverMetered(true)
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            req.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(
                    url,
                    contentDisposition,
                    mimetype
                )
            )

            val downloadManager =
                app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val downloadId = downloadManager.enqueue(req)
            downloadIds.add(downloadId)

            if (mimetype == "application/vnd.android.package-archive") {
                val progress = UI.progress(context)
                progress.onProgress(0, 100)
                progress.onStateChange("下载中...")
                val timer = Timer("download progress", false)
                timer.scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        val pair = getDownloadedBytes(downloadManager, downloadId)
                        // Percent is floor(done / total * 100), e.g. 512 of 2048 bytes gives 25;
                        // while the query finds no row, getDownloadedBytes reports 0 of 100,
                        // giving 0.
                        progress.onProgress(
                            floor(pair.first.toDouble() / pair.second * 100).toInt(),
                            100
                        )
                    }
                }, 0, 100)
                // An earlier package download's progress and timer are closed first, so only the
                // newest one is tracked.
                prog?.let { p -> p.progress.close(); p.timer.cancel() }
                prog = ProgressHandler(progress, timer)
            }
        }

    }
}

/**
 * Reads bytes done and total size for one download from a DownloadManager cursor, which use closes
 * after reading.
 */
private fun getDownloadedBytes(downloadManager: DownloadManager, downloadId: Long): Pair<Long, Long> {
    val query = DownloadManager.Query().setFilterById(downloadId)
    val c = downloadManager.query(query)
    return c.use { if (c.moveToFirst()) {
        val downloadBytesIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        val totalBytesIdx = c.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        val totalBytes = c.getLong(totalBytesIdx)
        val downloadBytes = c.getLong(downloadBytesIdx)
        downloadBytes to totalBytes
    }else {
        0L to 100L
    } }
}

/**
 * State shared between Downloader and DownloadCompleteHandler: the current package-download
 * progress and the ids still awaiting completion.
 */
internal var prog: ProgressHandler? = null
internal val downloadIds = mutableSetOf<Long>()
