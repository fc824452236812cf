/*
 * Tests that preview links open PDFActivity and show PDFs, images, video and audio fetched from
 * the test backend, or show the not-found image when that fails. Each test writes its files with
 * serve, follows a link through preview, and waits on the activity's views. preview pops the
 * started intent it builds from, so each later call sees only the next one. The cache checks
 * rebuild the cache file names from the activity's url extra, so they hold only while that naming
 * stays in step with the app.
 */
package com.tortezo.ydy

import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.test.platform.app.InstrumentationRegistry
import com.google.android.exoplayer2.ExoPlayer
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.CredentialSimple
import com.tortezo.ydy.api.module.login
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.ui.PDFActivity
import com.tortezo.ydy.utils.Encryptor
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** tortezo://preview and file-preview links opening PDFActivity, with the files served by the backend stand-in. */
class PreviewTest : LinkBase() {
    /**
     * A minimal PDF whose page tree declares /Count 2, which is the page count that showsPages
     * waits for.
     */
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n" +
        "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 /MediaBox [0 0 200 300] >> endobj\n" +
        "3 0 obj << /Type /Page /Parent 2 0 R >> endobj\n4 0 obj << /Type /Page /Parent 2 0 R >> endobj\n" +
        "trailer << /Root 1 0 R >>\n%%EOF\n"

    /**
     * Writes the bytes under data/files/<name>, creating the folder on first use; the backend then
     * answers requests for files/<name> with them.
     */
    private fun serve(name: String, bytes: ByteArray) = Files.write(Files.createDirectories(data.resolve("files")).resolve(name), bytes)

    /**
     * Builds an absolute backend address and percent-encodes it, so it fits as one value in a
     * link's url query parameter.
     */
    private fun encode(url: String) = Uri.encode("http://localhost:8480/$url")

    /** Follows [link] to the PDFActivity it started. */
    private fun preview(link: String): PDFActivity {
        // link opens the link from the launcher activity; the preview screen is then started for a
        // result, not shown directly.
        val activity = link(link)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Builds and sets up the PDFActivity from the intent that was started, since Robolectric
        // only records that intent and does not launch it.
        return Robolectric.buildActivity(PDFActivity::class.java, shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
    }

    /**
     * Signs in as demo and blocks until the call returns, so later links carry that account's
     * ticket or cookie.
     */
    private fun login() = runBlocking { Api.auth.login(CredentialSimple(app.config.appId, "demo", "demo123", 0), app.config.deviceInfo) }

    /**
     * Cache files are named by the MD5 hex of the activity's url extra, with .pdf for the download
     * and .json beside it.
     */
    private fun cached(shown: PDFActivity, ext: String) =
        File(context.cacheDir, "pdf/" + Encryptor.md5String(shown.intent.getStringExtra("url")!!.toByteArray()) + ext)

    /**
     * The toolbar counts as shown only while its top is tied to the parent's top; hiding it
     * changes that constraint.
     */
    private fun toolbarShown(shown: PDFActivity) =
        (shown.viewBinding.ydyAppToolbar.layoutParams as ConstraintLayout.LayoutParams).topToTop == ConstraintSet.PARENT_ID

    private fun showsPages(shown: PDFActivity) = waitUntil { shown.viewBinding.ydyPdfview.pageCount == 2 }

    @Test
    fun pdfPreviewsDownloadToTheCacheAndShowTheirPages() {
        serve("doc.pdf", pdf.toByteArray())
        login()
        // The token placeholder in the address must be swapped for a ticket before the download
        // starts.
        var shown = preview("tortezo://preview?url=" + encode("files/doc.pdf?t=__YDY_TOKEN__"))
        showsPages(shown)
        // The ticket in the final url's t parameter resolves at the backend to demo, the account
        // login() signed in.
        assertEquals("demo", backend.ticketAccount(Uri.parse(shown.intent.getStringExtra("url")).getQueryParameter("t")))
        assertTrue(cached(shown, ".pdf").isFile && cached(shown, ".json").isFile)
        // With no title parameter, the toolbar shows the file name taken from the address.
        assertEquals("doc.pdf", shown.viewBinding.ydyAppToolbar.title)

        // file-preview converts through the backend; the second open comes from the cache
        repeat(2) {
            shown = preview("tortezo://file-preview?appId=docs&title=Report&url=files%2Fdoc.pdf")
            showsPages(shown)
        }
        // A relative url is sent to the convert endpoint with the appId appended, and it stays
        // encoded.
        assertEquals("http://localhost:8480/app/pdf/convert?url=files%2Fdoc.pdf&appId=docs", shown.intent.getStringExtra("url"))
        // Only one convert request across two opens proves the second one was read from the cache.
        assertEquals(1, backend.requests("/app/pdf/convert").count { "doc.pdf" in it.uri() })
        assertEquals("Report", shown.viewBinding.ydyAppToolbar.title)

        // A file in the applet's data folder is previewed through appId plus file, and no download
        // is made.
        File(Applet.getAppDataDir("docs"), "local.pdf").apply { parentFile!!.mkdirs() }.writeText(pdf)
        shown = preview("tortezo://preview?appId=docs&file=local.pdf")
        showsPages(shown)
        assertEquals("local.pdf", shown.viewBinding.ydyAppToolbar.title)
    }

    @Test
    fun imagePreviewShowsThePhotoAndATapTogglesTheToolbar() {
        // A 30 by 20 PNG, so the width check below shows that the served image itself was decoded.
        serve("pic.png", ByteArrayOutputStream().also { ImageIO.write(BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray())
        // an absolute address is forwarded AES-encrypted with the app secret, a relative one as it is
        mapOf(encode("files/pic.png") to "forward?encUrl=", "files%2Fpic.png" to "forward?url=files%2Fpic.png").forEach { (url, sent) ->
            val shown = preview("tortezo://file-preview?type=image&url=$url")
            // Only the prefix is compared, because the encrypted value after encUrl= is not fixed
            // in this test.
            assertTrue(shown.intent.getStringExtra("url")!!.startsWith("http://localhost:8480/app/file/$sent"))
            val photo = shown.viewBinding.ydyPhotoView
            waitUntil { photo.isVisible }
            assertEquals(30, (photo.drawable as BitmapDrawable).bitmap.width)
            // An image opens with the toolbar hidden, and each tap on the photo flips it.
            assertFalse(toolbarShown(shown))
            photo.performClick()
            assertTrue(toolbarShown(shown))
            photo.performClick()
            assertFalse(toolbarShown(shown))
        }
    }

    @Test
    fun videoPlaysThroughTheProxyAndHlsAudioDirectlyBothWithTheCookie() {
        // Sixty-four zero bytes do not form a real video; the test checks only the request, the
        // cookie and the media item.
        serve("clip.mp4", ByteArray(64))
        serve("list.m3u8", "#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXTINF:1,\nseg.ts\n#EXT-X-ENDLIST\n".toByteArray())
        login()
        // Waits for the first request to path, checks that it carried the app_token cookie from
        // login(), and returns the address the player was given.
        fun played(shown: PDFActivity, path: String): String {
            waitUntil { backend.requests(path).isNotEmpty() }
            assertTrue(backend.requests(path)[0].header("Cookie")!!.contains("app_token="))
            assertTrue(shown.viewBinding.ydyPlayerView.isVisible)
            return shown.viewBinding.ydyPlayerView.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        }
        val video = preview("tortezo://preview?type=video&title=Clip&url=" + encode("files/clip.mp4"))
        // A video is played through the app's video proxy, not from the backend address.
        assertEquals(app.videoProxy.getProxyUrl("http://localhost:8480/files/clip.mp4"), played(video, "/files/clip.mp4"))
        assertEquals("Clip", video.viewBinding.ydyAppToolbar.title)
        // A video opens with the toolbar hidden.
        assertFalse(toolbarShown(video))
        // closing the screen lets the player go
        val player = video.viewBinding.ydyPlayerView.player as ExoPlayer
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(video)
        // The playback thread ending shows that destroying the activity released the player.
        waitUntil(5) { !player.playbackLooper.thread.isAlive }

        val audio = preview("tortezo://preview?type=audio&format=m3u8&url=" + encode("files/list.m3u8"))
        // An m3u8 audio stream skips the proxy and plays from the backend address as it is.
        assertEquals("http://localhost:8480/files/list.m3u8", played(audio, "/files/list.m3u8"))
        // For audio, the controller and the toolbar both stay visible.
        assertTrue(audio.viewBinding.ydyPlayerView.isControllerFullyVisible)
        assertTrue(toolbarShown(audio))
    }

    @Test
    fun failuresShowTheNotFoundImage() {
        serve("broken.pdf", "not a pdf".toByteArray())
        // A missing file gives a 404 toast and leaves no cache files behind.
        var shown = preview("tortezo://file-preview?url=files%2Fmissing.pdf")
        waitUntil { shown.viewBinding.ydyImageview.isVisible }
        assertTrue(toast()!!.contains("404"))
        assertFalse(cached(shown, ".pdf").exists() || cached(shown, ".json").exists())

        // A file that downloads but fails to open as a PDF shows the not-found image, and its
        // cached copy is removed.
        shown = preview("tortezo://preview?url=" + encode("files/broken.pdf"))
        waitUntil { shown.viewBinding.ydyImageview.isVisible }
        assertFalse(cached(shown, ".pdf").exists())

        // a local file that does not open is the applet's own: it stays
        val local = File(Applet.getAppDataDir("docs"), "bad.pdf").apply { parentFile!!.mkdirs(); writeText("not a pdf") }
        shown = preview("tortezo://preview?appId=docs&file=bad.pdf")
        waitUntil { shown.viewBinding.ydyImageview.isVisible }
        assertTrue(local.isFile)

        // A missing local file shows the not-found image in place of an empty PDF view.
        shown = preview("tortezo://preview?appId=docs&file=none.pdf")
        waitUntil { shown.viewBinding.ydyImageview.isVisible }
        assertFalse(shown.viewBinding.ydyPdfview.isVisible)

        // a local file without an app it belongs to opens nothing
        link("tortezo://preview?file=none.pdf")
        // The invalid-url toast shows, and the launcher starts no activity for the link.
        waitUntil { toast() == context.getString(R.string.ydy_url_invalid) }
        assertNull(shadowOf(main.get()).nextStartedActivityForResult)
    }
}
