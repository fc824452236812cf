/*
 * Exposes app-level services to applet JavaScript. Each suspend method takes a JSON string (some
 * ignore it), checks the calling applet's privilege from appInfo, and then works through one of
 * several paths: app config, the app's extension functions, JSTask, EventBus or the hosting
 * fragment. Results come back as JSResult, JSErrorResult or JSNullResult. Session, PIN, secret,
 * upgrade and language-setting calls need SUPER, while runTask and sync reject only RESTRICTED.
 * Most failures are caught and returned as error results, but parse exceptions in notify and
 * upgrade propagate to the caller.
 */
package com.tortezo.ydy.ui.applet.module

import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.model.Privilege
import com.tortezo.ydy.restoreLogin
import com.tortezo.ydy.saveLogin
import com.tortezo.ydy.login
import com.tortezo.ydy.logout
import com.tortezo.ydy.changePin
import com.tortezo.ydy.verifyPin
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.ui.applet.NotifyData
import com.tortezo.ydy.utils.EventBus
import com.tortezo.ydy.utils.EventType
import com.tortezo.ydy.utils.LoginSession
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The fragment is held through a WeakReference so this module does not keep it alive. Callers of
 * appletFragment.get() must handle a cleared reference, as upgrade does.
 */
class JSApp(
    appletFragment: WeakReference<AppletFragment>, appInfo: AppInfo
) : JSModuleBase(appletFragment, appInfo) {
    /**
     * Trimmed view of an AppInfo that listApps returns for each applet that loads. shortName and
     * description stay null when the applet leaves them out.
     */
    data class AppSummary(
        val id: String,
        val name: String,
        val version: String,
        val shortName: String?,
        val description: String?
    )

    @Suppress("UNUSED_PARAMETER")
    suspend fun getSysInfo(data: String): JSResult {
        val isDark = UI.isNightModeActive(app)
        /**
         * Takes only the language code of the first configured locale, for example "en" without a
         * region. The "zh-CN" fallback applies only when that value is null.
         */
        val language = app.resources.configuration.locales[0].language ?: "zh-CN"
        /**
         * Bundles the theme, the caller's own AppInfo, device info, language, current network info
         * and the configured base URL into one result.
         */
        return JSResult(
            SysInfo(isDark, appInfo, app.config.deviceInfo, language, NetworkUtils.getNetworkInfo(), app.config.baseURL)
        )
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getAppSecret(data: String): JSResult {
        // SUPER applet is allowed to get a copy of APP secret data
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        // Returns the configured secret as is, with no filtering.
        return JSResult(app.config.appSecret)
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun listApps(data: String): JSResult {
        // SUPER applet is allowed to list all local applets
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            // The directory listing and each applet's info loading run on the IO dispatcher, so
            // file access stays off the caller's thread.
            val apps = withContext(Dispatchers.IO) {
                val list = ArrayList<AppSummary>()
                // File.list() returns null when the directory is missing or unreadable, which
                // yields an empty list. Each entry that loadAppInfo rejects is skipped and logged,
                // so one broken applet does not fail the whole listing.
                File(Applet.appSourceDir).list()?.forEach {
                    try {
                        val info = Applet.loadAppInfo(it)
                        list.add(AppSummary(info.id, info.name, info.version, info.shortName, info.description))
                    } catch (thr: Throwable) {
                        // is not a valid application
                        debugLog("$it is not a valid applet!")
                    }
                }
                list
            }
            JSResult(apps)
        } catch (thr: Throwable) {
            // Catches anything thrown outside the per-entry handler and reports it as text.
            JSErrorResult("${thr}")
        }
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getLoginInfo(data: String): JSResult {
        // With no active session the result is null. Otherwise a copy is built whose last two
        // constructor arguments are always null.
        val s = app.config.loginSession
        return if (s == null) {
            JSNullResult()
        }
        else {
            // Sensitive data (such as extras, encKey) can be obtained only for SUPER applets
            JSResult(LoginSession(
                s.account, s.name,
                if (appInfo.privilege == Privilege.SUPER) s.encKey else null,
                (if (appInfo.privilege == Privilege.SUPER) s.extras else emptyMap()), s.loginTime, null, null
            ))
        }
    }

    suspend fun runTask(data: String): JSResult {
        // SUPER and NORMAL applet is allowed to run tasks
        if (appInfo.privilege == Privilege.RESTRICTED) return JSErrorResult("permission denied")
        return try {
            // The payload names the task, a callback and its data. The task always runs under the
            // caller's applet id, not an id taken from the payload.
            val query = Serializer.fromJson(data, JSTask.Task::class.java)
            JSTask.runTask(query.task, appInfo.id, query.callback, query.data)
            JSNullResult()
        } catch (thr: Throwable) {
            // Reports the most specific text available, trying localizedMessage, then message,
            // then toString.
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    suspend fun notify(data: String): JSResult {
        val query = Serializer.fromJson(data, NotifyData::class.java)
        // No privilege check applies here. An appId in the payload overrides the caller's id, and
        // the caller's id is used only when the payload omits it.
        EventBus.postNotify(EventType.NOTIFY, query.event, query.appId ?: appInfo.id, query.data)
        return JSNullResult()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun saveLogin(data: String): JSResult {
        // only SUPER applet is allowed to modify login info
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            // Saves whatever login state the app currently holds, because the data argument is not
            // used.
            app.saveLogin()
            JSNullResult()
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    data class RestoreLoginQuery(
        val loginInfo: LoginSession, val pin: String
    )

    suspend fun restoreLogin(data: String): JSResult {
        // only SUPER applet is allowed to modify login info
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            val query = Serializer.fromJson(data, RestoreLoginQuery::class.java)
            // The checks run in a fixed order: empty account or name first, then an encKey that is
            // present but empty, then the account format. The first failure returns an error
            // before app.restoreLogin is reached.
            if (query.loginInfo.account.isEmpty() || query.loginInfo.name.isEmpty()) {
                return JSErrorResult("invalid parameters: account, name may not be empty")
            }
            if (query.loginInfo.encKey != null && query.loginInfo.encKey.isEmpty()) {
                return JSErrorResult("invalid parameters: encKey may not be empty if provided")
            }
            // The account must be one or more letters, digits, underscores, dots or hyphens. For
            // example "alice.b-1" passes and "a b" fails. The raw value is checked here, so " bob"
            // is rejected.
            if (!query.loginInfo.account.matches(Regex("[a-zA-Z0-9_.\\-]+", RegexOption.IGNORE_CASE))) {
                return JSErrorResult("invalid parameters: invalid account format")
            }
            // Only reached after all validation passes. The PIN is forwarded unchecked.
            app.restoreLogin(query.loginInfo, query.pin)
            JSNullResult()
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    /**
     * Unlike RestoreLoginQuery, the pin here may be null.
     */
    data class LoginQuery(
        val session: LoginSession, val pin: String?
    )

    suspend fun login(data: String): JSResult {
        // only SUPER applet is allowed to modify login info
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            val query = Serializer.fromJson(data, LoginQuery::class.java)
            if (query.session.account.isEmpty() || query.session.name.isEmpty()) {
                return JSErrorResult("invalid parameters: account, name may not be empty")
            }
            if (query.session.encKey != null && query.session.encKey.isEmpty()) {
                return JSErrorResult("invalid parameters: encKey may not be empty if provided")
            }
            // Unlike restoreLogin, the account is trimmed before matching, so " bob " passes. The
            // untrimmed session is still what is passed to app.login.
            if (!query.session.account.trim().matches(Regex("[a-zA-Z0-9_.\\-]+", RegexOption.IGNORE_CASE))) {
                return JSErrorResult("invalid parameters: invalid account format")
            }
            app.login(query.session, query.pin)
            JSNullResult()
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun logout(data: String): JSResult {
        // only SUPER applet is allowed to modify login info
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        // Not wrapped in try, so any exception from app.logout propagates.
        app.logout()
        return JSNullResult()
    }

    data class ChangePinQuery(
        val oldPin: String?,
        val newPin: String?
    )

    suspend fun changePin(data: String): JSResult {
        // only SUPER applet is allowed to change the PIN
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            val query = Serializer.fromJson(data, ChangePinQuery::class.java)
            // Whatever app.changePin returns is passed back as the result. Either pin may be null.
            JSResult(app.changePin(query.oldPin, query.newPin))
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    data class VerifyPinQuery(
        val pin: String?
    )

    suspend fun verifyPin(data: String): JSResult {
        // only SUPER applet is allowed to verify the PIN
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            val query = Serializer.fromJson(data, VerifyPinQuery::class.java)
            // The JS side receives app.verifyPin's return value directly.
            JSResult(app.verifyPin(query.pin))
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getLoginList(data: String): JSResult {
        // only SUPER applet is allowed to get the login list
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        // Unlike getLoginInfo, the copies keep encKey and extras, and only the last two fields are
        // cleared.
        return JSResult(app.config.loginList.map { s ->
            LoginSession(s.account, s.name, s.encKey, s.extras, s.loginTime, null, null)
        })
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getUpgradeInfo(data: String): JSResult {
        // only SUPER applet is allowed to get the upgrade information of the APP
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        // Both "no update found" and a failed query produce a null result, so the JS side cannot
        // tell them apart.
        return withContext(Dispatchers.IO) {
            try {
                // Queries by the configured app id, the fixed platform string "android" and the
                // installed app version.
                val updateInfo = Api.update.query(app.config.appId, "android", app.config.deviceInfo.appVersion)
                if (updateInfo == null) {
                    debugLog("no new app version found ...")
                    JSNullResult()
                } else {
                    JSResult(updateInfo)
                }
            } catch (thr: Throwable) {
                debugLog("query new app version failed: ${thr.message ?: thr.toString()}")
                JSNullResult()
            }
        }
    }

    suspend fun upgrade(data: String): JSResult {
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        // The payload is a bare JSON boolean, for example "true" to upgrade silently.
        val silence = Serializer.fromJson(data, Boolean::class.java)
        val fragment = appletFragment.get()
        // If the fragment has already been collected, the call quietly does nothing.
        if (fragment == null) {
            return JSNullResult()
        }
        // Without a network connection the user gets a toast through the fragment's context, and
        // no upgrade starts.
        if (!NetworkUtils.isNetworkConnected()) {
            UI.toast(fragment.requireContext(), app.getString(R.string.ydy_network_not_available))
            return JSNullResult()
        }
        fragment.container.upgrade(silence = silence)
        return JSNullResult()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun sync(data: String): JSResult {
        // SUPER and NORMAL applet is allowed to trigger sync tasks
        if (appInfo.privilege == Privilege.RESTRICTED) return JSErrorResult("permission denied")
        // Fires the SYNC event for the calling applet's id only.
        JSTask.runOnEvent(JSTask.Event.SYNC, appInfo.id)
        return JSNullResult()
    }

    @Suppress("UNUSED_PARAMETER")
    suspend fun getAppLanguage(data: String): JSResult {
        // Readable by any applet, with no privilege check.
        return JSResult(app.config.appLanguage)
    }

    data class SetLanguage(
        val language: String?
    )

    suspend fun setAppLanguage(data: String): JSResult {
        if (appInfo.privilege != Privilege.SUPER) return JSErrorResult("permission denied")
        return try {
            val query = Serializer.fromJson(data, SetLanguage::class.java)
            // The language may be null and is passed through unchanged.
            app.setAppLanguage(query.language)
            JSNullResult()
        } catch (thr: Throwable) {
            thr.printStackTrace(System.err)
            JSErrorResult(thr.localizedMessage ?: thr.message ?: thr.toString())
        }
    }
}
