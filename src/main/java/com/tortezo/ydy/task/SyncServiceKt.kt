@file:JvmName("SyncServiceKt")

package com.tortezo.ydy.task

/**
 * Seconds: 15 × 60 = 900 s, which is 15 minutes.
 */
private const val SYNC_INTERVAL = 15L * 60
