@file:JvmName("SyncAdapterKt")

package com.tortezo.ydy.task

private const val SYNC_INTERVAL = 30_000

/**
 * Epoch milliseconds. A value of 0 means no sync has run yet, so the first request always passes
 * the throttle.
 */
internal var lastSyncTime = 0L
