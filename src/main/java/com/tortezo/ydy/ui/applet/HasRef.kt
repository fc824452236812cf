/*
 * Makes one JSSharedStorage receiver callable as a suspend (String) -> JSResult, with no added
 * checks.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSSharedStorage

// body 指向 JSSharedStorage.has。
private class HasRef(private val receiver: JSSharedStorage) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.has(payload)
}
