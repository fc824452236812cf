/*
 * Tests the splash shown at start, the app upgrade a page asks for, and downloads a page hands to
 * the system. Each test first writes what the backend serves under `data`, then drives the app
 * through the activity, its fragments, the page bridge or the WebView's download listener. It
 * checks the result in views, in started intents, in the cache directory and in the requests the
 * backend recorded. The two shadows in the config decode images from file descriptors and report
 * each download's served type, which the splash and download tests depend on.
 */
package com.tortezo.ydy

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.dialog.UpgradeDialog
import com.tortezo.ydy.ui.splash.SplashFragment
import java.net.URL
import java.nio.file.Files
import java.util.Base64
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * MIME type given to the served package download and expected on every installer intent.
 */
private const val APK = "application/vnd.android.package-archive"
/**
 * Bytes written for every served splash image and compared with the copy the app caches.
 */
private val PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==")

/** Splash at start, app upgrade from a page, and downloads a page hands to the system. */
@Config(shadows = [SplashUpgradeShadows.FdImageDecoder::class, SplashUpgradeShadows.TypedDownloadManager::class])
class SplashUpgradeTest : AppTest() {
    // Runs before each test and removes the served splash, update and file trees, so one test's
    // served files are not seen by the next.
    @Before
    fun clearServed() = listOf("splash", "update", "files").forEach { data.resolve(it).toFile().deleteRecursively() }

    // `json` is the splash description the backend serves; each name in `images` is written with
    // the PNG bytes, so a name missing from `images` is simply not served.
    private fun serveSplash(json: String, vararg images: String) {
        Files.createDirectories(data.resolve("splash"))
        Files.writeString(data.resolve("splash/ydy.json"), json)
        images.forEach { Files.write(data.resolve("splash/$it"), PNG) }
    }

    // The description is always "Faster start", which the dialog test checks; the package file
    // `<version>.apk` is only written when `pkg` is given, so without it a download of that
    // version finds nothing.
    private fun serveUpdate(version: String, enforce: Boolean = false, pkg: ByteArray? = null) {
        val dir = Files.createDirectories(data.resolve("update/ydy/android"))
        Files.writeString(dir.resolve("update.json"), """{"version":"$version","description":"Faster start","enforce":$enforce}""")
        pkg?.let { Files.write(dir.resolve("$version.apk"), it) }
    }

    /** Starts the app from its launcher intent, as startApp() does, while it still shows the splash. */
    private fun launchSplash(): Pair<YDYMainActivity, SplashFragment> {
        // Launched with the package's launcher intent and set up, so the splash fragment is still
        // the activity's only fragment; `single()` fails if there is none or more than one.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val activity = Robolectric.buildActivity(YDYMainActivity::class.java, intent).setup().get()
        return activity to activity.supportFragmentManager.fragments.single() as SplashFragment
    }

    // The splash has finished once the shown applet's WebView has loaded a URL.
    private fun pageShown(activity: YDYMainActivity) = loadedUrl(shownApplet(activity)?.webView) != null

    /** Like waitUntil, but the main looper's clock stands still, so no countdown runs out meanwhile. */
    private fun waitStill(done: () -> Boolean) {
        // Gives up after 20 s; `idle()` runs only what is due on the main looper without moving
        // its clock, and the sleep lets background work go on.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    // Fails if no applet is shown yet.
    private fun bridge(activity: YDYMainActivity) = bridge(shownApplet(activity)!!)

    private fun upgradeDialog(activity: YDYMainActivity): UpgradeDialog {
        // Waits until an upgrade dialog is actually showing, not merely added; `single()` then
        // fails if two were added.
        waitUntil { activity.supportFragmentManager.fragments.any { it is UpgradeDialog && it.dialog?.isShowing == true } }
        return activity.supportFragmentManager.fragments.filterIsInstance<UpgradeDialog>().single()
    }

    // The installer must be a typed VIEW intent whose content URI reads back exactly the package
    // bytes, so a truncated or stale file fails here.
    private fun assertInstaller(intent: Intent, pkg: ByteArray) {
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(APK, intent.type)
        assertArrayEquals(pkg, context.contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes() })
    }

    @Test
    fun splashShowsCurrentItemWithoutSkipAndFinishesAfterCountdown() {
        // Only "now" is current: "old" ended where "now" begins. "old" is skippable but "now" is
        // not, so the skip button must stay hidden while its countdown runs.
        serveSplash("""{"version":1,"info":[{"image":"old","imageType":"png","skippable":true,"to":"2000-01-01T00:00:00Z"},
            {"image":"now","imageType":"png","from":"2000-01-01T00:00:00Z"}]}""", "old.png", "now.png")
        val (activity, splash) = launchSplash()
        // The button gets text once the countdown starts; the uptime taken then is the start of
        // the minimum display time.
        waitUntil { splash.buttonSkip.text.isNotEmpty() }
        val counted = SystemClock.uptimeMillis()
        assertEquals("Skip 3", splash.buttonSkip.text.toString())
        assertEquals(View.GONE, splash.buttonSkip.visibility)
        // The image view is the first child of the skip button's parent; a BitmapDrawable means
        // the cached file was decoded.
        assertTrue(((splash.buttonSkip.parent as ViewGroup).getChildAt(0) as ImageView).drawable is BitmapDrawable)
        // The image requested is the current item's, not the expired one's.
        assertTrue(backend.requests("/app/splash/download").last().uri.endsWith("fileId=now"))
        assertArrayEquals(PNG, context.cacheDir.resolve("splash/now.png").readBytes())
        // The downloaded splash description is kept in the app's config.
        assertEquals(1, app.config.splashInfo!!.version)

        waitUntil { pageShown(activity) }
        // The page appears no sooner than 2000 ms of uptime after the countdown text was first
        // seen.
        assertTrue(SystemClock.uptimeMillis() - counted >= 2000)
    }

    @Test
    fun skipButtonFinishesAtOnceAndNextStartReusesStoredSplash() {
        // One skippable item with no time window, so it is current on every start.
        serveSplash("""{"version":1,"info":[{"image":"skip","imageType":"png","skippable":true}]}""", "skip.png")
        // The first start queries without a version and downloads; the second must reuse what the
        // first stored.
        repeat(2) {
            val (activity, splash) = launchSplash()
            // waitStill keeps the countdown from running out before the click, so the page shows
            // because of the skip.
            waitStill { splash.buttonSkip.visibility == View.VISIBLE }
            splash.buttonSkip.performClick()
            waitStill { pageShown(activity) }
        }
        val queries = backend.requests("/app/splash/query")
        // With one query per start, the second-to-last query is the first start's and carries no
        // version; the last carries the stored version 1.
        assertFalse(queries[queries.size - 2].uri.contains("version"))
        assertTrue(queries.last().uri.endsWith("version=1"))
        // Two starts but one image download.
        assertEquals(1, backend.requests("/app/splash/download").count { it.uri.endsWith("fileId=skip") })
    }

    @Test
    fun splashImageOfAnotherTypeIsNotShown() {
        // The description says png, but the image is only served as art.jpeg.
        serveSplash("""{"version":1,"info":[{"image":"art","imageType":"png","skippable":true}]}""")
        Files.write(data.resolve("splash/art.jpeg"), PNG)
        val (activity, splash) = launchSplash()
        waitStill { pageShown(activity) }
        // The app still asks for the image by its id, yet caches nothing as a png and leaves the
        // skip button hidden even though the item is skippable.
        assertTrue(backend.requests("/app/splash/download").last().uri.endsWith("fileId=art"))
        assertFalse(context.cacheDir.resolve("splash/art.png").exists())
        assertEquals(View.GONE, splash.buttonSkip.visibility)
    }

    @Test
    fun pageUpgradeDownloadsWithProgressAndStartsInstaller() {
        // 50 000 bytes whose values cycle, so a short, padded or reordered copy fails the byte
        // comparisons.
        val pkg = ByteArray(50_000) { it.toByte() }
        serveUpdate("1.1.0", pkg = pkg)
        val activity = startApp()
        // The page gets the served newer version; the last test shows version 1.0.0 gives "{}".
        assertTrue(bridge(activity).executeSync("app.getUpgradeInfo", null).contains(""""version":"1.1.0""""))
        // Callback key "u", message "false"; the last test sends "true" for the same command.
        bridge(activity).execute("app.upgrade", "u", "false")
        val upgrade = upgradeDialog(activity).mBinding
        // The dialog shows the version prefixed with "V" and the served description.
        assertEquals("V1.1.0", upgrade.ydyTextVersion.text.toString())
        assertEquals("Faster start", upgrade.ydyTextDesc.text.toString())

        // downloads with progress, then asks for the permission to install
        upgrade.ydyButtonUpgrade.performClick()
        // Without the right to install packages, the app first starts the settings screen for
        // unknown sources, after downloading.
        val started = shadowOf(activity)
        waitUntil { started.peekNextStartedActivity() != null }
        val ask = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.action)
        // The download reached 100 % and was saved under the cache as app-<version>.apk.
        assertEquals(100, upgrade.ydyProgressbar.progress)
        val saved = context.cacheDir.resolve("app-upgrade/app-1.1.0.apk")
        assertArrayEquals(pkg, saved.readBytes())
        // Granting the right and returning RESULT_OK makes the app start the installer.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        started.receiveResult(ask, Activity.RESULT_OK, null)
        waitUntil { started.peekNextStartedActivity() != null }
        assertInstaller(started.nextStartedActivity, pkg)

        // the package is already there: install it directly, or download it again
        upgrade.ydyButtonUpgrade.performClick()
        // With the package already saved, a second click shows the reinstall choices instead of
        // downloading.
        waitUntil { upgrade.ydyReinstall.visibility == View.VISIBLE }
        upgrade.ydyInstallDirectly.performClick()
        // Installing directly starts the installer at once, so no wait is needed before reading
        // it.
        assertInstaller(started.nextStartedActivity, pkg)
        // The saved file is spoiled; downloading again must replace it with the served bytes,
        // which assertInstaller checks through the installer's URI.
        saved.writeText("broken")
        upgrade.ydyButtonUpgrade.performClick()
        waitUntil { upgrade.ydyReinstall.visibility == View.VISIBLE }
        upgrade.ydyDownloadAgain.performClick()
        waitUntil { started.peekNextStartedActivity() != null }
        assertInstaller(started.nextStartedActivity, pkg)
    }

    @Test
    fun enforcedUpgradeCannotBeDismissedAndStaysAfterFailedDownload() {
        // Enforced, and no package is served, so the download fails.
        serveUpdate("2.0.0", enforce = true)
        val activity = startApp()
        bridge(activity).execute("app.upgrade", "u", "false")
        val dialog = upgradeDialog(activity)
        // Back does not dismiss an enforced dialog; after the failure toast it is still showing
        // with its upgrade button visible for another try.
        dialog.dialog!!.onBackPressed()
        dialog.mBinding.ydyButtonUpgrade.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Upgrade failed") == true }
        assertTrue(dialog.dialog!!.isShowing)
        assertEquals(View.VISIBLE, dialog.mBinding.ydyButtonUpgrade.visibility)
    }

    @Test
    fun noNewerVersionGivesNoUpgradeToast() {
        // 1.0.0 gives no upgrade: the page gets "{}", and the upgrade command only shows a toast
        // without adding a dialog.
        serveUpdate("1.0.0")
        val activity = startApp()
        assertEquals("{}", bridge(activity).executeSync("app.getUpgradeInfo", null))
        bridge(activity).execute("app.upgrade", "u", "true")
        waitUntil { ShadowToast.getTextOfLatestToast() == "No update available" }
        assertTrue(activity.supportFragmentManager.fragments.none { it is UpgradeDialog })
    }

    @Test
    fun pageDownloadsGoToDownloadManagerAndPackageInstallsWhenComplete() {
        val pkg = ByteArray(3000) { it.toByte() }
        // Served files: a 3000-byte package and a text file.
        Files.createDirectories(data.resolve("files"))
        Files.write(data.resolve("files/tool.apk"), pkg)
        Files.writeString(data.resolve("files/notes.txt"), "notes")
        val activity = startApp()
        val listener = shadowOf(shownApplet(activity)!!.webView!!).downloadListener
        // The text download must show no dialog; the package download shows a progress dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        listener.onDownloadStart(backend.url() + "files/notes.txt", "", null, "text/plain", 5)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
        listener.onDownloadStart(backend.url() + "files/tool.apk", "", null, APK, pkg.size.toLong())
        val progress = ShadowDialog.getLatestDialog()
        assertTrue(progress.isShowing)

        // the system downloads both and tells the app
        val manager = shadowOf(context.getSystemService(DownloadManager::class.java))
        // Both downloads were handed to the download manager, with ids 0 and 1 in call order.
        assertEquals(2, manager.requestCount)
        val requests = (0L..1L).map { shadowOf(manager.getRequest(it)) }
        // Each destination file is named after the last segment of its URL.
        assertEquals(listOf("notes.txt", "tool.apk"), requests.map { it.destination.lastPathSegment })
        // Plays the system's part: fetch each URL, mark it fully downloaded and record the served
        // content type, which TypedDownloadManager returns for the finished download.
        requests.forEach { request ->
            val conn = URL(request.uri.toString()).openConnection()
            request.totalSize = conn.getInputStream().use { it.readBytes() }.size.toLong()
            request.bytesSoFar = request.totalSize
            manager.getRequest(request.id).setMimeType(conn.contentType)
            request.status = DownloadManager.STATUS_SUCCESSFUL
        }
        // The package request carries the served size, 3000.
        assertEquals(pkg.size.toLong(), requests[1].totalSize)
        // The progress bar follows bytesSoFar over totalSize, here 3000/3000 = 100.
        waitUntil { progress.findViewById<ProgressBar>(R.id.progressBar)!!.progress == 100 }
        // Sends the completion broadcast for one id, runs the main looper, and returns the
        // activity the application started next, or null.
        val complete = { id: Long ->
            context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(context.packageName)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(context as Application).nextStartedActivity
        }
        // Completing the package download closes the progress dialog and starts a typed installer
        // whose URI ends with the download id 1.
        val installer = complete(1)
        assertFalse(progress.isShowing)
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals(APK, installer.type)
        assertEquals(1L, installer.data!!.lastPathSegment!!.toLong())
        // Completing the text download starts nothing.
        assertNull(complete(0))
    }
}
