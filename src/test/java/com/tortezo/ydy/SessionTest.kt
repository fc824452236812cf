/*
 * Tests for login, logout, saved logins, PIN, app language and the lock screen, driven by calling
 * bridge commands as an applet page's script would. call sends each command under a new callback
 * key and reads the answer from the last script the WebView evaluated. The login helper first
 * installs the entry applet for the account, then waits for its home page. Several tests hold on
 * to a page from an earlier step, so their order of calls matters. The lock tests drive activity
 * lifecycles and the main looper's clock by hand to reach the app's return and splash paths.
 */
package com.tortezo.ydy

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.YDYPopupActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.main.MainFragment
import com.tortezo.ydy.utils.Encryptor
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.LoginSession
import com.tortezo.ydy.utils.getStoredValue
import com.tortezo.ydy.utils.toHexString
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Sessions, PIN, language and the lock screen, driven from applet pages through the "__ydy__" bridge. */
class SessionTest : AppTest() {
    /**
     * Counts bridge calls so that each gets its own callback key: k1, k2 and so on.
     */
    private var calls = 0
    private val home = "tortezo-app://international-affairs/index.html"
    private val loginPage = "tortezo-app://international-login/login.html"

    /**
     * SHA-256 in Base64, the form in which the stored session keeps the PIN.
     */
    private fun hash(pin: String) = Encryptor.sha256Base64(pin.toByteArray())

    /** Puts, for [account], the entry applet a download would leave: SUPER, a lock page, a user-login task. */
    private fun installEntryApplet(account: String) {
        // Applets are stored per account under the hex of its bytes, so "demo" lands in the same
        // folder that Applet.appSourceDir points to after login.
        val dir = IO.appLibPath.resolve("applets/${account.toByteArray().toHexString()}/international-affairs")
        dir.mkdirs()
        // SUPER privilege, a lockScreen page and a task on the user-login event are what the lock
        // and login tests rely on.
        dir.resolve("manifest.json").writeText(
            """{"id": "international-affairs", "name": "Home", "version": "1.0.1", "main": "index.html",
            "privilege": "super", "lockScreen": "lock.html", "tasks": {"login": {"entry": "login.js", "event": ["user-login"]}},
            "pageSettings": {"index.html": {"title": "Home", "closable": false}}}"""
        )
        dir.resolve("index.html").writeText("<p>Home</p>")
        dir.resolve("lock.html").writeText("<p>PIN</p>")
        // The login task fetches files/user-login with the account as its query, so the backend's
        // request log shows which account it ran for.
        dir.resolve("login.js").writeText("YDY.http.fetch({url: YDY.env.ydyServer + 'files/user-login?' + YDY.env.userAccount})")
        // Serves the file that the task fetches, so its request succeeds.
        data.resolve("files").toFile().apply { mkdirs() }.resolve("user-login").writeText("ok")
    }

    /** What the app keeps in storage (not its in-memory copy). */
    private fun storedSession() = getStoredValue(context, "LOGIN_SESSION", LoginSession::class.java)

    /** Signs in at the backend from [page], as a login page does, and returns the cookie it set. */
    private fun backendLogin(page: AppletFragment): String {
        // The app secret comes through the bridge, Base64 encoded, and serves as the AES key for
        // the credential.
        val secret = call(page, "app.getAppSecret")!!["data"].asString
        val cipher = Cipher.getInstance("AES").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(Base64.getDecoder().decode(secret), "AES")) }
        val credential = Base64.getEncoder().encodeToString(cipher.doFinal("""{"account":"demo","password":"demo123"}""".toByteArray()))
        // Quotes are escaped because this JSON is placed inside the body string of the fetch
        // message.
        val body = """{\"credential\": \"$credential\"}"""
        assertEquals(200, call(page, "http.fetch", """{"url": "${app.config.baseURL}app/auth/login", "method": "post", "contentType": "application/json", "body": "$body"}""")!!["data"].asJsonObject["code"].asInt)
        // The login sets app_token in the shared cookie jar; exactly one such cookie must be
        // there.
        return Http.getAllCookies(URI.create(app.config.baseURL)).single { it.name == "app_token" }.value
    }

    /** Starts [cls] with [intent] and waits until an applet page loaded in it. */
    private fun <T : FragmentActivity> start(cls: Class<T>, intent: Intent): ActivityController<T> {
        // setup runs create through resume; the wait covers the applet page loading after that.
        val controller = Robolectric.buildActivity(cls, intent).setup()
        waitUntil { loadedUrl(shownApplet(controller.get())?.webView) != null }
        return controller
    }

    private fun startMain(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
        start(YDYMainActivity::class.java, intent)

    /** Calls [command] as [page]'s script would; waits for its answer, or for [until] when the call closes the page. */
    private fun call(page: AppletFragment, command: String, message: String = "null", until: (() -> Boolean)? = null): JsonObject? {
        val webView = page.webView!!
        // A new key for each call keeps an answer from being matched to an earlier call.
        val key = "k${++calls}"
        bridge(page).execute(command, key, message)
        // Commands that close or replace the page may never call back, so the caller's condition
        // is awaited in place of an answer.
        if (until != null) {
            waitUntil(done = until)
            return null
        }
        // Only the last evaluated script is visible, so the wait lasts until it is this call's
        // callback.
        waitUntil { shadowOf(webView).lastEvaluatedJavascript?.startsWith("_YDY_.callback('$key'") == true }
        // For _YDY_.callback('k3', {"data":true}) this takes the text after the first ", " and
        // drops the final ")", which parses to {"data":true}.
        return JsonParser.parseString(shadowOf(webView).lastEvaluatedJavascript.substringAfter(", ").removeSuffix(")")).asJsonObject
    }

    /** Logs [account] in with [pin] from [page], as the login page does, and waits for the home page. */
    private fun login(activity: YDYMainActivity, page: AppletFragment, account: String, pin: String?) {
        installEntryApplet(account)
        // A null PIN goes into the message as JSON null, any other PIN as a quoted string.
        val pinJson = pin?.let { "\"$it\"" }
        // The account is sent padded and in upper case, yet the wait expects the session account
        // to equal account, so login trims it and makes it lower case.
        call(page, "app.login", """{"session": {"account": " ${account.uppercase()} ", "name": "$account", "extras": {}}, "pin": $pinJson}""") {
            shownApplet(activity) != page && loadedUrl(shownApplet(activity)?.webView) == home && app.config.loginSession?.account == account
        }
    }

    /** The labels of the main screen's bottom bar, or null when a single page shows. */
    private fun tabs(activity: YDYMainActivity): List<String>? {
        val main = activity.supportFragmentManager.fragments.filterIsInstance<MainFragment>().firstOrNull() ?: return null
        // The bar is the second child of the fragment root's first child; this breaks if
        // MainFragment's layout changes.
        val bar = ((main.requireView() as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1) as ViewGroup
        return (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() }
    }

    private fun nextStarted(activity: Activity): Intent {
        // nextStartedActivity pops the intent, so a second call waits for the next one.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    @Test
    fun loginStoresSessionPreparesAppletsAndShowsLoggedInItems() {
        val activity = startMain().get()
        val page = shownApplet(activity)!!
        assertEquals(loginPage, loadedUrl(page.webView))
        // With nobody logged in, getLoginInfo answers with no fields at all.
        assertTrue(call(page, "app.getLoginInfo")!!.entrySet().isEmpty())
        val invalid = """{"session": {"account": "de mo", "name": "demo", "extras": {}}, "pin": null}"""
        // A space in the account is rejected before any session is stored.
        assertEquals("invalid parameters: invalid account format", call(page, "app.login", invalid)!!["error"]?.asString)

        login(activity, page, "demo", "1234")
        assertEquals(listOf("Home", "Mine"), tabs(activity))
        assertEquals("Home", toolbarTitle(shownApplet(activity)!!))
        val session = storedSession()!!
        assertEquals(hash("1234"), session.pin)
        // After login, applets are read from this account's folder, and the login applet is copied
        // into it as well.
        assertTrue(Applet.appSourceDir.endsWith("/" + "demo".toByteArray().toHexString()))
        assertTrue(File(Applet.appSourceDir, "international-login/manifest.json").isFile)
        // The entry applet's user-login task ran with demo as its account.
        waitUntil { backend.requests("/files/user-login").any { it.uri.endsWith("?demo") } }

        val info = call(shownApplet(activity)!!, "app.getLoginInfo")!!["data"].asJsonObject
        assertEquals("demo", info["account"].asString)
        assertEquals(session.loginTime, info["loginTime"].asString)
        // The login info gives the stored login time but never the PIN hash.
        assertNull(info["pin"])
    }

    @Test
    fun logoutClearsSessionSavedLoginAndCookiesAndShowsLoginItem() {
        val activity = startMain().get()
        login(activity, shownApplet(activity)!!, "demo", null)
        val page = shownApplet(activity)!!
        // Backend cookies and a saved login are set up first, so the checks below show that logout
        // removes them too.
        backendLogin(page)
        call(page, "app.saveLogin")
        call(page, "app.logout") { loadedUrl(shownApplet(activity)?.webView) == loginPage }
        assertNull(tabs(activity))
        assertEquals("Login", toolbarTitle(shownApplet(activity)!!))
        assertNull(storedSession())
        assertTrue(app.config.loginList.isEmpty())
        assertNull(app.config.loginCookies["demo"])
        assertTrue(Http.getAllCookies(URI.create(app.config.baseURL)).isEmpty())
    }

    @Test
    fun saveLoginKeepsSessionNavAndCookiesAndRestoreLoginBringsThemBackAfterThePin() {
        val activity = startMain().get()
        login(activity, shownApplet(activity)!!, "demo", "1234")
        var page = shownApplet(activity)!!
        val token = backendLogin(page)
        call(page, "app.saveLogin")
        // The saved entry has no PIN, so restoring it must ask for one.
        val saved = call(page, "app.getLoginList")!!["data"].asJsonArray.single().asJsonObject
        assertEquals("demo", saved["account"].asString)
        assertNull(saved["pin"])
        // The saved nav still includes Login, taken before the logged-in layout replaced it with
        // Home and Mine.
        assertEquals(listOf("Login", "Home", "Mine"), app.config.loginList.single().navSetting!!.apps.map { it.name })
        // The saved cookies begin with this account's app_token.
        assertTrue(app.config.loginCookies["demo"]!!.single().startsWith("app_token=$token"))

        // another account signs in on this device
        login(activity, page, "guest", null)
        page = shownApplet(activity)!!
        // The guest's backend login issues a token that differs from demo's.
        assertTrue(backendLogin(page) != token)
        val restore = """{"loginInfo": $saved, "pin": "0000"}"""
        // A wrong PIN fails, and the guest session stays in storage.
        assertEquals("restore login failed: PIN code is invalid!", call(page, "app.restoreLogin", restore)!!["error"].asString)
        assertEquals("guest", storedSession()!!.account)
        // A malformed account in the saved entry is rejected before the PIN is checked.
        assertEquals("invalid parameters: invalid account format", call(page, "app.restoreLogin", restore.replace("\"demo\"", "\"de mo\""))!!["error"].asString)

        call(page, "app.restoreLogin", restore.replace("0000", "1234")) {
            shownApplet(activity) != page && loadedUrl(shownApplet(activity)?.webView) == home
        }
        assertEquals(listOf("Home", "Mine"), tabs(activity))
        assertEquals("demo", storedSession()!!.account)
        assertEquals(hash("1234"), storedSession()!!.pin)
        // The restore brings back demo's saved app_token in place of the guest's.
        assertEquals(token, Http.getAllCookies(URI.create(app.config.baseURL)).single { it.name == "app_token" }.value)
    }

    @Test
    fun changePinAndVerifyPinCheckTheOldPin() {
        val activity = startMain().get()
        // nobody logged in: no PIN can be checked
        assertFalse(call(shownApplet(activity)!!, "app.verifyPin", """{"pin": null}""")!!["data"].asBoolean)
        login(activity, shownApplet(activity)!!, "demo", "1234")
        val page = shownApplet(activity)!!
        // A wrong old PIN answers false and leaves the stored hash as it was.
        assertFalse(call(page, "app.changePin", """{"oldPin": "0000", "newPin": "5678"}""")!!["data"].asBoolean)
        assertEquals(hash("1234"), storedSession()!!.pin)
        assertTrue(call(page, "app.changePin", """{"oldPin": "1234", "newPin": "5678"}""")!!["data"].asBoolean)
        assertEquals(hash("5678"), storedSession()!!.pin)
        assertFalse(call(page, "app.verifyPin", """{"pin": "1234"}""")!!["data"].asBoolean)
        assertTrue(call(page, "app.verifyPin", """{"pin": "5678"}""")!!["data"].asBoolean)
    }

    @Test
    fun setAppLanguageStoresItAndRestartsMainInIt() {
        val first = startMain()
        // The default resources are English before any language is set.
        assertEquals("OK", first.get().getString(R.string.ydy_ok))
        // The answer has no data field; its JSON is just {}.
        assertEquals("{}", call(shownApplet(first.get())!!, "app.setAppLanguage", """{"language": "zh"}""").toString())
        assertEquals("zh", getStoredValue(context, "APP_LANGUAGE", String::class.java))
        // Setting a new language finishes main and starts it again.
        assertTrue(first.get().isFinishing)
        val restart = nextStarted(first.get())
        // The first instance is destroyed before the restart intent is used.
        first.pause().stop().destroy()

        val second = startMain(restart).get()
        // The restarted activity reads Chinese resources.
        assertEquals("确定", second.getString(R.string.ydy_ok))
        val page = shownApplet(second)!!
        assertEquals(loginPage, loadedUrl(page.webView))
        assertEquals("zh", call(page, "app.getAppLanguage")!!["data"].asString)
        // the same language again: no restart
        call(page, "app.setAppLanguage", """{"language": "zh"}""")
        assertFalse(second.isFinishing)
        assertNull(shadowOf(second).peekNextStartedActivity())
    }

    @Test
    fun lockScreenShowsAfterSplashAndALinkThatStartedTheAppOpensOnceUnlocked() {
        // an earlier run logged in with a PIN and installed the entry applet
        installEntryApplet("demo")
        app.config.loginSession = LoginSession("demo", "demo", null, emptyMap(), null, hash("1234"), null)
        // the app's start read nobody's entry applet; a process started with this session would not have
        Applet.clearAppInfoCache()
        // The app starts from a tortezo link while a PIN session exists.
        val main = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("tortezo://app?appId=international-affairs&path=index.html"))).get()
        assertEquals(listOf("Home", "Mine"), tabs(main))
        // The lock popup is started first, and the link is held back until the PIN is checked.
        val lock = nextStarted(main)
        assertEquals(YDYPopupActivity::class.java.name, lock.component!!.className)
        assertEquals("lock.html", lock.getStringExtra("startPage"))
        assertNull(shadowOf(main).peekNextStartedActivity())

        val popup = start(YDYPopupActivity::class.java, lock)
        val page = shownApplet(popup.get())!!
        assertEquals("tortezo-app://international-affairs/lock.html", loadedUrl(page.webView))
        assertFalse(call(page, "app.verifyPin", """{"pin": "0000"}""")!!["data"].asBoolean)
        assertTrue(call(page, "app.verifyPin", """{"pin": "1234"}""")!!["data"].asBoolean)
        // Closing the popup after a good PIN lets main go on with the held link.
        call(page, "window.close", "{}") { popup.get().isFinishing }
        popup.pause().stop().destroy()
        val link = nextStarted(main)
        assertEquals("international-affairs", link.getStringExtra("appId"))
        assertEquals("index.html", link.getStringExtra("startPage"))
    }

    @Test
    fun lockScreenShowsOnReturnAfter30sAndLogoutFromItClosesToMain() {
        val main = startMain()
        login(main.get(), shownApplet(main.get())!!, "demo", "1234")
        // the entry applet cannot be read once: no lock then, but on a later return
        val manifest = File(Applet.getAppSourceDir("international-affairs"), "manifest.json")
        val text = manifest.readText()
        manifest.delete()
        Applet.clearAppInfoCache()
        // Away for 31 seconds while the manifest is missing: no lock shows.
        main.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        main.restart().resume()
        assertNull(shadowOf(main.get()).peekNextStartedActivity())
        manifest.writeText(text)
        main.pause().stop()
        // Away for only 20 seconds: still no lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        main.restart().resume()
        assertNull(shadowOf(main.get()).peekNextStartedActivity())
        main.pause().stop()
        // Away for 31 seconds with the manifest back: the lock page starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        main.restart().resume()
        val lock = shadowOf(main.get()).nextStartedActivity
        assertEquals("lock.html", lock.getStringExtra("startPage"))

        val popup = start(YDYPopupActivity::class.java, lock)
        // Logging out from the lock popup closes it and sends main back to the login page.
        call(shownApplet(popup.get())!!, "app.logout") { popup.get().isFinishing }
        waitUntil { loadedUrl(shownApplet(main.get())?.webView) == loginPage }
        assertNull(storedSession())
    }

    @Test
    fun tortezoLinkIsHandledAfterSplashWhenTheLockDoesNotShow() {
        // With no session there is no lock, so main shows the login page and the link starts the
        // popup at once.
        val main = startMain(Intent(Intent.ACTION_VIEW, Uri.parse("tortezo://app?appId=international-login&path=login.html"))).get()
        assertEquals(loginPage, loadedUrl(shownApplet(main)!!.webView))
        val popup = start(YDYPopupActivity::class.java, nextStarted(main)).get()
        assertEquals(loginPage, loadedUrl(shownApplet(popup)!!.webView))
    }
}
