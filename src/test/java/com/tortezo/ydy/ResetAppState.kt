package com.tortezo.ydy

import androidx.core.content.FileProvider
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.IO
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Robolectric keeps the app's classes loaded from one test to the next, but creates a new
 * application each time: before it does, the singletons that cache the application or its
 * folders go back to their first, unset state, as in a new process.
 */
class ResetAppState : TestEnvironmentLifecyclePlugin {
    companion object {
        private val initializers = mutableMapOf<Any, Any?>()
    }

    override fun onSetupApplicationState() {
        YDYApplication::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
        resetLazies(Class.forName("com.tortezo.ydy.YDYApplicationKt"), null)
        resetLazies(IO::class.java, IO)
        Applet.clearAppInfoCache()
        Applet.clearDownloadInfo()
        AppError.crashReportUploaded = false
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    private fun resetLazies(clazz: Class<*>, owner: Any?) {
        clazz.declaredFields.filter { Lazy::class.java.isAssignableFrom(it.type) }.forEach { field ->
            val lazy = field.apply { isAccessible = true }.get(owner)
            val value = lazy.javaClass.getDeclaredField("_value").apply { isAccessible = true }
            val initializer = lazy.javaClass.getDeclaredField("initializer").apply { isAccessible = true }
            val saved = initializers.getOrPut(lazy) { initializer.get(lazy) }
            initializer.set(lazy, saved)
            value.set(lazy, Class.forName("kotlin.UNINITIALIZED_VALUE").getField("INSTANCE").get(null))
        }
    }
}
