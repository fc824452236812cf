/*
 * Sets up the app's process-wide state when the process starts, in a fixed order.
 * attachBaseContext runs first and picks the locale from the stored language. onCreate then stores
 * the singleton, registers the lock-screen lifecycle callbacks and starts error capture, built-in
 * applets, network monitoring, sync, the APP_START script event and IM. A coroutine logs in to IM
 * and then uploads crash reports. onTerminate unregisters the callbacks, cancels that coroutine
 * scope and stops monitoring.
 */
package com.tortezo.ydy

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.WebView
import androidx.work.Configuration

import com.tortezo.ydy.api.module.NavItem
import com.tortezo.ydy.api.module.NavSetting
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.task.AuthenticatorService
import com.tortezo.ydy.task.JSTask
import com.tortezo.ydy.task.SyncService
import com.tortezo.ydy.task.SyncWorker
import com.tortezo.ydy.ui.main
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.Config
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.errorLog
import com.tortezo.ydy.utils.getStoredValue
import com.danikula.videocache.HttpProxyCacheServer

import java.lang.ref.WeakReference
import java.net.URI
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.joda.time.DateTime

/**
 * Abstract, so subclasses supply IM, navigation and extra script modules. The MainScope delegation
 * lets launch run on the main thread until onTerminate cancels it.
 */
abstract class YDYApplication : Application(), CoroutineScope by MainScope(), Configuration.Provider {
    companion object {
        private lateinit var mInstance: YDYApplication
        private fun setInstance(inst: YDYApplication) {
            // Double-checked locking: the first instance stored wins and later calls are ignored.
            if (this@Companion::mInstance.isInitialized) return
            synchronized(this@Companion) {
                if (this@Companion::mInstance.isInitialized) return
                mInstance = inst
            }
        }

        /**
         * Reading this before onCreate has run setInstance throws, because mInstance is lateinit.
         */
        val instance: YDYApplication
            get() = mInstance
    }

    //默认语言，取设备当前语言
    open val defaultLanguage = Locale.getDefault().language ?: "zh"

    /**
     * Null unless a subclass assigns it, and every use goes through ?., so with no IM each IM step
     * is skipped.
     */
    open var im: IMHandler? = null
        protected set

    var lastCheckNavSettingTime: DateTime? = null
    lateinit var lockScreen: YDYLockScreen

    /**
     * Built on first use. Each proxied request carries a Cookie header joined from Http's cookies
     * for that URL, e.g. cookies a=1 and b=2 give "a=1;b=2".
     */
    val videoProxy: HttpProxyCacheServer by lazy {
        HttpProxyCacheServer.Builder(this)
            .headerInjector { url ->
                val uri = URI.create(url)
                mapOf("Cookie" to Http.getAllCookies(uri).joinToString(";") {
                    "${it.name}=${it.value}"
                })
            }
            .build()
    }

    open val config: Config by lazy {
        Config(this)
    }

    //默认导航设置
    open val defaultNavSetting = NavSetting(
        -1,
        listOf(
            NavItem("page", "Login",     "登录",   "login",   "hyydy-login", "login.html", true),
            NavItem("page", "Contacts",  "云录",   "contacts","hyydy-contacts", "index.html"),
            NavItem("page", "Apps",      "工作台", "apps", "hyydy", "index.html"),
            NavItem("page", "News",      "资讯",   "news", "hyydy", "news.html"),
            NavItem("page", "Mine",      "我的",   "user", "hyydy", "me.html")
        ),
        0
    )

    //注册个性化JS扩展方法，可以添加JS功能。
    @Suppress("UNUSED_PARAMETER")
    open fun registerExtraJSModules(jsMethods: Map<String, suspend (String) -> JSResult>, appletFragment: WeakReference<AppletFragment>, appInfo:AppInfo) { }

    // WorkManager initialises on demand with this, at SyncWorker.createSyncTask's first use.
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()

        // Stored first, so the steps below can reach this instance through app.
        setInstance(this)

        // Registered in onCreate, so the lock screen counts activities from the first one started.
        lockScreen = YDYLockScreen()
        this.registerActivityLifecycleCallbacks(lockScreen)

        try {
            //allow debug in webview only for debug builds
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        }catch (e:Exception) {
            // Logged only, so startup goes on.
            errorLog("enable WebView debug failed!", e)
        }

        //设置异常捕获
        AppError.setupUnhandledExceptionHandler()

        //初始化应用程序列表
        Applet.unzipBuiltinApplets()

        //初始化网络监听
        NetworkUtils.startMonitor()

        //初始化后台同步任务
        try {
            AuthenticatorService.createSyncAccount(this)
        }catch (e:Throwable) {
            // Failure is logged and startup goes on, so background sync is still scheduled.
            errorLog("Create sync account failed!", e)
        }

        //触发APP启动事件
        JSTask.runOnEvent(JSTask.Event.APP_START, null)

        //初始化后台任务
        SyncWorker.createSyncTask(this)
        SyncService.requestSync(true)

        //初始化IM模块
        im?.imInit()

        //自动登录IM，并上传异常日志
        launch {
            // imLogin is called first, then uploadCrashReport.
            im?.imLogin()
            AppError.uploadCrashReport()
        }
    }

    override fun onTerminate() {
        im?.imDestroy()

        this.unregisterActivityLifecycleCallbacks(lockScreen)
        // Cancels the MainScope, which also stops the login and upload coroutine if it is still
        // running.
        cancel()

        //停止网络监听
        NetworkUtils.stopMonitor()

        super.onTerminate()
    }

    //获取app版本号
    @Throws(PackageManager.NameNotFoundException::class)
    fun getVersionCode() : Long {
        val pInfo = this.packageManager.getPackageInfo(this.packageName, 0)
        // longVersionCode exists from API 28; older devices widen the int versionCode.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pInfo.longVersionCode else @Suppress("DEPRECATION")(pInfo.versionCode.toLong())
    }

    //判断当前是否处于调试模式
    fun isDebugMode(): Boolean {
        // If reading the flags throws, the app reports non-debug.
        return try {
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        }catch (e:Throwable) { false }
    }

    //设置语言
    fun setAppLanguage(language: String?) {
        val oldValue = app.config.appLanguage
        app.config.appLanguage = language
        // Only a real change restarts the main activity; setting the same value again only stores
        // it.
        if(oldValue != language) {
            //刷新界面
            main.get()?.let {
                // The intent is taken before finish so that the same intent relaunches the
                // activity.
                val intent = it.intent
                it.finish()
                it.startActivity(intent)
            }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        if(newBase == null) {
            super.attachBaseContext(newBase)
            return
        }

        // attachBaseContext runs before onCreate, so it reads the stored value from newBase
        // instead of using config.
        val appLang  = getStoredValue(newBase, "APP_LANGUAGE", String::class.java) ?: defaultLanguage
        // Any value other than "en" falls back to Chinese, e.g. "fr" gives Locale.CHINESE.
        val locale: Locale = when(appLang) {
            "zh" -> Locale.CHINESE
            "en" -> Locale.ENGLISH
            else -> Locale.CHINESE
        }

        val config = newBase.resources.configuration
        config.setLocale(locale)
        // The changed configuration takes effect through the new context passed to super.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }
}

/**
 * Reading app before onCreate has stored the instance throws.
 */
val app : YDYApplication by lazy { YDYApplication.instance }
