package com.tortezo.ydy.utils

import android.content.Context
import java.util.UUID

data class DeviceInfo(
    val udid: String,
    val osType: String,
    val osVersion: String,
    val appId: String,
    val appVersion: String,
    var browserVersion: String,
    val vendor: String,
    val model: String,
) {

    companion object {
        // Returns the stored device id, generating and persisting a random one on first use
        fun getId(context: Context): String {
            val udidKey = "DEVICE_UDID"
            var udid = getStoredValue(context, udidKey, "")
            // Empty means no id is stored yet. The fresh UUID is written back so later calls
            // return the same one.
            if (udid.isEmpty()) {
                udid = UUID.randomUUID().toString()
                setStoredValue(context, udidKey, udid)
            }
            return udid
        }
    }
}
