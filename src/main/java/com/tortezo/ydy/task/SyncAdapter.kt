/*
 * Runs the script SYNC event when the Android sync framework calls this adapter. Requests arriving
 * within 30 seconds of the last accepted sync are dropped unless they are expedited.
 */
package com.tortezo.ydy.task

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.Context
import android.content.SyncResult
import android.os.Bundle
import com.tortezo.ydy.utils.debugLog
import org.joda.time.DateTime

private const val SYNC_INTERVAL = 30_000

/**
 * Kept at file level, so the throttle applies across adapter instances. Starting at 0 means the
 * first call always passes.
 */
internal var lastSyncTime = 0L

class SyncAdapter @JvmOverloads constructor(context: Context,
    autoInitialize: Boolean,
    allowParallelSyncs: Boolean = false)
: AbstractThreadedSyncAdapter(context, autoInitialize, allowParallelSyncs) {

    override fun onPerformSync(account: Account?, extras: Bundle?,
        authority: String?,
        provider: ContentProviderClient?,
        syncResult: SyncResult?
    ) {
        debugLog("onPerformSync invoked ...")
        val currentTime = DateTime.now().millis
        // at most one non-expedited sync every 30 seconds
        if (currentTime - lastSyncTime < SYNC_INTERVAL) {
            // An expedited request bypasses the throttle. For example, a manual request 10_000 ms
            // after the last sync returns here, but an expedited one runs.
            if (extras?.getBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED)!=true) {
                debugLog("onPerformSync: sync operation are too frequently, ignore this time")
                return
            }
        }

        // Stored before the task runs, so a sync that throws still starts a new 30-second window.
        lastSyncTime = currentTime

        debugLog("onPerformSync: start sync data task ...")
        JSTask.runOnEvent(JSTask.Event.SYNC, null)
        debugLog("onPerformSync: sync data task finished!")
    }

}
