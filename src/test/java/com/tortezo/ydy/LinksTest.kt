package com.tortezo.ydy

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.YDYPopupActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** A tortezo:// link reaching YDYMainActivity: at the app's start, then later ones as new intents. */
abstract class LinkBase : BridgeBase() {
    /**
     * This is built by the first call to link and reused by every later one, so all of a test's
     * links reach the same activity.
     */
    lateinit var main: ActivityController<YDYMainActivity>

    fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    /** Starts the app with [url], or hands it to the running app as the system would. */
    fun link(url: String): YDYMainActivity {
        // A later link reaches the running activity through newIntent, as the system delivers it,
        // rather than by building a second activity.
        if (::main.isInitialized) main.newIntent(view(url))
        else main = Robolectric.buildActivity(YDYMainActivity::class.java, view(url)).setup()
        // Returns only once the shown applet's WebView reports a loaded URL.
        waitUntil { shownApplet(main.get())?.let { loadedUrl(it.webView) } != null }
        return main.get()
    }

    fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
}

class LinksTest : LinkBase() {
    /** Builds the popup that [from] started and returns it once its page loaded. */
    private fun popup(from: Activity): ActivityController<YDYPopupActivity> {
        // The popup is only started by the activity and never created, so the test builds it from
        // the recorded intent.
        waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val popup = Robolectric.buildActivity(YDYPopupActivity::class.java, shadowOf(from).nextStartedActivity).setup()
        waitUntil { shownApplet(popup.get())?.let { loadedUrl(it.webView) } != null }
        return popup
    }

    private fun page(popup: ActivityController<YDYPopupActivity>) = shownApplet(popup.get())!!

    @Test
    fun eachHostOpensItsAppletPageInAPopupWithItsArguments() {
        // Each applet is served with a title for all its pages, so the toolbar title shows which
        // applet a link reached.
        listOf("hyydy-report", "hyydy-survey", "hyydy-store", "hyydy", "hyydy-conference", "hyydy-approval", "docs").forEach {
            serveApplet(it, "normal", """, "pageSettings": {"*": {"title": "$it page"}}""",
                "details.html" to "", "newsDetails.html" to "", "hotNews.html" to "", "list.html" to "")
        }
        // Each case pairs a link's path and query with the applet page it should open and the
        // extras that page should get. The app link gets none.
        val cases = listOf(
            "report?appId=a1&reportId=r1" to ("hyydy-report/details.html" to mapOf("appId" to "a1", "id" to "r1")),
            "survey?surveyId=s1" to ("hyydy-survey/details.html" to mapOf("id" to "s1")),
            "yunpan?fileId=f1&fileName=a.txt&link=l1&limittimes=3&endtime=2030-01-01&size=12&type=txt" to ("hyydy-store/details.html" to
                mapOf("fileId" to "f1", "fileName" to "a.txt", "link" to "l1", "limittimes" to "3", "endtime" to "2030-01-01", "size" to "12", "type" to "txt")),
            "app?appId=docs&path=list.html" to ("docs/list.html" to null),
            "news?appId=a2&categoryId=c2&newsId=n2" to ("hyydy/newsDetails.html" to mapOf("appId" to "a2", "categoryId" to "c2", "newsId" to "n2")),
            "news?newsId=n3" to ("hyydy/hotNews.html" to mapOf("newsId" to "n3")),
            "conference?conferenceId=m1" to ("hyydy-conference/details.html" to mapOf("id" to "m1")),
            "approval?appId=a4&categoryId=c4&formId=f4&version=2" to ("hyydy-approval/details.html" to
                mapOf("appId" to "a4", "categoryId" to "c4", "formId" to "f4", "version" to "2")),
        )
        cases.forEach { (link, expected) ->
            val popup = popup(link("tortezo://$link"))
            val page = page(popup)
            assertEquals(link, "tortezo-app://${expected.first}", loadedUrl(page.webView))
            assertEquals(link, expected.second, page.openExtra)
            assertEquals("${expected.first.substringBefore('/')} page", toolbarTitle(page))
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, popup.get().requestedOrientation)
            // Back finishes the popup, and it is torn down before the next case.
            popup.get().onBackPressed()
            assertTrue(popup.get().isFinishing)
            popup.pause().stop().destroy()
        }
        // app without appId opens nothing
        link("tortezo://app?path=list.html")
        assertNull(shadowOf(main.get()).nextStartedActivity)
    }

    @Test
    fun meetingGoesToTheImOrToastsWhenAParameterIsMissing() {
        // With every parameter present, the meeting is logged under the IM tag with its decoded
        // values, and no toast shows.
        link("tortezo://meeting?id=c1&uri=https%3A%2F%2Fmeet%2Fc1&title=Weekly&time=10%3A00")
        assertTrue(ShadowLog.getLogsForTag("IM").any { it.msg == "meeting c1: Weekly at 10:00 https://meet/c1" })
        assertNull(toast())
        // a link tapped in a page goes out as a VIEW intent, which the system hands back to the main activity
        val page = shownApplet(main.get())!!
        // This link lacks uri, so it must end in the invalid-link toast and write no log line.
        val tapped = webRequest("tortezo://meeting?id=c2&title=Weekly&time=10%3A00", mainFrame = true)
        // The page's WebView client takes over the tortezo link and starts an intent. The test
        // checks that the intent resolves to the main activity, then delivers it as the system
        // would.
        assertTrue(shadowOf(page.webView).webViewClient.shouldOverrideUrlLoading(page.webView, tapped))
        val intent = shadowOf(main.get()).nextStartedActivity
        assertEquals(YDYMainActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        main.newIntent(intent)
        assertEquals(context.getString(R.string.ydy_url_invalid), toast())
        assertFalse(ShadowLog.getLogsForTag("IM").any { it.msg.startsWith("meeting c2") })
    }

    @Test
    fun popupClosedByItsPageAnswersTheWindowOpenThatOpenedIt() {
        serveApplet("hyydy-survey", "normal", "", "details.html" to "")
        val activity = startApp()
        val opener = shownApplet(activity)!!
        // The opener's window.open is sent without waiting, since its answer comes only after the
        // popup closes.
        val key = send(opener, "window.open", """{"url": "tortezo://survey?surveyId=s9"}""")
        val popup = popup(activity)
        // Recreating the popup checks that the page's extras and the opener's pending call survive
        // a configuration change.
        popup.recreate()
        waitUntil { shownApplet(popup.get())?.let { loadedUrl(it.webView) } != null }
        val page = page(popup)
        assertEquals(mapOf("id" to "s9"), call(page, "window.getExtraData").data()!!.asJsonObject.asMap().mapValues { it.value.asString })
        // No script with the key has reached the opener yet, so its call is still pending.
        assertTrue(scripts(opener).none { it.contains("'$key'") })
        send(page, "window.close", """{"result": {"answer": 42}}""")
        waitUntil { popup.get().isFinishing }
        popup.pause().stop().destroy()
        // The opener's answer is an empty object, without the answer field the page passed to
        // close.
        assertEquals("{}", result(opener, key).toString())
    }
}
