/*
 * Exposes JSApp.upgrade as a suspending function value; invoke returns that call's JSResult
 * unchanged.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSApp

private class UpgradeRef(private val receiver: JSApp) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.upgrade(payload)
}
