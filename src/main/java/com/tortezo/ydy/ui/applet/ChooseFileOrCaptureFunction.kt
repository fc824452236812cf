/*
 * Callable wrapper forwarding the payload to JSUtils.chooseFileOrCapture; a null payload throws
 * NullPointerException.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSUtils

class ChooseFileOrCaptureFunction(private val receiver: JSUtils) {
    operator suspend fun invoke(payload: String?): JSResult {
        return receiver.chooseFileOrCapture(payload!!)
    }
}
