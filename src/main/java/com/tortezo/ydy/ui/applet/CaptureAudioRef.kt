/*
 * Wraps JSUtils.captureAudio as a suspending String-to-JSResult function object, forwarding the
 * payload unchanged.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSUtils

private class CaptureAudioRef(private val receiver: JSUtils) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.captureAudio(payload)
}
