/*
 * Bound service that hands the Android sync framework the binder of one shared SyncAdapter. Its
 * companion enables automatic sync for an account and requests syncs, either through the framework
 * or by running the SYNC event directly. initSyncSetting must run before a non-forced requestSync,
 * because it sets the account used there.
 */
package com.tortezo.ydy.task

import android.accounts.Account
import android.app.Service
import android.content.ContentResolver
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import com.tortezo.ydy.app
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog

private const val SYNC_INTERVAL = 15L * 60

class SyncService: Service() {
    override fun onCreate() {
        debugLog("on create sync service...")

        // The lock ensures only one adapter is created, even if several service instances start.
        synchronized(syncAdapterLock) {
            if (syncAdapter==null) syncAdapter = SyncAdapter(applicationContext, true)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        debugLog("on bind sync service ...")
        // onCreate has already run by the time onBind is called, so the adapter is set here.
        return syncAdapter!!.syncAdapterBinder
    }

    companion object {
        private lateinit var mAccount: Account
        private var syncAdapter: SyncAdapter? = null
        private val syncAdapterLock = Any()
        private val authority = app.packageName + ".provider"

        /**
         * Sets the lateinit account. A non-forced requestSync before this throws
         * UninitializedPropertyAccessException, which the catch below only logs.
         */
        fun initSyncSetting(account: Account) {
            mAccount = account

            ContentResolver.setSyncAutomatically(mAccount, authority, true)
        }

        fun requestSync(enforce: Boolean = false) {
            // With no network the request is dropped silently, even when enforce is true.
            if (!NetworkUtils.isNetworkConnected()) return

            try {
                // A forced sync runs on the calling thread and skips both the sync framework and
                // the adapter's 30-second throttle.
                if (enforce) {
                    debugLog("requestSync(enforce): start sync data task ...")
                    JSTask.runOnEvent(JSTask.Event.SYNC, null)
                    debugLog("requestSync(enforce): sync data task finished!")
                } else {
                    val settingsBundle = Bundle().apply {
                        // Marked manual but not expedited, so the adapter still drops it if it
                        // arrives within 30 seconds of the last sync.
                        putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true)
                    }
                    ContentResolver.requestSync(mAccount, authority, settingsBundle)
                }
            } catch (e: Throwable) {
                errorLog("requestSync() failed!", e)
            }
        }
    }
}
