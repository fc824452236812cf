/*
 * Keeps one JSON key-value map on disk for applet modules. Each call parses a Query from its JSON
 * argument and loads the whole map; set and remove change it and write it all back under
 * sharedFileLock, while get and has read without locking.
 */
package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.Serializer
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * 轻应用之间交换数据
 */
class JSSharedStorage(
    appletFragment: WeakReference<AppletFragment>,
    appInfo: AppInfo
) : JSModuleBase(appletFragment, appInfo) {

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
        // A missing key gives a null value, and a missing or unreadable file reads as an empty
        // map.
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
                // Removing a key that is not present still rewrites the file.
                remove(query.key)
                save(this)
            }
        }
        return JSNullResult()
    }

}

/**
 * Resolved again on every access; the path holds no applet id, so all applets share this one file.
 */
private val sharedFile get() = IO.appDocPath.resolve("sharedFile.json")

/** Held from load to save by a change, so one applet's change is not lost to another's. */
internal val sharedFileLock = Mutex()

internal suspend fun load(): MutableMap<String, Any> {
    return try {
        withContext(Dispatchers.IO) {
            Serializer.fromJsonFile(
                sharedFile, Serializer.makeMapType(String::class.java, Any::class.java)
            )
        }
    } catch (th: Throwable) {
        // Any read or parse failure yields an empty map, so the next set overwrites an unreadable
        // file.
        mutableMapOf()
    }
}

internal suspend fun save(data: Map<String, Any>) {
    try {
        withContext(Dispatchers.IO) {
            // Write errors are swallowed, so set and remove still return JSNullResult.
            Serializer.writeJsonFile(data, sharedFile)
        }
    } catch (e: Throwable) {
    }
}
