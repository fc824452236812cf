/*
 * A base activity that keeps a stack of fragments in the view named by containerId. It opens
 * applets and websites as pushed fragments, wraps the activity-result and permission launchers,
 * checks for app upgrades and fixes the UI locale. push and pop keep pushedFragments in step with
 * the FragmentManager: a fragment is hidden or shown at once, and removed only after the
 * navigation animation has had time to run. Each launcher holds a single pending callback. All
 * coroutines run on a MainScope that is cancelled in onDestroy. keyboardMonitor can only be used
 * once onCreate has run.
 */
package com.tortezo.ydy.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.addCallback
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.replaceUrlToken
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.dialog.UpgradeDialog
import com.tortezo.ydy.utils.KeyboardMonitor
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

abstract class YDYActivity : AppCompatActivity(), CoroutineScope by MainScope() {

    /**
     * Registered while the activity is being constructed, since registerForActivityResult has to
     * be called before the activity reaches STARTED.
     */
    private val mLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // The field is cleared before the callback runs, so a new openActivity started from inside
        // the callback keeps its own callback.
        mCallback?.apply {
            mCallback = null
            this(it)
        }
    }
    /**
     * The contract takes a PermissionRequest and gives back a PermissionResult; the pending
     * callback is cleared before it runs, as above.
     */
    private val mPermissionLauncher: ActivityResultLauncher<PermissionRequest> = registerForActivityResult(YDYRequestMultiplePermissionsContract()) {
        mPermissionCallback?.apply {
            mPermissionCallback = null
            this(it.success, it.lackedPermissions)
        }
    }
    /**
     * Only one callback of each kind is held; a second request made before the first result
     * arrives replaces the earlier callback, which then never runs.
     */
    private var mCallback: ((ActivityResult) -> Unit)? = null
    private var mPermissionCallback: ((Boolean, Array<String>) -> Unit)? = null

    /**
     * Fragments shown through push, bottom first; pop reveals the entry just below the popped one,
     * and openMain in YDYMainActivity resets the list to a single root.
     */
    protected val pushedFragments = mutableListOf<Fragment>()

    private lateinit var mKeyboardMonitor: KeyboardMonitor

    /**
     * Throws until onCreate has created the monitor.
     */
    val keyboardMonitor: KeyboardMonitor get() {
        if (::mKeyboardMonitor.isInitialized) {
            return mKeyboardMonitor
        }
        throw Error("keyboard monitor should be used after activity initialized")
    }

    fun requestPermissions(permissions: Array<String>, callback: (Boolean, Array<String>) -> Unit) {
        mPermissionCallback = callback
        mPermissionLauncher.launch(PermissionRequest(permissions))
    }

    /**
     * Open another internal activity
     * @param intent Intent
     * @param param param
     * @param callback callback
     */
    @Suppress("unused")
    fun openActivity(intent: Intent, param: Map<String, Any>? = null, callback: ((ActivityResult) -> Unit)? = null) {
        // The callback is stored before launch so that the launcher's result handler can find it;
        // param entries are written into the intent's extras by Serializer.
        mCallback = callback
        if (param != null) {
            Serializer.setIntentExtraByMap(intent, param)
        }
        mLauncher.launch(intent)
    }

    @Suppress("unused")
    fun <T : Activity> openActivity(clazz: Class<T>, param: Map<String, Any>? = null, callback: ((ActivityResult) -> Unit)? = null) {
        val intent = Intent(this, clazz)
        openActivity(intent, param, callback)
    }

    /**
     * Push another fragment to activity
     * @param fragment Fragment
     * @param animation Boolean
     * @param closeFragment Fragment? When push fragment finished, will close the fragment
     */
    @Suppress("unused")
    fun push(fragment: Fragment, animation: Boolean = true, closeFragment: Fragment? = null) {
        // Enter uses right-in and exit uses left-out; pop-enter uses left-in and pop-exit uses
        // right-out, the reverse pair.
        val ft = supportFragmentManager.beginTransaction()
        if (animation) {
            ft.setCustomAnimations(
                R.animator.ydy_right_in,
                R.animator.ydy_left_out,
                R.animator.ydy_left_in,
                R.animator.ydy_right_out
            )
        }
        // Every fragment already on the stack is hidden, so only the new one is visible.
        pushedFragments.forEach {
            ft.hide(it)
        }
        ft.add(containerId, fragment)
        ft.setPrimaryNavigationFragment(fragment)
        // The list is updated before the commit, so pop and popNext see the new fragment at once.
        pushedFragments.add(fragment)
        ft.commitAllowingStateLoss()

        // Pending transactions are run first so the new fragment is in place. After the animation
        // time, closeFragment and every entry above it are removed from the manager, except the
        // new fragment. Example: with stack [A, B, C, D], new fragment D and closeFragment B, both
        // B and C are removed. If closeFragment is not on the stack, nothing is removed.
        closeFragment?.apply {
            supportFragmentManager.executePendingTransactions()
            launch(Dispatchers.Main) {
                if (animation) {
                    val duration = app.resources.getInteger(R.integer.ydy_navigation_animation_duration)
                    delay(duration.toLong())
                }
                supportFragmentManager.beginTransaction().apply {
                    var closeFragmentIndex: Int? = null
                    pushedFragments.forEachIndexed { index, pushedFragment ->
                        if (pushedFragment == closeFragment) {
                            closeFragmentIndex = index
                        }
                        if (closeFragmentIndex != null && pushedFragment != fragment) {
                            remove(pushedFragment)
                        }
                    }
                    val closeIndex = closeFragmentIndex
                    if (closeIndex != null) {
                        // Each removeAt at closeIndex shifts the rest down, so the stack [A, B, C,
                        // D] with closeIndex 1 shrinks to [A, D] and only the last entry, the
                        // pushed fragment, is kept.
                        while (pushedFragments.size > closeIndex + 1) {
                            pushedFragments.removeAt(closeIndex)
                        }
                    }
                    commitAllowingStateLoss()
                }
            }
        }

        // The callback is bound to the fragment's lifecycle, so it goes away with the fragment.
        // The dispatcher calls the most recently added enabled callback, so the top fragment
        // handles back. A YDYFragment whose closable is false gets onPressBack instead of being
        // popped.
        onBackPressedDispatcher.addCallback(fragment) {
            var closable = true
            if (fragment is YDYFragment) {
                closable = fragment.closable
            }
            if (closable) {
                pop(fragment, animation)
            } else {
                if (fragment is YDYFragment) {
                    fragment.onPressBack()
                }
            }
        }
    }

    @Suppress("MemberVisibilityCanBePrivate", "unused")
    fun popNext(fragment: Fragment) {
        // Pops the fragment just above the given one, using that fragment's animated flag, or true
        // for a fragment that is not a YDYFragment. Nothing happens when the fragment is on top or
        // not on the stack.
        val index = pushedFragments.indexOf(fragment)
        if (index >= 0 && index + 1 <= pushedFragments.size - 1) {
            val nextFragment = pushedFragments[index + 1]
            val animation = (nextFragment as? YDYFragment)?.animated ?: true
            pop(nextFragment, animation)
        }
    }

    open fun pop(fragment: Fragment, animation: Boolean) {
        // Index 0 is never popped, so the bottom fragment stays. Example: with stack [A, B, C],
        // pop(B) shows A, calls onRemove on B and C, and after the delay removes both, leaving
        // [A].
        val index = pushedFragments.indexOf(fragment)
        if (index >= 1) {
            supportFragmentManager.beginTransaction().apply {
                if (animation) {
                    setCustomAnimations(
                        R.animator.ydy_left_in,
                        R.animator.ydy_right_out,
                        R.animator.ydy_right_in,
                        R.animator.ydy_left_out
                    )
                }
                val activeFragment = pushedFragments[index - 1]
                // Every fragment in the manager is hidden, not only those on the stack, before the
                // one below is shown.
                supportFragmentManager.fragments.forEach {
                    hide(it)
                }
                show(activeFragment)
                setPrimaryNavigationFragment(activeFragment)
                // Committed now so the fragment below appears at once; the outgoing fragments stay
                // in the manager, hidden, until the delayed removal.
                commitNowAllowingStateLoss()

                for (i in index ..< pushedFragments.size) {
                    val removed = pushedFragments[i]
                    (removed as? YDYFragment)?.onRemove()
                }
            }

            // Removal waits for the animation duration so the exit animation can finish before the
            // fragments are detached.
            launch(Dispatchers.Main) {
                if (animation) {
                    val duration = app.resources.getInteger(R.integer.ydy_navigation_animation_duration)
                    delay(duration.toLong())
                }
                supportFragmentManager.beginTransaction().apply {
                    for (i in index ..< pushedFragments.size) {
                        remove(pushedFragments[i])
                    }
                    while (pushedFragments.size > index) {
                        pushedFragments.removeAt(index)
                    }
                    commitAllowingStateLoss()
                }
            }
        }
    }

    /**
     * The view id into which push adds fragments; subclasses supply it.
     */
    abstract val containerId: Int

    /**
     * Open applet on an absolute internal
     * @param appId String
     * @param startPage String?
     * @param title String?
     * @param extra Any?
     * @param animation Boolean
     * @param closeFragment Fragment?
     * @param callback Function1<Any?, Unit>
     * @return Job
     */
    @Suppress("unused")
    fun openApplet(appId: String, startPage: String? = null, title: String? = null, extra: Any? = null, animation: Boolean = true, closeFragment: Fragment? = null, callback: (Any?) -> Unit) = launch {
        // prepare gives null when the applet cannot be loaded; in that case only a toast is shown
        // and nothing is pushed.
        val appInfo = AppletFragment.prepare(this@YDYActivity, appId)
        appInfo ?: run {
            runOnUiThread {
                UI.toast(
                    app,
                    app.getString(R.string.ydy_load_applet_failed)
                )
            }
            return@launch
        }
        // The fragment is created and pushed on the main thread.
        withContext(Dispatchers.Main) {
            val fragment = AppletFragment.create(appInfo, startPage, title, extra, false, callback)
            fragment.animated = animation
            push(fragment, animation, closeFragment)
        }
    }

    /**
     * Open website on an absolute internal
     * @param url String
     * @param title String?
     * @param extra Any?
     * @param animation Boolean
     * @param closeFragment Fragment?
     * @param callback Function1<Any?, Unit>
     * @return Job
     */
    @Suppress("unused")
    fun openWebsite(url: String, title: String? = null, extra: Any? = null, animation: Boolean = true, closeFragment: Fragment? = null, callback: (Any?) -> Unit) = launch {
        withContext(Dispatchers.Main) {
            // Any throwable from building the website info shows a toast, and withContext returns
            // without pushing anything.
            val appInfo = try {
                AppInfo.website(Api.auth.replaceUrlToken(url))
            } catch (_: Throwable) {
                UI.toast(
                    app,
                    app.getString(R.string.ydy_open_website_failed)
                )
                return@withContext
            }
            val fragment = AppletFragment.create(appInfo, null, title, extra, false, callback)
            fragment.animated = animation
            push(fragment, animation, closeFragment)
        }
    }

    /**
     * Callbacks keyed by request code, for results that arrive through the older onActivityResult
     * path.
     */
    private val mRequestCallbacks = mutableMapOf<Int, (requestCode: Int, resultCode: Int, data: Intent?) -> Unit>()

    /**
     * @param requestCode Int Set request code as key of callback, the callback function will execute before onActivityResult
     * @param callback Reference of activity onActivityResult function, the callback will be removed after execution
     */
    fun setRequestCallback(requestCode: Int, callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        mRequestCallbacks[requestCode] = callback
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A registered callback runs instead of super, and it is removed even if it throws; codes
        // with no callback go on to super.
        mRequestCallbacks[requestCode]?.apply {
            try {
                this(requestCode, resultCode, data)
            } finally {
                mRequestCallbacks.remove(requestCode)
            }
        } ?: run {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * When silence is true the query runs with no loading indicator; otherwise UI.loading is shown
     * and then closed by use. A failed query and a null result both lead to the "no upgrade found"
     * toast.
     */
    fun upgrade(silence: Boolean) = launch {
        val oldVersion = app.config.deviceInfo.appVersion
        val deviceInfo = try {
            if (silence) {
                withContext(Dispatchers.IO) {
                    debugLog("upgrade: App check update version ....")
                    Api.update.query(app.config.appId, "android", oldVersion)
                }
            } else {
                UI.loading(this@YDYActivity).use {
                    withContext(Dispatchers.IO) {
                        debugLog("upgrade: App check update version ....")
                        Api.update.query(app.config.appId, "android", oldVersion)
                    }
                }
            }
        } catch (_: Throwable) {
            null
        }
        if (deviceInfo != null) {
            UpgradeDialog.showUpgrade(supportFragmentManager, deviceInfo)
        } else {
            runOnUiThread {
                UI.toast(this@YDYActivity, app.getString(R.string.ydy_no_available_upgrade_found))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The keyboard monitor is created here, initialised on every onResume and dismissed in
        // onDestroy.
        UI.setActivityTransparentStatusBar(this)

        mKeyboardMonitor = KeyboardMonitor(this)
    }

    override fun onResume() {
        super.onResume()
        mKeyboardMonitor.init()
    }

    override fun onDestroy() {
        // Cancels the MainScope, which stops pending delayed removals and upgrade checks.
        cancel()
        mKeyboardMonitor.dismiss()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Hand an empty bundle to super so the current state is not kept
        super.onSaveInstanceState(Bundle())
    }

    /**
     * Prevent switch language when op system change language
     * @param newBase Context?
     */
    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unchanged.
        newBase ?: run {
            super.attachBaseContext(newBase)
            return
        }
        debugLog("Locale default language: ${app.defaultLanguage}")
        // The configured language wins over the app default. Any value other than "en" gives
        // Chinese; for example, "fr" ends up as Locale.CHINESE.
        val lang = app.config.appLanguage ?: app.defaultLanguage
        val locale = when (lang) {
            "zh" -> {
                Locale.CHINESE
            }
            "en" -> {
                Locale.ENGLISH
            }
            else -> {
                Locale.CHINESE
            }
        }
        val config = newBase.resources.configuration
        config.setLocale(locale)

        // Wrapping the base in a context built from this configuration keeps the chosen locale
        // regardless of the system language.
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

}
