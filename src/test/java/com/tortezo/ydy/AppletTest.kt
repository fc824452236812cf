/*
 * Exercises how applet pages are installed, served and shown, driving the app as a page's script
 * would and checking what its WebView client, toolbar and backend requests show. Before each test,
 * `clearBackendApplets` empties the backend's applet packages and records how many backend
 * requests came before the test body. `requests` drops those earlier requests, so each test sees
 * only its own downloads and queries. Pages are opened with `window.open` through `call` and
 * `open`, and `serve` asks the fragment's WebView client directly for a URL. Tests write packages
 * into the backend's applet folder or straight into an installed source directory, depending on
 * whether a download is part of the test.
 */
package com.tortezo.ydy

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.CredentialSimple
import com.tortezo.ydy.api.module.login
import com.tortezo.ydy.component.AppToolbar
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.ui.PDFActivity
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.dialog.WebSiteActionDialog
import java.io.File
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Applet pages: packages, the client's schemes and error pages, page settings, website mode. */
class AppletTest : AppTest() {
    /**
     * Runs before every test, so no package written by an earlier test is offered for download and
     * the request count starts fresh.
     */
    @Before
    fun clearBackendApplets() {
        data.resolve("applets").toFile().deleteRecursively()
        // Counts requests only after the folder is cleared, so requests made while the test sets
        // up are dropped by `requests`.
        seen = backend.requests().size
    }

    /**
     * Number of backend requests that came before the test body; `requests` skips this many.
     */
    private var seen = 0

    /** The backend's requests for [path] since the test began. */
    private fun requests(path: String) = backend.requests().drop(seen).filter { it.path() == path }

    /**
     * Creates each file's parent folders first, so nested names such as "d/x.txt" work; existing
     * files are overwritten.
     */
    private fun writeFiles(dir: File, vararg files: Pair<String, String>) = files.forEach { (name, text) ->
        dir.resolve(name).apply { parentFile!!.mkdirs() }.writeText(text)
    }

    /**
     * The page settings are inserted as raw text, so `pageSettings` must be a valid JSON object;
     * privilege is always "normal" and no tasks are declared.
     */
    private fun manifest(id: String, version: String, main: String, pageSettings: String = "{}") =
        """{"id": "$id", "name": "$id", "version": "$version", "main": "$main", "privilege": "normal", "pageSettings": $pageSettings, "tasks": {}}"""

    /** The page's script calling the bridge. */
    private fun call(page: AppletFragment, command: String, message: String) {
        // Uses the fixed callback key "k"; tests that read the answer wait for a callback script
        // with that key.
        bridge(page).execute(command, "k", message)
    }

    /** The shown page opens a window; returns the new page once it loaded. */
    private fun open(activity: YDYMainActivity, window: String): AppletFragment {
        // The page shown before the call; the wait below needs a different page that has also
        // loaded a URL.
        val from = shownApplet(activity)!!
        call(from, "window.open", window)
        waitUntil { shownApplet(activity).let { it != null && it != from && loadedUrl(it.webView) != null } }
        return shownApplet(activity)!!
    }

    /** What the page's WebView gets for [url] from the fragment's client. */
    private fun serve(page: AppletFragment, url: String): WebResourceResponse? =
        shadowOf(page.webView!!).webViewClient.shouldInterceptRequest(page.webView!!, webRequest(url))

    /**
     * Reads the whole response stream and decodes it as UTF-8.
     */
    private fun WebResourceResponse.text() = data.readBytes().decodeToString()

    private fun toolbar(page: AppletFragment) = page.requireView().findViewById<AppToolbar>(1)!!

    /**
     * The right button is the third child of the toolbar's first child, which is a ViewGroup;
     * clicking it sends the page its toolbar action.
     */
    private fun rightButton(page: AppletFragment) = (toolbar(page).getChildAt(0) as ViewGroup).getChildAt(2)

    @Test
    fun missingAppletIsDownloadedFromTheBackendOnFirstOpen() {
        // The backend offers "notes" 1.0.0; nothing is installed for it yet, so opening it must
        // download the package.
        writeFiles(data.resolve("applets/notes").toFile(), "manifest.json" to manifest("notes", "1.0.0", "index.html"),
            "index.html" to "<h1>Notes</h1>")
        val activity = startApp()
        val login = shownApplet(activity)!!
        // No package exists for "unknown", so the open fails with a toast and the login page stays
        // on top.
        call(login, "window.open", """{"url": "tortezo-app://unknown/index.html"}""")
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.ydy_load_applet_failed) }
        assertSame(login, shownApplet(activity))

        val page = open(activity, """{"url": "tortezo-app://notes/index.html"}""")
        assertEquals("tortezo-app://notes/index.html", loadedUrl(page.webView))
        assertEquals("<h1>Notes</h1>", serve(page, "tortezo-app://notes/index.html")!!.text())
        // Exactly one download, asking for the id and version named in the backend's manifest.
        val download = requests("/app/applet/download").single()
        assertTrue(download.uri(), download.uri().contains("appId=notes") && download.uri().contains("version=1.0.0"))
        // first query without a version; the page's own update check waits a minute after it
        val query = requests("/app/applet/query").filter { it.uri().contains("appId=notes") }.single()
        assertFalse(query.uri(), query.uri().contains("version="))
        // Every query identifies the host app by this header.
        assertEquals("ydy", query.header("Host-App-ID"))
    }

    @Test
    fun newerVersionIsInstalledBehindAProgressDialogAndThePageReloads() {
        // The backend offers 1.0.1 of the startup applet, so the installed copy is older and is
        // replaced at start.
        writeFiles(data.resolve("applets/international-login").toFile(),
            "manifest.json" to manifest("international-login", "1.0.1", "login.html"), "login.html" to "<h1>Login 1.0.1</h1>")
        val page = shownApplet(startApp())!!
        // Waits for the single reload and for the progress dialog to be hidden again; the update
        // has finished only once both are true.
        waitUntil { shadowOf(page.webView!!).reloadInvocations == 1 && ShadowDialog.getLatestDialog()?.isShowing == false }
        assertTrue(ShadowDialog.getLatestDialog().findViewById<View>(R.id.progressBar) != null)
        assertEquals("<h1>Login 1.0.1</h1>", serve(page, "tortezo-app://international-login/login.html")!!.text())
        // The startup page's update query carries the installed version, 1.0.0.
        assertTrue(requests("/app/applet/query").single().uri().contains("version=1.0.0"))
    }

    @Test
    fun pageSettingsShapeToolbarClosingAndOrientation() {
        // "a.html" has its own entry, while "*" applies to pages without one; a.html does not
        // inherit hasToolbar or closable from "*".
        val settings = """{"a.html": {"title": "Page A", "toolbarBackColor": "#336699", "toolbarTextColor": "#ffffff",
            "rightIcon": "menu", "orientation": "landscape"}, "*": {"hasToolbar": false, "closable": false}}"""
        // Written straight into the installed source folder, so no download happens.
        writeFiles(File(Applet.getAppSourceDir("pages")), "manifest.json" to manifest("pages", "1.0.0", "a.html", settings))
        val activity = startApp()
        val a = open(activity, """{"url": "tortezo-app://pages/a.html"}""")
        toolbar(a).apply {
            assertEquals("Page A", title)
            // "#336699" is read as an opaque colour, which is 0xff336699 as an ARGB int.
            assertEquals(0xff336699.toInt(), backColor)
            assertEquals(Color.WHITE, textColor)
            assertTrue(hasNavButton)
        }
        assertTrue(a.closable)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        // Clicking the right button evaluates script that passes the configured icon name "menu"
        // to the page.
        rightButton(a).performClick()
        val js = shadowOf(a.webView!!).lastEvaluatedJavascript
        assertTrue(js, js.contains("toolbarButtonClick") && js.contains("\"menu\""))

        // A title given to window.open overrides the title from the page settings.
        assertEquals("Given", toolbarTitle(open(activity, """{"url": "tortezo-app://pages/a.html", "title": "Given"}""")))

        // b.html has no entry, so the "*" settings apply: no toolbar title and not closable.
        val b = open(activity, """{"url": "tortezo-app://pages/b.html"}""")
        assertNull(toolbarTitle(b))
        assertFalse(b.closable)
        // With no orientation set for the page, the activity returns to portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun clientServesTheAppSchemes() {
        val page = shownApplet(startApp())!!
        val id = "international-login"
        // Each file scheme maps to one of the applet's folders; the file's text is its scheme, so
        // a mixed-up mapping shows in the assertion.
        mapOf(Applet.getAppDataDir(id) to "tortezo-app-file", Applet.getAppTmpDir(id) to "tortezo-app-temp",
            Applet.getAppCacheDir(id) to "tortezo-app-cache").forEach { (dir, scheme) ->
            writeFiles(File(dir), "d/x.txt" to scheme)
            assertEquals(scheme, serve(page, "$scheme://$id/d/x.txt")!!.text())
        }
        // tortezo-app serves the applet's installed source with a MIME type taken from the file.
        serve(page, "tortezo-app://$id/login.html")!!.let {
            assertEquals("text/html", it.mimeType)
            assertEquals(File(Applet.getAppSourceDir(id), "login.html").readText(), it.text())
        }
        val css = serve(page, "res://framework/applet.css")!!
        assertEquals("text/css", css.mimeType)
        // The framework stylesheet is served with no "__" left in it and with the dark flag set to
        // 0.
        css.text().let { assertTrue(it, !it.contains("__") && it.contains("--dark: 0;")) }
        assertTrue(serve(page, "res://error/appNotFound.html")!!.text().contains("<h1>Not found</h1>"))
        shadowOf(context.contentResolver).registerInputStream(Uri.parse("content://docs/1"), "shared".byteInputStream())
        // The "app-" prefix is removed and the remaining content URI is read through the content
        // resolver.
        assertEquals("shared", serve(page, "app-content://docs/1")!!.text())
        // Addresses the client does not handle get null, so the WebView loads them itself.
        assertNull(serve(page, "https://example.com/"))
    }

    @Test
    fun otherSchemesAndMissingFilesGetTheErrorPages() {
        val page = shownApplet(startApp())!!
        // Schemes that are not allowed get a 403 page that shows the address HTML-escaped.
        serve(page, "ftp://host/a<b>")!!.let {
            assertEquals(403, it.statusCode)
            assertTrue(it.text().contains("This address may not be opened: ftp://host/a&lt;b&gt;"))
        }
        // missing file, another applet's file, a path out of the applet's folder
        listOf("missing.html", "../international-affairs/index.html").map { "tortezo-app://international-login/$it" }
            .plus("tortezo-app://international-affairs/index.html").forEach { url ->
                serve(page, url)!!.let {
                    assertEquals(url, 404, it.statusCode)
                    assertTrue(it.text().contains("<h1>Not found</h1>"))
                }
            }
        // A content provider that throws gives a 404 page carrying the exception's message.
        shadowOf(context.contentResolver).registerInputStreamSupplier(Uri.parse("content://docs/gone")) { error("gone") }
        serve(page, "app-content://docs/gone")!!.let {
            assertEquals(404, it.statusCode)
            assertTrue(it.text().contains("The page could not be loaded: gone"))
        }
        val webView = page.webView!!
        shadowOf(webView).webViewClient.onReceivedError(webView, webRequest(loadedUrl(webView)!!, true), null)
        // The error page is loaded as base64 data, so it is decoded before it is checked.
        val html = Base64.getMimeDecoder().decode(shadowOf(webView).lastLoadData.data).decodeToString()
        assertTrue(html, html.contains("The page could not be loaded: 资源加载失败"))
        // The script delegate records that the page is now an error page.
        assertTrue(page.scriptDelegate.inErrorPage)
    }

    @Test
    fun websiteOpensWithATicketAndItsMenuSharesReloadsAndOpensTheBrowser() {
        val activity = startApp()
        val login = shownApplet(activity)!!
        // The "__YDY_TOKEN__" placeholder in the address is swapped for a ticket, which requires a
        // login.
        val site = """{"url": "${backend.url()}files/site.html?t=__YDY_TOKEN__", "title": "Site"}"""
        call(login, "window.open", site)
        // Before any login no ticket can be issued, so the open fails with a toast and the login
        // page stays.
        waitUntil { ShadowToast.getTextOfLatestToast() == context.getString(R.string.ydy_open_website_failed) }
        assertSame(login, shownApplet(activity))

        runBlocking { Api.auth.login(CredentialSimple(app.config.appId, "demo", "demo123", 0), app.config.deviceInfo) }
        val page = open(activity, site)
        val url = loadedUrl(page.webView)!!
        // The backend maps the ticket in the loaded URL back to the account that logged in.
        assertEquals("demo", backend.ticketAccount(Uri.parse(url).getQueryParameter("t")))
        assertEquals("Site", toolbarTitle(page))
        page.webView!!.settings.let { assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, it.mixedContentMode) }
        call(page, "window.setShareAddr", """{"url": "${backend.url()}files/site.html"}""")
        // Opens the site menu, clicks one button, then waits for the dialog to close, so the next
        // call finds a fresh dialog.
        fun menu(button: Int) {
            rightButton(page).performClick()
            waitUntil { page.childFragmentManager.fragments.any { it is WebSiteActionDialog } }
            (page.childFragmentManager.fragments.last() as WebSiteActionDialog).dialog!!.findViewById<View>(button)!!.performClick()
            waitUntil { page.childFragmentManager.fragments.none { it is WebSiteActionDialog } }
        }
        menu(R.id.ydy_button_reload)
        assertEquals(1, shadowOf(page.webView!!).reloadInvocations)
        menu(R.id.ydy_button_open_browser)
        shadowOf(activity).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            // The browser receives the loaded URL, ticket included.
            assertEquals(url, it.dataString)
        }
        menu(R.id.ydy_button_share)
        // Share uses the address set by setShareAddr, not the loaded URL with its ticket.
        assertTrue(ShadowLog.getLogsForTag("IM").any { it.msg.startsWith("share: ") && it.msg.endsWith(" ${backend.url()}files/site.html") })
    }

    @Test
    fun pageRebuildingItsViewStillAnswersItsScriptAndKeepsItsSavedState() {
        val activity = startApp()
        val page = shownApplet(activity)!!
        val fm = activity.supportFragmentManager
        // Detaching and attaching rebuilds the fragment's view; the bridge must still answer the
        // page afterwards.
        fm.beginTransaction().detach(page).commitNow()
        fm.beginTransaction().attach(page).commitNow()
        call(page, "utils.uuid", "null")
        waitUntil { shadowOf(page.webView!!).lastEvaluatedJavascript?.startsWith("_YDY_.callback('k'") == true }
        page.transactionId = 7
        // A new fragment for the same applet gets the original's saved state, which must carry
        // transactionId.
        val copy = AppletFragment.create(page.appInfo).apply { setInitialSavedState(fm.saveFragmentInstanceState(page)) }
        activity.push(copy, false)
        waitUntil { copy.view != null }
        assertEquals(7, copy.transactionId)
    }

    @Test
    fun filePreviewFindsTheAppletOfAnAppFileAddress() {
        val activity = startApp()
        // The preview address wraps a tortezo-app-file URL, which has to be resolved to the owning
        // applet's data folder.
        call(shownApplet(activity)!!, "window.open", """{"url": "tortezo://preview?file=tortezo-app-file://international-login/doc.pdf"}""")
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(PDFActivity::class.java.name, started.component!!.className)
        // The file extra is an absolute path under that applet's data folder.
        assertEquals(Applet.getAppDataDir("international-login") + "/doc.pdf", started.getStringExtra("file"))
    }
}
