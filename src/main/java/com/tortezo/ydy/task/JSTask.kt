/*
 * Runs applet JavaScript tasks, each in its own fresh V8 runtime, started either by an event or by
 * a task id. The entry points load app info for one app, or for every entry under the applet
 * source root. They then pick the matching tasks and call runScript one task after another.
 * runScript reads the task's entry file and builds a V8Env holding the runtime, a closeable set,
 * the app and the run request. It installs the console and task-root objects from that env, then
 * executes the script. The async variants launch the sync ones on app with Dispatchers.IO and
 * return at once.
 */
package com.tortezo.ydy.task

import com.tortezo.ydy.app
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.AppTask
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.task.module.createConsole
import com.tortezo.ydy.task.module.createTaskRoot
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.debugLog
import com.eclipsesource.v8.V8
import com.google.gson.annotations.SerializedName
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class JSTask {
    data class Task(
        val task: String,
        val data: Any,
        val callback: String?
    )

    enum class Event(val value: String) {
        /**
         * Gson reads and writes these hyphenated names, and toString returns the same value, so
         * logs print "sync" rather than "SYNC".
         */
        @SerializedName("app-start")
        APP_START("app-start"),

        @SerializedName("sync")
        SYNC("sync"),

        @SerializedName("network-on")
        NETWORK_ON("network-on"),

        @SerializedName("network-off")
        NETWORK_OFF("network-off"),

        @SerializedName("user-login")
        USER_LOGIN("user-login"),

        @SerializedName("user-logout")
        USER_LOGOUT("user-logout");

        override fun toString(): String {
            return this.value
        }
    }

    /**
     * Event runs set event and leave data and callback null; runTask runs set data and callback
     * and leave event null.
     */
    data class RunTask(
        val name: String,
        val task: AppTask,
        val event: Event?,
        val data: Any?,
        val callback: String?
    )

    /**
     * Handed to createConsole and createTaskRoot so the objects they install can reach the
     * runtime, the app and the run request.
     */
    data class V8Env(
        val v8: V8,
        val closeableSet: JSTaskUtils.CloseableSet,
        val appInfo: AppInfo,
        val runTask: RunTask
    )

    companion object {

        private const val GLOBAL_NAMESPACE = "global"

        /**
         * With an appId, a failed load gives an empty list, so nothing runs. Without one, each
         * name under the source root is tried, and names that fail to load are dropped.
         */
        private fun loadApps(appId: String?): List<AppInfo> {
            if (appId != null) {
                return try {
                    listOf(Applet.loadAppInfo(appId))
                } catch (_: Throwable) {
                    listOf()
                }
            }
            val appSourceRoot = Applet.getAppSourceDir("")
            // File.list returns null when the root is missing or unreadable; that case is treated
            // as no apps.
            val appIds = File(appSourceRoot).list() ?: arrayOf()
            return appIds.mapNotNull {
                try {
                    Applet.loadAppInfo(it)
                } catch (_: Throwable) {
                    null
                }
            }

        }

        private fun loadScript(appId: String, path: String): String {
            val file = File(Applet.getAppSourceDir(appId)).resolve(path)
            // The entry path is resolved against the app's source dir and must be an existing,
            // readable regular file before it is read.
            if (!file.isFile) throw AppError.unexpected("script file not exist")
            if (!Files.isReadable(file.toPath()))
                throw AppError.unexpected("invalid script file: not a readable file")
            return String(Files.readAllBytes(file.toPath()))
        }

        private fun runScript(
            appInfo: AppInfo,
            runTask: RunTask
        ) {
            val script = loadScript(appInfo.id, runTask.task.entry)
            // The nested use blocks close in reverse order: the closeable set first, then the
            // memory manager, and the runtime last.
            V8.createV8Runtime(GLOBAL_NAMESPACE).use { runtime ->
                JSTaskUtils.V8MemoryManager(runtime).use {
                    JSTaskUtils.CloseableSet().use { closeableSet ->
                        val env = V8Env(runtime, closeableSet, appInfo, runTask)
                        createConsole(env)
                        createTaskRoot(env)
                        runtime.executeVoidScript(script, runTask.task.entry, 0)
                    }
                }
            }
        }

        fun runOnEventSync(event: Event, appId: String?) {
            val apps = loadApps(appId)
            for (appInfo in apps) {
                appInfo.tasks?.filter {
                    // A task with a null event list never matches.
                    val eventMatch = it.value.event?.contains(event) == true
                    // Tasks flagged needLogin run only while a login session exists.
                    val loginOk = !it.value.needLogin || app.config.loginSession != null
                    eventMatch && loginOk
                }?.forEach {
                    // Each task's failure is caught and logged, so the remaining tasks and apps
                    // still run.
                    try {
                        debugLog("script start: ${appInfo.id}::${it.key} by event: $event")
                        JSTask.runScript(appInfo, RunTask(
                            name = it.key,
                            task = it.value,
                            event = event,
                            data = null,
                            callback = null)
                        )
                        debugLog("script stopped: ${appInfo.id}::${it.key} by event: $event")
                    } catch (error: Throwable) {
                        error.printStackTrace(System.err)
                        val message = error.localizedMessage ?: error.message ?: error.toString()
                        debugLog("runOnEvent script error: ${message}: ${appInfo.id}::${it.key} by event: $event")
                    }
                }
            }
        }

        fun runOnEvent(event: Event, appId: String?) {
            app.launch(Dispatchers.IO) {
                runOnEventSync(event, appId)
            }
        }

        fun runTaskSync(taskId: String, appId: String?, callback: String?, data: Any? = null) {
            val apps = loadApps(appId)
            for (appInfo in apps) {
                // When appId is null, every loaded app that defines this taskId runs its own copy,
                // in list order.
                appInfo.tasks?.get(taskId)?.let {
                    try {
                        debugLog("script start: ${appInfo.id}::$taskId by runTask: $taskId")
                        JSTask.runScript(appInfo, RunTask(
                            name = taskId,
                            task = it,
                            event = null,
                            data = data,
                            callback = callback)
                        )
                        debugLog("script stopped: ${appInfo.id}::$taskId by runTask: $taskId")
                    } catch (error: Throwable) {
                        error.printStackTrace(System.err)
                        val message = error.localizedMessage ?: error.message ?: error.toString()
                        debugLog("runTask script error: ${message}: ${appInfo.id}::$taskId by runTask")
                    }
                }
            }
        }

        fun runTask(taskId: String, appId: String?, callback: String?, data: Any? = null) {
            app.launch(Dispatchers.IO) {
                runTaskSync(taskId, appId, callback, data)
            }
        }
    }
}
