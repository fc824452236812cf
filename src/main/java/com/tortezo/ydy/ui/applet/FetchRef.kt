/*
 * Turns JSHttp.fetch into a suspending String-to-JSResult function value, forwarding payload and
 * result.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSHttp

private class FetchRef(private val receiver: JSHttp) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.fetch(payload)
}
