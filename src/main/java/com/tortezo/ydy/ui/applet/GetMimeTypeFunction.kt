package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSUtils

class GetMimeTypeFunction(private val receiver: JSUtils) {
    operator suspend fun invoke(p0: String?): com.tortezo.ydy.ui.applet.JSResult {
        return receiver.getMimeType(p0!!)
    }
}
