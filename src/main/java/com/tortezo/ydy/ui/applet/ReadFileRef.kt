/*
 * Turns JSIO.readFile into a suspending function object, handing over the payload and returning
 * its result.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSIO

private class ReadFileRef(private val receiver: JSIO) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.readFile(payload)
}
