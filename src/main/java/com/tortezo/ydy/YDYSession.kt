/*
 * Manages the signed-in account. It can fetch the nav-setting, save the active session and its
 * cookies into a per-account list, restore or start a session, log out, and check or change a PIN.
 * Sessions, the saved list, cookies and nav-settings all live in config, which these functions
 * read and reassign. login and restoreLogin end the same way: reset the Applet caches, log into
 * im, reopen the main screen, fire USER_LOGIN, then close the lock screen on the main thread. PINs
 * are kept and compared as Base64 SHA-256 hashes of their bytes.
 */
package com.tortezo.ydy

import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.NavSetting
import com.tortezo.ydy.api.module.getNavSetting
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.main
import com.tortezo.ydy.utils.Encryptor
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.LoginSession
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.debugLog
import java.net.HttpCookie
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.gotev.cookiestore.toSetCookieString
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * get the nav-setting from the server, or null when offline or on failure
 */
suspend fun getNavSetting(): NavSetting? {
    return withContext(Dispatchers.IO) {
        if (NetworkUtils.isNetworkConnected()) {
            // The check time is stamped before the request, so it is updated even when the call
            // below fails.
            app.lastCheckNavSettingTime = DateTime()
            try {
                return@withContext Api.common.getNavSetting(app.config.appId)
            } catch (e: Throwable) {
                // Any Throwable is logged and swallowed, so callers see only null.
                debugLog("getNavSetting() failed: ${e.message}")
            }
        }
        return@withContext null
    }
}

/**
 * save the current login session together with its nav-setting and cookies
 */
suspend fun YDYApplication.saveLogin() {
    withContext(Dispatchers.IO) {
        val session = config.loginSession
        if (session != null) {
            // save the current login session
            val newSession = LoginSession(
                session.account,
                session.name,
                session.encKey,
                session.extras,
                session.loginTime,
                session.pin,
                config.navSetting
            )
            // Filtering out the account before appending keeps one saved entry per account and
            // moves the current one to the end.
            config.loginList = config.loginList.filter { it.account != session.account } + newSession
            // Cookies are read from the HTTP client on the main thread, then stored as Set-Cookie
            // strings under the account.
            val cookies = withContext(Dispatchers.Main) {
                Http.getAllCookies(URI.create(config.baseURL)).map { it.toSetCookieString() }
            }
            config.loginCookies = HashMap(config.loginCookies).also {
                it[newSession.account] = cookies
            }
        } else {
            // With nobody logged in, the current nav-setting becomes the default one.
            val newNavSetting = config.navSetting
            if (newNavSetting != null) {
                config.defaultNavSetting = newNavSetting
            }
        }
    }
}

suspend fun YDYApplication.restoreLogin(session: LoginSession, pin: String?) {
    // NonCancellable: openMain replaces the page that called, which cancels its scope.
    withContext(NonCancellable + Dispatchers.IO) {
        val savedSession = config.loginList.firstOrNull { it.account == session.account }
        // A null pin gives a null hash.
        val hashPin = pin?.let { Encryptor.sha256Base64(it.toByteArray()) }
        when {
            savedSession == null -> {
                throw Error("restore login failed: no session saved for account '${session.account}'")
            }
            // A saved entry without a PIN accepts any pin. One with a PIN needs a pin whose hash
            // matches, so a null or wrong pin throws.
            savedSession.pin != null && savedSession.pin != hashPin -> {
                throw Error("restore login failed: PIN code is invalid!")
            }
        }
        // Clearing first ensures that only the restored account's saved cookies remain.
        Http.clearCookies()
        val loginSession = LoginSession(
            session.account, session.name, session.encKey, session.extras,
            session.loginTime ?: isoTimeString(), savedSession.pin, null
        )
        config.loginCookies[loginSession.account]?.let {
            // One stored Set-Cookie string may parse to several cookies, hence flatMap.
            Http.setCookies(URI.create(config.baseURL), it.flatMap { v -> HttpCookie.parse(v) })
        }
        config.loginSession = loginSession
        config.navSetting = savedSession.navSetting
        Applet.clearDownloadInfo()
        Applet.clearAppInfoCache()
        Applet.unzipBuiltinApplets()
        im?.imLogin(true)
        (main.get() as? YDYMainActivity)?.openMain()
        JSTask.runOnEvent(JSTask.Event.USER_LOGIN, null)
        // Activities are finished, and the lock screen's set of them read, on the main thread.
        withContext(Dispatchers.Main) { lockScreen.closeToMain() }
    }
}

suspend fun YDYApplication.login(session: LoginSession, pin: String?) {
    withContext(NonCancellable + Dispatchers.IO) {
        val hashPin = pin?.let { Encryptor.sha256Base64(it.toByteArray()) }
        // The account is trimmed and lowercased, so " Bob " and "bob" share one saved entry.
        val newSession = LoginSession(
            session.account.trim().lowercase(), session.name, session.encKey, session.extras,
            isoTimeString(), hashPin, null
        )
        // Any saved entry for this account is dropped, so its old PIN, nav-setting and restore
        // path no longer apply until saveLogin runs again.
        config.loginList = config.loginList.filter { it.account != newSession.account }
        config.loginSession = newSession
        Applet.clearDownloadInfo()
        Applet.clearAppInfoCache()
        Applet.unzipBuiltinApplets()
        im?.imLogin(true)
        (main.get() as? YDYMainActivity)?.openMain()
        JSTask.runOnEvent(JSTask.Event.USER_LOGIN, null)
        // Activities are finished, and the lock screen's set of them read, on the main thread.
        withContext(Dispatchers.Main) { lockScreen.closeToMain() }
    }
}

fun YDYApplication.doLogout() {
    // logout is started without waiting; the caller returns at once.
    launch {
        logout()
    }
}

suspend fun YDYApplication.logout() {
    withContext(Dispatchers.Main) {
        // Nothing happens when config has no last login account.
        val accountSaved = config.lastLoginAccount ?: return@withContext
        // USER_LOGOUT handlers run to completion before the session is cleared, so they can still
        // read it.
        withContext(Dispatchers.IO) { JSTask.runOnEventSync(JSTask.Event.USER_LOGOUT, null) }
        config.loginList = config.loginList.filter { it.account != accountSaved }
        config.loginSession = null
        config.navSetting = null
        // A copy without the account is assigned instead of editing the stored map.
        config.loginCookies = HashMap(config.loginCookies).also {
            it.remove(accountSaved)
        }
        im?.imLogout()
        Http.clearCookies()
        (main.get() as? YDYMainActivity)?.openMain()
        lockScreen.closeToMain()
    }
}

suspend fun YDYApplication.changePin(oldPin: String?, newPin: String?): Boolean {
    return withContext(Dispatchers.Main) {
        val session = config.loginSession ?: return@withContext false
        val savedPin = session.pin
        // With no PIN saved, any oldPin passes. A null newPin leaves the session without a PIN.
        // The rebuilt session also drops its nav-setting.
        if (savedPin != null && savedPin != oldPin?.let { Encryptor.sha256Base64(it.toByteArray()) })
            return@withContext false
        config.loginSession = LoginSession(
            session.account,
            session.name,
            session.encKey,
            session.extras,
            session.loginTime,
            newPin?.let { Encryptor.sha256Base64(it.toByteArray()) },
            null
        )
        return@withContext true
    }
}

suspend fun YDYApplication.verifyPin(pin: String?): Boolean {
    return withContext(Dispatchers.Main) {
        val session = config.loginSession ?: return@withContext false
        val savedPin = session.pin
        // Returns false with no session and true when no PIN is saved.
        if (savedPin != null && savedPin != pin?.let { Encryptor.sha256Base64(it.toByteArray()) })
            return@withContext false
        return@withContext true
    }
}

private fun isoTimeString(): String {
    // Local time in ISO 8601 with offset and no milliseconds.
    return DateTime.now().toString(ISODateTimeFormat.dateTimeNoMillis())
}
