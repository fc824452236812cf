/*
 * Subclasses the AndroidX FileProvider and adds a helper that builds content URIs with an
 * authority taken from the app's process name.
 */
package com.tortezo.ydy.provider

import android.content.Context
import android.net.Uri
import com.tortezo.ydy.app
import java.io.File

class FileProvider : androidx.core.content.FileProvider() {

    companion object {
        fun getUriForFile(context: Context, file: File): Uri {
            // The authority must match the one declared for this provider, or the library call
            // cannot resolve it.
            val authority = "${app.applicationInfo.processName}.fileProvider"
            return getUriForFile(context, authority, file)
        }
    }
}
