package com.tortezo.ydy

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.SystemClock

import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.ui.OpenAppletOption
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.YDYPopupActivity
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog

/**
 * Counts started activities to tell when the app returns from the background, then shows the
 * lock-screen applet.
 */
class YDYLockScreen : Application.ActivityLifecycleCallbacks {
    private var activityCount = 0
    private var inBackground = false
    private var initialized = false
    private val activeActivities: HashSet<Activity> = HashSet()
    private var lastActiveTime: Long? = null
    private var showLocking = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activeActivities.add(activity)
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        if(activityCount == 1 && inBackground) {
            inBackground = false
            show(activity)
        }
    }

    override fun onActivityResumed(activity: Activity) {

    }
    override fun onActivityPaused(activity: Activity) {

    }
    override fun onActivityStopped(activity: Activity) {
        activityCount--
        lastActiveTime = SystemClock.elapsedRealtime()
        if(activityCount == 0) {
            inBackground = true
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    override fun onActivityDestroyed(activity: Activity) {
        activeActivities.remove(activity)
    }

    //初始化锁屏模块
    fun init() {
        initialized = true
    }

    //检查时间间隔时候满足显示锁屏页面
    private fun exceedTimeInterval() :Boolean {
        val time = lastActiveTime ?: return true
        // 30 * 1000 = 30000 ms of elapsed realtime, which includes device sleep. With no recorded
        // stop, the lock always shows.
        return (SystemClock.elapsedRealtime() - time) > 30 * 1000
    }

    fun show(activity: Activity, closeCallback: (()->Unit)? = null) {
        // The lock shows only after init(), with a login session, when no lock is already open,
        // and after more than 30 s away. When it does not show, the caller goes on at once; a
        // lock already open drops the callback, so nothing opens above it.
        if(!initialized || app.config.loginSession == null || showLocking || !exceedTimeInterval()) {
            if(!showLocking) closeCallback?.invoke()
            return
        }

        try {
            // Set before opening so a second start cannot open another locker. It is cleared by
            // the close callback, or at once when there is no lockScreen or the open fails.
            showLocking = true
            val appInfo = Applet.loadAppInfo(app.config.entryAppletId)
            val option = appInfo.lockScreen?.let {
                OpenAppletOption(it, null, null, true, false, false, true) {
                    showLocking = false
                    debugLog("locker closed: $it")
                    closeCallback?.invoke()
                }
            }
            if(option != null) {
                YDYPopupActivity.openApplet(activity, app.config.entryAppletId, option)
            } else {
                showLocking = false
                closeCallback?.invoke()
            }
        }catch (e:Throwable) {
            showLocking = false
            closeCallback?.invoke()
            errorLog("start activity failed!", e)
        }
    }

    fun closeToMain() {
        //close exists activity
        val iterator = activeActivities.iterator()
        while (iterator.hasNext()) {
            val activity = iterator.next()
            // Exact class match, so only YDYMainActivity survives. iterator.remove keeps the set
            // consistent while looping.
            if(activity.javaClass != YDYMainActivity::class.java) {
                if(!activity.isFinishing) {
                    activity.finish()
                }
                iterator.remove()
            }
        }
    }
}
