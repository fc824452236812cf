package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.Serializer
import java.lang.ref.WeakReference
import kotlinx.coroutines.sync.withLock

/**
 * 轻应用之间交换数据
 */
class JSSharedStorage(
    appletFragment: WeakReference<AppletFragment>,
    appInfo: AppInfo
) : JSModuleBase(appletFragment, appInfo) {

    /**
     * Every applet reads and writes the same file, and keys are not scoped by appInfo, so applets
     * can overwrite each other's entries.
     */
    suspend fun set(data: String): JSResult {
        val query = Serializer.fromJson(data, Query::class.java)
        sharedFileLock.withLock {
            load().run {
                put(query.key, query.value)
                save(this)
            }
        }
        return JSNullResult()
    }

    suspend fun get(data: String): JSResult {
        val query = Serializer.fromJson(data, Query::class.java)
        // A missing key yields a result holding null, not an error.
        return JSResult(load()[query.key])
    }

    suspend fun has(data: String): JSResult {
        val query = Serializer.fromJson(data, Query::class.java)
        return JSResult(load().keys.contains(query.key))
    }

    suspend fun remove(data: String): JSResult {
        val query = Serializer.fromJson(data, Query::class.java)
        sharedFileLock.withLock {
            load().run {
                // The file is rewritten even when the key was absent.
                remove(query.key)
                save(this)
            }
        }
        return JSNullResult()
    }

}
