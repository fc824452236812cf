/*
 * Handles DownloadManager completion broadcasts for downloads started by Downloader. Only ids
 * present in the shared downloadIds set are handled, and a missing extra reads as -1. On
 * completion the id is removed, and the shared progress and its timer are closed and cleared. If
 * the file's mime type is an Android package, it is opened with an ACTION_VIEW intent that grants
 * read access to the download Uri.
 */
package com.tortezo.ydy.ui.applet

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.tortezo.ydy.app

class DownloadCompleteHandler : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
        if (id in downloadIds) {
            if (intent?.action == DownloadManager.ACTION_DOWNLOAD_COMPLETE) {
                id?.let {
                    downloadIds.remove(id)
                    prog?.let { p ->
                        p.progress.close()
                        p.timer.cancel()
                    }
                    prog = null

                    val downloadManager =
                        app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                    val uri = downloadManager.getUriForDownloadedFile(id)
                    val mimetype = downloadManager.getMimeTypeForDownloadedFile(id)
                    if (mimetype == "application/vnd.android.package-archive") {
                        val i = Intent(Intent.ACTION_VIEW)
                        i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        i.setDataAndType(uri, mimetype)
                        // NEW_TASK is required because the activity is started from the
                        // application context rather than from an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        app.startActivity(i)
                    }
                }
            }
        }
    }
}
