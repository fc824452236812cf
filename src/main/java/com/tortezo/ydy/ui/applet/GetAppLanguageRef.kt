/*
 * Adapts JSApp.getAppLanguage to a suspend (String) -> JSResult callable, passing the payload
 * through.
 */
package com.tortezo.ydy.ui.applet

import com.tortezo.ydy.ui.applet.module.JSApp

private class GetAppLanguageRef(private val receiver: JSApp) : suspend (String) -> JSResult {
    override suspend fun invoke(payload: String): JSResult = receiver.getAppLanguage(payload)
}
