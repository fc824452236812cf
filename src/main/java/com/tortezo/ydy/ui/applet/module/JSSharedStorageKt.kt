@file:JvmName("JSSharedStorageKt")

package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.Serializer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

private val sharedFile get() = IO.appDocPath.resolve("sharedFile.json")

/** Held from load to save by a change, so one applet's change is not lost to another's. */
internal val sharedFileLock = Mutex()

/**
 * Any read failure, including a missing file, yields an empty map, so the next set replaces the
 * whole file.
 */
internal suspend fun load(): MutableMap<String, Any> {
    return try {
        withContext(Dispatchers.IO) {
            Serializer.fromJsonFile(
                sharedFile, Serializer.makeMapType(String::class.java, Any::class.java)
            )
        }
    } catch (th: Throwable) {
        mutableMapOf()
    }
}

internal suspend fun save(data: Map<String, Any>) {
    try {
        withContext(Dispatchers.IO) {
            // Write errors are swallowed, so callers still report success.
            Serializer.writeJsonFile(data, sharedFile)
        }
    } catch (e: Throwable) {
    }
}
