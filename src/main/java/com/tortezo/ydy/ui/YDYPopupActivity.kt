/*
 * Shows an applet or a website in a separate popup activity and hands the popup's result back to
 * the caller. openApplet and openWebSite put the options into intent extras and store the caller's
 * callback in callbackMap under a random id. onCreate reads those extras, builds the container
 * view, and in a coroutine resolves an AppInfo and adds the root fragment. The fragment's callback
 * stores the result and finishes the popup. onDestroy then passes the result to the stored
 * callback and removes its entry.
 */
package com.tortezo.ydy.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentContainerView
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.replaceUrlToken
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The same id is set on the FragmentContainerView built in onCreate and returned as containerId,
 * so fragment transactions go into that view.
 */
private const val idContainer = 1

/**
 * Shared by all popups; an entry is added before startActivity in the open methods and removed in
 * the popup's onDestroy.
 */
internal val callbackMap = HashMap<String, (data: Any?) -> Unit>()

class YDYPopupActivity : YDYActivity() {
    companion object {
        /**
         * 以当前activity显示一个新的YDYActivity
         * @see appId
         * @see option
         */
        fun openApplet(context: Context, appId: String, option: OpenAppletOption?) {
            // With a null option the defaults are aniClose true, disableBackPress false and
            // lockOrientation true, and the opening animation plays.
            val intent = Intent()
            intent.putExtra("appId", appId)
            option?.startPage?.let { intent.putExtra("startPage", it) }

            intent.component = ComponentName(app, YDYPopupActivity::class.java)
            option?.title?.let { intent.putExtra("title", it) }
            option?.extra?.let { intent.putExtra("data", Serializer.toJsonString(it)) }
            intent.putExtra("aniClose", option?.aniClose ?: true)
            intent.putExtra("disableBackPress", option?.disableBackPress ?: false)
            intent.putExtra("lockOrientation", option?.lockOrientation ?: true)
            // A fresh id is created even when there is no callback, because onCreate reads the
            // callbackId extra with !!.
            val callId = UUID.randomUUID().toString()
            intent.putExtra("callbackId", callId)
            option?.callback?.let { callbackMap[callId] = it }
            context.startActivity(intent)
            // overridePendingTransition(0, 0) right after startActivity turns off the opening
            // animation, and only when the caller set aniOpen to false.
            if (option != null && !option.aniOpen && context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }

        /**
         * 以当前activity显示一个新的YDYActivity
         * @see url
         * @see option
         */
        suspend fun openWebSite(context: Context, url: String, option: OpenAppletOption?) {
            // The intent carries the address returned by replaceUrlToken, not the url as passed.
            val uri = Api.auth.replaceUrlToken(url)
            val intent = Intent()
            intent.putExtra("url", uri)
            intent.component = ComponentName(app, YDYPopupActivity::class.java)
            option?.title?.let { intent.putExtra("title", it) }
            option?.extra?.let { intent.putExtra("data", Serializer.toJsonString(it)) }
            intent.putExtra("aniClose", option?.aniClose ?: true)
            intent.putExtra("disableBackPress", option?.disableBackPress ?: false)
            intent.putExtra("lockOrientation", option?.lockOrientation ?: true)
            val callId = UUID.randomUUID().toString()
            intent.putExtra("callbackId", callId)
            option?.callback?.let { callbackMap[callId] = it }

            context.startActivity(intent)
            if (option != null && !option.aniOpen && context is Activity) {
                context.overridePendingTransition(0, 0)
            }
        }
    }

    override val containerId: Int = idContainer

    private lateinit var fragmentContainer: FragmentContainerView
    private lateinit var callbackId: String
    private var result: Any? = null
    private var aniClose = true
    private var lockOrientation = true
    private var disableBackPress = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        debugLog("popup activity created!")
        val appId = intent.getStringExtra("appId")
        val url = intent.getStringExtra("url")
        val startPage = intent.getStringExtra("startPage")
        val title = intent.getStringExtra("title")
        val data = intent.getStringExtra("data")?.let { Serializer.fromJson(it) }
        // Both open methods always set this extra; a popup started without it throws here.
        callbackId = intent.getStringExtra("callbackId")!!
        aniClose = intent.getBooleanExtra("aniClose", true)
        lockOrientation = intent.getBooleanExtra("lockOrientation", true)
        // The popup stays in portrait unless the caller passed lockOrientation false.
        if (lockOrientation) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        disableBackPress = intent.getBooleanExtra("disableBackPress", false)

        fragmentContainer = FragmentContainerView(applicationContext).apply { id = idContainer }
        setContentView(fragmentContainer)

        launch {
            // appId wins over url; if neither is set, or prepare returns null, the popup finishes
            // with a toast and no fragment is added.
            val appInfo = if (appId != null) {
                AppletFragment.prepare(this@YDYPopupActivity, appId) ?: run {
                    // Finishing and the toast run on the main dispatcher once prepare has
                    // returned.
                    withContext(Dispatchers.Main) {
                        finish()
                        UI.toast(app, app.getString(R.string.ydy_load_applet_failed))
                    }
                    return@launch
                }
            } else if (url != null) {
                AppInfo.website(url)
            } else {
                finish()
                UI.toast(app, app.getString(R.string.ydy_load_applet_failed))
                return@launch
            }

            // The callback stores the value and finishes, unless the popup is only being recreated;
            // onDestroy hands that value to the caller's callback.
            val appFragment = AppletFragment.create(
                appInfo, startPage, title, data, callback = {
                    result = it
                    if (!isChangingConfigurations) finish()
                })
            val trans = supportFragmentManager.beginTransaction()
            trans.add(containerId, appFragment, null)
            trans.show(appFragment)
            // Recording the fragment lets pop find it at index 0 as the root.
            pushedFragments.add(appFragment)
            trans.commit()
        }
    }

    // Closing the root fragment ends the whole popup; with aniClose false the exit animation is
    // suppressed.
    private fun onCloseLastFragment() {
        this@YDYPopupActivity.finish()
        if (!aniClose) {
            overridePendingTransition(0, 0)
        }
    }

    override fun pop(fragment: Fragment, animation: Boolean) {
        // Index 0 is the root fragment; any other index, including -1 for an unknown fragment,
        // goes to the base pop.
        val current = pushedFragments.indexOf(fragment)
        if (current == 0) {
            onCloseLastFragment()
        } else {
            super.pop(fragment, animation)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs once per popup; a popup destroyed only to be recreated keeps the callback for the new
        // one. The result stays null if the popup closed without onResult.
        if (isChangingConfigurations) return
        val callback = callbackMap[callbackId]
        callback?.invoke(result)
        callbackMap.remove(callbackId)
    }

    // Enabled dispatcher callbacks, such as a fragment's back handling, always take precedence
    // over disableBackPress.
    override fun onBackPressed() {
        if (onBackPressedDispatcher.hasEnabledCallbacks()) {
            super.onBackPressed()
        } else {
            // 没有启用的返回回调时，若禁止返回则将任务移至后台
            if (disableBackPress) {
                // The activity is not finished here, so onDestroy and the caller's callback do not
                // run yet.
                moveTaskToBack(true)
            } else {
                super.onBackPressed()
            }
        }
    }
}
