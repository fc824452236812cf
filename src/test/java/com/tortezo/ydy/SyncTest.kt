/*
 * Tests that each event source runs the tasker applet's tasks registered for it: a new start, the
 * system's sync of the app's account, the periodic "sync" work, network loss and return, and login
 * and logout. Every test first waits for the tasks of the app's own start to end, then installs
 * the tasker, so only the event under test runs its tasks. Runs are seen through marks(), the
 * queries of the requests mark.js sends to the backend. The crash test instead follows a report
 * from the default uncaught-exception handler into the logs directory and, on the next start, up
 * to the backend.
 */
package com.tortezo.ydy

import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.Intent
import android.content.SyncResult
import android.net.ConnectivityManager
import android.os.Process
import androidx.core.os.bundleOf
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.gson.JsonParser
import com.tortezo.ydy.task.SyncService
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.EventBus
import com.tortezo.ydy.utils.EventHandler
import com.tortezo.ydy.utils.EventType
import com.tortezo.ydy.utils.LoginSession
import java.net.URI
import java.nio.file.Files
import java.security.Permission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

/** The events that run tasks: app start, the system's sync, the periodic work, the network, the session. */
class SyncTest : TaskAppTest() {
    /** The next start of the app over the files this one left (a new process has not uploaded yet). */
    private fun restart() {
        // Cleared so the next onCreate uploads reports again, as a new process would.
        AppError.crashReportUploaded = false
        yd.onCreate()
    }

    @Test
    fun nextStartRunsAppStartAndSyncTasksButNoNeedLoginTaskWithoutSession() {
        waitUntil { tasksIdle() }
        installTasker()
        restart()
        // Both app-start and sync tasks ran, and everything finished before checking.
        waitUntil { marks().containsAll(listOf("task=mark&event=app-start", "task=mark&event=sync")) && tasksIdle() }
        // With no session, no needLogin task ("private") ran.
        assertFalse(marks().any { it.startsWith("task=private") })
    }

    @Suppress("DEPRECATION")
    @Test
    fun crashWritesReportThatNextStartUploads() {
        waitUntil { tasksIdle() }
        // Turns System.exit into an exception whose message holds the status; every other
        // permission check passes.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        // The session's key must not reach the report.
        app.config.loginSession = LoginSession("demo", "Demo", "q3OfdUq9mZCyE3pQwWMJxA==", emptyMap(), null, null, null)
        val exit = try {
            // Calls the app's handler directly, as if the thread had crashed; reaching `null`
            // means it did not exit.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
            null
        } catch (e: SecurityException) {
            e.message
        } finally {
            // Removed in every case, so later code can exit normally.
            System.setSecurityManager(null)
        }
        assertEquals("exit 1", exit)
        val report = context.filesDir.resolve("logs").listFiles()!!.single()
        assertTrue("IllegalStateException: boom" in report.readText())
        val text = report.readText()
        // Shows the report text if the key is found in it.
        assertFalse(text, "q3OfdUq9mZCyE3pQwWMJxA==" in text)
        app.config.loginSession = null
        restart()
        val uploaded = data.resolve("crash-reports")
        // The upload happened once the backend's directory exists and the local report is gone.
        waitUntil { Files.isDirectory(uploaded) && !report.exists() }
        assertEquals(text, Files.list(uploaded).use { it.toList() }.single().toFile().readText())
    }

    @Test
    fun systemSyncOfTheSyncAccountRunsSyncTasksAtMostEvery30sUnlessExpedited() {
        waitUntil { tasksIdle() }
        installTasker()
        // The account type is the package name and the authority is "<package>.provider";
        // automatic sync must be on.
        val account = AccountManager.get(context).getAccountsByType(context.packageName).single()
        val authority = "${context.packageName}.provider"
        assertTrue(ContentResolver.getSyncAutomatically(account, authority))
        // The binder SyncService returns for the sync adapter action, driven below as the system
        // would.
        val binder = Robolectric.buildService(SyncService::class.java).create().get().onBind(Intent("android.content.SyncAdapter"))
        val finished = mutableListOf<Thread>()
        val syncContext = object : ISyncContext.Stub() {
            override fun sendHeartbeat() {}
            override fun onFinished(result: SyncResult) {
                // Called on other threads, hence the lock; the threads are kept to wait for their
                // end.
                synchronized(finished) { finished += Thread.currentThread() }
            }
        }
        // The binder calls below come with the system's uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID)
        fun sync(expedited: Boolean): List<String> {
            // A sync has finished when a new onFinished came, every thread that called it has
            // ended, and no task runs; it returns all sync marks so far.
            val n = finished.size
            ISyncAdapter.Stub.asInterface(binder).startSync(syncContext, authority, account, bundleOf(ContentResolver.SYNC_EXTRAS_EXPEDITED to expedited))
            waitUntil { synchronized(finished) { finished.size > n && finished.none { it.isAlive } } && tasksIdle() }
            return marks().filter { it == "task=mark&event=sync" }
        }
        // First plain sync runs the tasks (1 mark); a second one right after does not (still 1);
        // an expedited one runs anyway (2).
        assertEquals(1, sync(false).size)
        assertEquals(1, sync(false).size)
        assertEquals(2, sync(true).size)
    }

    @Test
    fun periodicSyncWorkRunsSyncTasks() {
        waitUntil { tasksIdle() }
        installTasker()
        // Runs the enqueued unique "sync" work at once instead of waiting for its period.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("sync").get().single { it.state == WorkInfo.State.ENQUEUED }
        WorkManagerImpl.getInstance(context).startWork(work.id.toString())
        waitUntil { "task=mark&event=sync" in marks() }
    }

    @Test
    fun networkLostAndAvailableRunNetworkTasks() {
        waitUntil { tasksIdle() }
        installTasker()
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val network = cm.activeNetwork!!
        // an observer that leaves when it gets the event
        var once: EventHandler? = null
        // Removes itself from the bus while handling its first event.
        once = object : EventHandler {
            override fun onEvent(eventType: EventType, eventName: String, data: Any?) = EventBus.removeObserver(this).also { once = null }
        }
        EventBus.addObserver("once", once!!)
        // Every registered callback hears the loss.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // Both the self-removing observer and the network-off task must have seen the event.
        waitUntil { once == null && "task=mark&event=network-off" in marks() }
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        waitUntil { "task=mark&event=network-on" in marks() }
    }

    @Test
    fun loginAndLogoutRunUserTasks() {
        val activity = openTasker()
        // The tasker is also installed where the app keeps the applets of "demo", for after the
        // login.
        installTasker("demo")
        val session = mapOf("account" to "demo", "name" to "Demo User", "encKey" to "q3OfdUq9mZCyE3pQwWMJxA==", "extras" to mapOf<String, Any>())
        val loggedOut = shownApplet(activity)!!
        bridge(loggedOut, "app.login", mapOf("session" to session))
        // The needLogin task and the plain one both ran on login.
        waitUntil { marks().containsAll(listOf("task=private&event=user-login", "task=mark&event=user-login")) }
        // After login a different applet is shown and loaded; the logout goes through that one.
        waitUntil { shownApplet(activity).let { it != null && it !== loggedOut && loadedUrl(it.webView) != null } }
        bridge(shownApplet(activity)!!, "app.logout", null)
        waitUntil { "task=mark&event=user-logout" in marks() }
        // The needLogin logout task ran before the session was cleared, so it saw who logged out.
        val logoutTask = backend.requests("/files/mark.json").single { URI(it.uri).query == "task=private&event=user-logout" }
        assertEquals("demo", JsonParser.parseString(String(logoutTask.body)).asJsonObject["account"]?.asString)
    }
}
