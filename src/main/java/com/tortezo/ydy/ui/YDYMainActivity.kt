/*
 * The app's main activity. It shows a splash fragment in a container, then builds the main UI from
 * the navigation settings: a single applet fragment, or a MainFragment with one entry per
 * available app. After the splash, the lock screen is shown, and a launch link is handled only
 * once it is passed. On each return from the background, the navigation settings are checked again
 * at most every five minutes, and the UI is rebuilt through openMain when the version changes. The
 * global main holds a weak reference to the current instance.
 */
package com.tortezo.ydy.ui

import androidx.fragment.app.Fragment
import com.tortezo.ydy.app
import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import java.lang.ref.WeakReference
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentContainerView
import com.tortezo.ydy.R
import com.tortezo.ydy.getNavSetting
import com.tortezo.ydy.handleTortezoUrl
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.getNavSetting
import com.tortezo.ydy.ui.main.MainFragment
import com.tortezo.ydy.ui.splash.SplashFragment
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.joda.time.DateTime
import org.joda.time.Seconds
import kotlin.system.exitProcess

/**
 * Must equal containerId, since push adds fragments to containerId and the container view gets
 * this id.
 */
private const val idContainer = 1

/**
 * A weak reference, so the global does not keep a destroyed activity alive; it holds null until
 * onCreate runs.
 */
var main = WeakReference<YDYMainActivity>(null)

/**
 * The types "chat" and "contact" take their fragments from app.im and ignore appInfo, falling back
 * to an empty Fragment when either is null. Every other type becomes an applet fragment that opens
 * at navItem.path.
 */
fun makeFragment(
    appInfo: AppInfo,
    navItem: NavItem,
    isEmbedded: Boolean = false,
): Fragment {
    return when (navItem.type) {
        "chat" -> {
            return app.im?.getChatFragment() ?: Fragment()
        }

        "contact" -> {
            return app.im?.getContactsFragment() ?: Fragment()
        }

        else -> AppletFragment.create(appInfo, navItem.path, isEmbedded = isEmbedded, callback = null)
    }
}

class YDYMainActivity : YDYActivity() {
    /**
     * Set only when more than one app is shown; until then, setBadge, showTab and
     * updateNewMessageCount do nothing.
     */
    private var mainFragment: MainFragment? = null
    private lateinit var fragmentContainer: FragmentContainerView

    /**
     * Set in onStop and never reset, so after the first stop every onStart starts a nav check,
     * which has its own rate limit.
     */
    private var onceInBackground = false;

    override val containerId: Int get() {
        return idContainer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        debugLog("main activity created!")

        // The id must match containerId, which is 1.
        fragmentContainer = FragmentContainerView(applicationContext).apply { id = idContainer }

        // When the splash finishes, openMain builds the UI before the lock screen is set up and
        // shown.
        val splashFragment = SplashFragment();
        splashFragment.finishCallback = {
            debugLog("close splash ....")
            launch { 
                openMain()
                app.lockScreen.init()
                // The launch intent is handled only after the lock screen callback fires, so a
                // tortezo link opens after unlocking.
                app.lockScreen.show(this@YDYMainActivity) {
                    processIntent(this@YDYMainActivity.intent);
                }
            }
        }

        val trans = supportFragmentManager.beginTransaction();
        trans.add(fragmentContainer.id, splashFragment, null);
        trans.show(splashFragment);
        trans.commit();

        setContentView(fragmentContainer)
        main = WeakReference(this)
    }

    override fun onPause() {
        super.onPause()
        debugLog("invoke activity onPause()")
    }

    override fun onStop() {
        super.onStop()
        onceInBackground = true;
        debugLog("invoke activity onStop()")
    }

    override fun onResume() {
        super.onResume()
        debugLog("invoke activity onResume()")
    }

    override fun onStart() {
        super.onStart()

        debugLog("invoke onStart()")

        if (onceInBackground) {
            launch { checkNavSettingUpdate() }
        }
    }

    /**
     * With no enabled back callback, the task is sent to the background instead of the activity
     * finishing.
     */
    override fun onBackPressed() {
        if (!onBackPressedDispatcher.hasEnabledCallbacks()) {
            moveTaskToBack(false)
        } else {
            super.onBackPressed()
        }
    }

    suspend fun openMain() {
        withContext(Dispatchers.Main) {
            // A non-null result becomes the active nav setting, and also the logged-out default
            // while no session exists.
            val navSetting = getNavSetting()
            /***
             * 初始化导航栏顺序
             */
            if (navSetting != null) {
                app.config.navSetting = navSetting
                if (app.config.loginSession == null) {
                    // 更新未登录状态导航设置
                    app.config.defaultNavSetting = navSetting
                }
            }
            val activeNavSetting = app.config.navSetting ?: app.config.defaultNavSetting

            // Items whose logout equals the login state are dropped. Logged in drops items with
            // logout true; logged out drops items with logout false.
            val availableApps = activeNavSetting.apps.filterNot { it.logout == (app.config.loginSession != null) }

            val appInfoList = mutableListOf<AppInfo>()

            // Each item is prepared in order, with entryAppletId used when there is no appId. One
            // failure shows a toast, waits 3 s and ends the process.
            availableApps.forEach { navItem ->
                (navItem.appId ?: app.config.entryAppletId).let { appId ->
                    when (val appInfo = AppletFragment.prepare(this@YDYMainActivity, appId)) {
                        null -> {
                            errorLog("prepare applet failed: $appId")
                            UI.toast(app, app.getString(R.string.ydy_load_applet_failed) + "($appId)")
                            delay(3000)
                            exitProcess(0)
                        }
                        else -> appInfoList.add(appInfo)
                    }
                }
            }

            // With no apps left after filtering, the process also ends after a toast and a 3 s
            // wait.
            if (availableApps.isEmpty()) {
                errorLog("load applet failed: availableApps.isEmpty()")
                UI.toast(app, app.getString(R.string.ydy_load_applet_failed))
                delay(3000)
                exitProcess(0)
            }

            // A single app is shown directly without a MainFragment; its prepared info is looked
            // up by the same appId.
            if (availableApps.size == 1) {
                val appId = (availableApps[0].appId ?: app.config.entryAppletId)
                val appInfo = appInfoList.find { it.id == appId }
                if (appInfo == null) {
                    errorLog("prepare applet failed: $appId")
                    UI.toast(app, app.getString(R.string.ydy_load_applet_failed) + "($appId)")
                    delay(3000)
                    exitProcess(0)
                }

                val appletFragment = makeFragment(appInfo = appInfo, navItem = availableApps[0]);
                supportFragmentManager.beginTransaction().run {
                    // Earlier pushed fragments are removed and the list is reset to the new root,
                    // so pop never goes below it.
                    pushedFragments.forEach { remove(it) }
                    replace(fragmentContainer.id, appletFragment);
                    setPrimaryNavigationFragment(appletFragment)
                    commitNowAllowingStateLoss()
                }

                pushedFragments.clear()
                pushedFragments.add(appletFragment)
            } else {
                supportFragmentManager.beginTransaction().run {
                    mainFragment = MainFragment.create(
                        appInfoList = appInfoList,
                        navItems = availableApps,
                        showIdx = activeNavSetting.showIndex
                    )

                    pushedFragments.forEach { remove(it) }
                    replace(fragmentContainer.id, mainFragment!!);
                    setPrimaryNavigationFragment(mainFragment!!)
                    // The message count is refreshed only after the MainFragment has been
                    // committed.
                    runOnCommit { updateNewMessageCount() }
                    commitNowAllowingStateLoss()
                }

                pushedFragments.clear()
                pushedFragments.add(mainFragment!!)
            }

            window.setBackgroundDrawableResource(R.drawable.ydy_drawable_window_background);
        }
    }

    fun setBadge(idx: Int, number: Int) {
        mainFragment?.setBadge(idx, number)
    }

    fun showTab(index: Int) {
        mainFragment?.showTab(index)
    }

    fun updateNewMessageCount() {
        mainFragment?.updateNewMessageCount()
    }

    private suspend fun checkNavSettingUpdate() {
        // The check time is recorded before the request, so a failed request still counts toward
        // the five-minute limit. If the local version is missing it counts as -1, so any other
        // fetched version replaces it and rebuilds the UI on the main thread.
        suspend fun doCheck() = withContext(Dispatchers.IO) {
            app.lastCheckNavSettingTime = DateTime()

            try {
                val newNavSetting = Api.common.getNavSetting(app.config.appId) ?: return@withContext
                val oldVersion = app.config.navSetting?.version ?: -1
                if (newNavSetting.version != oldVersion) {
                    app.config.navSetting = newNavSetting
                    withContext(Dispatchers.Main) {
                        openMain()
                    }
                }
            } catch (t: Throwable) {
                errorLog("Update navSetting failed!", t)
            }
        }

        // With no network, nothing is checked and the time is not recorded. Otherwise the first
        // check runs at once, and later ones only after more than 300 s; for example, a check 240
        // s after the last one is skipped.
        if (NetworkUtils.isNetworkConnected()) {
            val lastCheckTime = app.lastCheckNavSettingTime
            if (lastCheckTime == null) {
                doCheck()
            } else if (Seconds.secondsBetween(lastCheckTime, DateTime.now()).seconds > 5 * 60) {
                // 最长每 5 分钟检测一次
                if (NetworkUtils.isNetworkConnected()) {
                    doCheck()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A link that arrives while the activity is running is handled at once, without waiting
        // for the lock screen.
        processIntent(intent)
    }

    internal fun processIntent(intent: Intent?) {
        if (Intent.ACTION_VIEW == intent?.action) {
            // A VIEW intent without data is ignored.
            val uri = intent?.data ?: return
            // Only the tortezo scheme is handled; other VIEW intents are ignored.
            if (uri.scheme == "tortezo") {
                handleTortezoUrl(this, uri) {}
            }
        }
    }
}
