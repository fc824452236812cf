/*
 * Adapts a JSSharedStorage receiver into a suspending String-to-JSResult function, passing the
 * payload straight through.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSSharedStorage

// body 指向 JSSharedStorage.get。
private class GetRef(private val receiver: JSSharedStorage) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.get(payload)
}
