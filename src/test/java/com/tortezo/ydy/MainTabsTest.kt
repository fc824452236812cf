/*
 * Writes a nav file with three items, starts the app and checks the bottom tab bar built from that
 * file. The buttons are found as the clickable TextViews of the primary navigation fragment's
 * view. Clicking one switches the shown applet, sends active and inactive events to the pages, and
 * moves the active text color. Badges and the app language change the button labels.
 */
package com.tortezo.ydy

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tortezo.ydy.im.LogIMHandler
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The main tabs a nav setting of several items shows. */
class MainTabsTest : AppTest() {
    /**
     * showIndex picks the tab shown at start. Each item has an English and a Chinese name, and the
     * third is a chat item whose label carries the unread count.
     */
    private fun writeNav(showIndex: Int) = Files.writeString(data.resolve("nav/ydy.json"), """{"version": 2, "showIndex": $showIndex, "apps": [
        {"type": "page", "name": "Login", "name_cn": "登录", "appId": "international-login", "path": "login.html", "logout": true},
        {"type": "page", "name": "Home", "name_cn": "首页", "appId": "international-affairs", "path": "index.html", "logout": true},
        {"type": "chat", "name": "Chat", "name_cn": "消息", "appId": "international-affairs", "logout": true}]}""")

    /** The bottom bar's buttons: the clickable texts of the main screen. */
    private fun tabButtons(activity: YDYMainActivity): List<TextView> {
        // Walks the view tree depth first and keeps only the TextViews with click listeners, so
        // plain labels are left out.
        fun find(view: View): List<TextView> = when (view) {
            is TextView -> listOf(view).filter { it.hasOnClickListeners() }
            is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it)) }
            else -> listOf()
        }
        return find(activity.supportFragmentManager.primaryNavigationFragment!!.requireView())
    }

    @Test
    fun tabsShowTheNavItemsAndSwitchPages() {
        writeNav(1)
        (app.im as LogIMHandler).unreadCount = 3
        // The unread count of 3 set just before the start makes the chat label read Chat (3).
        val activity = startApp()
        val home = shownApplet(activity)!!
        assertEquals("tortezo-app://international-affairs/index.html", loadedUrl(home.webView))
        assertTrue(home.isActiveFragment)
        // the tabs' pages finish loading, which ends their postponed enter transition
        activity.supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.fragments
            .filterIsInstance<AppletFragment>().forEach { shadowOf(it.webView!!).webViewClient.onPageFinished(it.webView, loadedUrl(it.webView)) }
        // The pages are finished by hand first, since the tab bar is checked only after their
        // enter transitions end.
        val buttons = tabButtons(activity)
        assertEquals(listOf("Login", "Home", "Chat (3)"), buttons.map { it.text.toString() })
        // The active button's color differs from the others', and it moves to the login button
        // after the switch.
        val activeColor = buttons[1].currentTextColor
        assertNotEquals(activeColor, buttons[0].currentTextColor)

        buttons[0].performClick()
        waitUntil { shownApplet(activity).let { it != null && it != home } }
        val login = shownApplet(activity)!!
        assertEquals("tortezo-app://international-login/login.html", loadedUrl(login.webView))
        assertTrue(login.isActiveFragment)
        assertFalse(home.isActiveFragment)
        // The last script each WebView evaluated shows the switch: active for the page now shown
        // and inactive for the one left.
        assertTrue(shadowOf(login.webView!!).lastEvaluatedJavascript.contains("\"event\":\"active\""))
        assertTrue(shadowOf(home.webView!!).lastEvaluatedJavascript.contains("\"event\":\"inactive\""))
        assertEquals(activeColor, buttons[0].currentTextColor)
        assertNotEquals(activeColor, buttons[1].currentTextColor)

        // A badge of 5 appears in the label in brackets, and a badge of 0 removes the count.
        activity.setBadge(0, 5)
        assertEquals("Login (5)", buttons[0].text.toString())
        activity.setBadge(0, 0)
        assertEquals("Login", buttons[0].text.toString())
    }

    @Test
    fun tabLabelsFollowTheAppLanguage() {
        writeNav(0)
        // With the language set to zh, the labels come from the name_cn values.
        app.config.appLanguage = "zh"
        assertEquals(listOf("登录", "首页", "消息"), tabButtons(startApp()).map { it.text.toString() })
    }
}
