/*
 * Callable wrapper forwarding the payload to JSUtils.chooseFile; a null payload throws
 * NullPointerException.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSUtils

class ChooseFileFunction(private val receiver: JSUtils) {
    operator suspend fun invoke(payload: String?): JSResult {
        return receiver.chooseFile(payload!!)
    }
}
