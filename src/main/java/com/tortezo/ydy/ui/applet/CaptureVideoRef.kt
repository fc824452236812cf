/*
 * Exposes JSUtils.captureVideo as a suspending function value; invoke hands the payload straight
 * over.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSUtils

private class CaptureVideoRef(private val receiver: JSUtils) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.captureVideo(payload)
}
