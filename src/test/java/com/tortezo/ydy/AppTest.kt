package com.tortezo.ydy

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import backend.Backend
import com.tortezo.ydy.component.AppToolbar
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.AppletScriptDelegate
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Base of the app's tests: the backend stand-in runs on YDY_SERVER_URL's port with a copy of
 * stubs/backend/data, and the app starts from its launcher intent.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        lateinit var backend: Backend
        lateinit var data: Path

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            data = Files.createTempDirectory("backend")
            File("stubs/backend/data").copyRecursively(data.toFile())
            backend = Backend.start(data, 8480)
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() = backend.stop()
    }

    val context get() = RuntimeEnvironment.getApplication()

    /** The installer names the process after the package; Robolectric leaves it unset. */
    @Before
    fun nameProcess() {
        context.applicationInfo.processName = context.packageName
    }

    /** Runs the main looper, with its clock, until [done] holds. */
    fun waitUntil(seconds: Long = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    /** Starts YDYMainActivity as the launcher would, and waits until an applet page loaded. */
    fun startApp(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!): YDYMainActivity {
        val activity = Robolectric.buildActivity(YDYMainActivity::class.java, intent).setup().get()
        waitUntil { shownApplet(activity)?.webView?.let { shadowOf(it).lastLoadedUrl } != null }
        return activity
    }

    /** The applet page the user sees: the visible, innermost AppletFragment. */
    fun shownApplet(activity: FragmentActivity): AppletFragment? {
        fun find(fragments: List<Fragment>): AppletFragment? = fragments.filter { it.isVisible }.firstNotNullOfOrNull {
            find(it.childFragmentManager.fragments) ?: it as? AppletFragment
        }
        return find(activity.supportFragmentManager.fragments)
    }

    fun loadedUrl(webView: WebView?): String? = webView?.let { shadowOf(it).lastLoadedUrl }

    /** The `__ydy__` object that [page]'s script calls. */
    fun bridge(page: AppletFragment) = shadowOf(page.webView).getJavascriptInterface("__ydy__") as AppletScriptDelegate

    /** A GET of [url] as the WebView hands it to its client. */
    fun webRequest(url: String, mainFrame: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = mapOf<String, String>()
    }

    /** The toolbar title that [page] shows, or null without a toolbar. */
    fun toolbarTitle(page: AppletFragment): String? {
        fun find(view: View?): AppToolbar? = view as? AppToolbar ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) }
        }
        return find(page.view)?.title
    }

    /** What the user sees: the activity, its fragments, the page's toolbar title and address. */
    fun describe(activity: FragmentActivity): String {
        val page = shownApplet(activity)
        return "activity: ${activity.javaClass.simpleName}\n" +
            "fragments: ${activity.supportFragmentManager.fragments.map { it.javaClass.simpleName }}\n" +
            "toolbar title: ${page?.let { toolbarTitle(it) }}\n" +
            "WebView address: ${loadedUrl(page?.webView)}"
    }
}
