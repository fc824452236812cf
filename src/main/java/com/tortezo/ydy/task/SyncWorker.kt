/*
 * Schedules a periodic WorkManager job and runs the script SYNC event on each execution.
 * createSyncTask registers the job under the unique name "sync", and WorkManager then calls doWork
 * whenever the constraints hold.
 */
package com.tortezo.ydy.task

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.tortezo.ydy.utils.debugLog
import java.time.Duration

class SyncWorker(appContext: Context, workerParams: WorkerParameters):
        Worker(appContext, workerParams) {
    override fun doWork(): Result {
        debugLog("sync worker started!")

        JSTask.runOnEventSync(JSTask.Event.SYNC, null)

        debugLog("sync worker stopped!")

        // Success is reported without checking the outcome of the event, so WorkManager never
        // retries a run.
        return Result.success()
    }

    companion object {
        fun createSyncTask(context: Context) {
            // All three conditions must hold together: a connected network, a battery that is not
            // low, and an idle device.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresBatteryNotLow(true)
                .setRequiresDeviceIdle(true)
                .build()

            // Fifteen minutes is WorkManager's minimum periodic interval, and the actual run time
            // can drift later because of the constraints.
            val syncWorkRequest = PeriodicWorkRequest
                .Builder(SyncWorker::class.java, Duration.ofMinutes(15))
                .setConstraints(constraints)
                .build()

            val workManager = WorkManager.getInstance(context)

            // get() blocks the calling thread until the query finishes. The result is only logged.
            val workInfos = workManager.getWorkInfosForUniqueWork("sync").get()
            workInfos.forEach {
                debugLog("existing worker info: ${it.id} : ${it.state}")
            }

            // REPLACE cancels any existing "sync" job and enqueues this one, so repeated calls
            // keep a single job but restart its schedule.
            workManager.enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.REPLACE, syncWorkRequest)
        }

    }
}
