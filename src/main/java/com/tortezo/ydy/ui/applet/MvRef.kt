/*
 * Wraps JSIO.mv as a suspend (String) -> JSResult callable that forwards payload and result.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSIO

private class MvRef(private val receiver: JSIO) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.mv(payload)
}
