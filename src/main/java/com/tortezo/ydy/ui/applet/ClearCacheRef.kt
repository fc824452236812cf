/*
 * Adapts JSHttp.clearCache to the suspend (String) -> JSResult shape, returning its result
 * directly.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSHttp

private class ClearCacheRef(private val receiver: JSHttp) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.clearCache(payload)
}
