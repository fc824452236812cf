/*
 * Drives the window commands and the app's events through pages opened with open, which returns
 * the new page and the key of the window.open call that opened it. An applet page opened from
 * another one gets its extra data and is a popup. Its close result answers the opener's pending
 * call, and relative paths resolve against the opening page's address. Native, deep-link and
 * intent URLs start activities instead. Events sent to a page are read back with events and
 * eventNames, so many steps wait for a named event to arrive.
 */
package com.tortezo.ydy

import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.tortezo.ydy.component.AppToolbar
import com.tortezo.ydy.model.Privilege
import com.tortezo.ydy.ui.PDFActivity
import com.tortezo.ydy.ui.YDYPopupActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The bridge's window module and the events the app sends to pages. */
class BridgeWindowTest : BridgeBase() {
    @Test
    fun windowOpensAppletPagesAndHandsTheCloseResultToTheOpener() {
        val (activity, login) = start()
        // The extra JSON fragment is spliced into the open message, so the child's getExtraData
        // returns this data object.
        val (child, opened) = open(activity, login, "tortezo-app://international-affairs/index.html", """, "data": {"id": 7}""")
        assertEquals("tortezo-app://international-affairs/index.html", loadedUrl(child.webView))
        assertEquals(7, callSync(child, "window.getExtraData").data()!!.asJsonObject["id"].asInt)
        assertEquals(true, callSync(child, "window.isPopup").data()!!.asBoolean)
        callSync(child, "window.setShareAddr", """{"url": "http://localhost:8480/files/share"}""")
        assertEquals("http://localhost:8480/files/share", child.shareAddr)
        callSync(child, "window.reload")
        assertEquals(1, shadowOf(child.webView).reloadInvocations)

        // A relative path resolves inside the child's applet and keeps its query string.
        val (list, _) = open(activity, child, "list.html?tab=2")
        assertEquals("tortezo-app://international-affairs/list.html?tab=2", loadedUrl(list.webView))
        // closeChildren removes the pages opened from child, so child becomes the shown applet
        // again before it closes itself.
        call(child, "window.closeChildren")
        waitUntil { shownApplet(activity) === child }
        // The result object given to close is what the opener's pending window.open receives.
        call(child, "window.close", """{"result": {"ok": true}}""")
        assertEquals(true, result(login, opened).data()!!.asJsonObject["ok"].asBoolean)
        assertSame(login, shownApplet(activity))
        callSync(login, "window.setOrientation", """{"orientation": "landscape"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
    }

    @Test
    fun windowOpensNativeScreensDeepLinksIntentsAndWebsites() {
        val (activity, login) = start()
        assertEquals(JsonObject(), call(login, "window.open", """{"url": "native://com.tortezo.ydy.ui.PDFActivity", "title": "Doc", "data": {"a": 1}}"""))
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(PDFActivity::class.java.name, it.component!!.className)
            assertEquals("Doc", it.getStringExtra("title"))
            assertEquals("{\"a\":1.0}", it.getStringExtra("data"))
        }
        // A query string after the class name still lets the activity be found.
        call(login, "window.open", """{"url": "native://com.tortezo.ydy.ui.PDFActivity?page=2"}""")
        assertEquals(PDFActivity::class.java.name, shadowOf(activity).nextStartedActivity?.component?.className)
        send(login, "window.open", """{"url": "tortezo://app?appId=international-affairs&path=index.html"}""")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(YDYPopupActivity::class.java.name, it.component!!.className)
            assertEquals("international-affairs", it.getStringExtra("appId"))
        }
        // Any other URL given with an action becomes an intent with that action, data and type.
        // Each field of data becomes an extra of a matching kind: a string list becomes a string
        // array and true a boolean.
        assertEquals(JsonObject(), call(login, "window.open", """{"url": "mailto:a@example.test", "action": "android.intent.action.SENDTO",
            "mime": "text/plain", "data": {"subject": "Hi", "to": ["x", "y"], "urgent": true}}"""))
        shadowOf(activity).nextStartedActivity.let {
            assertEquals("android.intent.action.SENDTO", it.action)
            assertEquals("mailto:a@example.test", it.dataString)
            assertEquals("text/plain", it.type)
            assertEquals("Hi", it.getStringExtra("subject"))
            assertArrayEquals(arrayOf("x", "y"), it.getStringArrayExtra("to"))
            assertEquals(true, it.getBooleanExtra("urgent", false))
        }

        // An http page opens with the restricted privilege, and a relative path opened from it
        // resolves against its own address.
        val (site, _) = open(activity, login, "http://localhost:8480/files/site.html")
        assertEquals("http://localhost:8480/files/site.html", loadedUrl(site.webView))
        assertEquals(Privilege.RESTRICTED, site.appInfo.privilege)
        val (next, _) = open(activity, site, "next.html")
        assertEquals("http://localhost:8480/files/next.html", loadedUrl(next.webView))
    }

    @Test
    fun pagesAreToldOfNotifyLifecycleNetworkKeyboardToolbarAndBack() {
        // The page settings make index.html not closable and give it a right toolbar icon named
        // add, which the toolbar click below sends back.
        serveApplet("bridge-events", "normal", """, "pageSettings": {"index.html": {"closable": false, "rightIcon": "add"}}""")
        val (activity, login) = start()
        // At start the login page gets a keyboardSizeWillChange event with a height of zero.
        assertEquals(0.0, events(login).first { it["event"].asString == "keyboardSizeWillChange" }["data"].asJsonObject["height"].asDouble, 0.0)
        val (page, _) = open(activity, login, "tortezo-app://bridge-events/index.html")
        // Opening a page over login makes login inactive and the new page active.
        waitUntil { "inactive" in eventNames(login) && "active" in eventNames(page) }

        // A notify addressed to the login applet's appId reaches the login page as a notify event
        // that carries the event name and data.
        call(page, "app.notify", """{"event": "saved", "appId": "international-login", "data": {"id": 3}}""")
        waitUntil { "notify" in eventNames(login) }
        events(login).first { it["event"].asString == "notify" }["data"].asJsonObject.let {
            assertEquals("saved", it["event"].asString)
            assertEquals(3, it["data"].asJsonObject["id"].asInt)
        }

        val network = context.getSystemService(ConnectivityManager::class.java)!!
        // Losing and then regaining the network through the shadow's registered callbacks sends
        // networkOff and then networkOn to the page.
        shadowOf(network).networkCallbacks.forEach { it.onLost(network.activeNetwork!!) }
        waitUntil { "networkOff" in eventNames(page) }
        shadowOf(network).networkCallbacks.forEach { it.onAvailable(network.activeNetwork!!) }
        waitUntil { "networkOn" in eventNames(page) }

        // The toolbar has view id 1. The third child of its first child is clicked as the right
        // icon, and the page's last event carries the icon name.
        val toolbar = page.requireView().findViewById<AppToolbar>(1)!!
        (toolbar.getChildAt(0) as ViewGroup).getChildAt(2).performClick()
        assertEquals("add", events(page).last()["data"].asString)
        // With closable set to false, back reaches the page as a navBack event and the page stays
        // shown.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("navBack", eventNames(page).last())
        assertSame(page, shownApplet(activity))

        // Closing sends the page a close event, and login becomes active again.
        call(page, "window.close", "{}")
        waitUntil { "close" in eventNames(page) && eventNames(login).last() == "active" }
    }
}
