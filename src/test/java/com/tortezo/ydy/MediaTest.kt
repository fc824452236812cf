/*
 * Drives the page's capture and choose commands end to end. A command runs through the page's
 * bridge and its permission request is granted. The activity started for a result is then built
 * from its intent, driven through its views and the camera or microphone shadows, and its result
 * is handed back to the main activity. The page's answer is read from the last script its WebView
 * evaluated, and a returned temporary URL is loaded back through the WebView client to compare
 * bytes. The answered field holds the last permission request handled, so each grant waits for a
 * newer one.
 */
package com.tortezo.ydy

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.AudioRecord
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.widget.ImageView
import com.google.gson.JsonParser
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.PictureFormat
import com.otaliastudios.cameraview.controls.WhiteBalance
import com.otaliastudios.cameraview.engine.CameraEngine
import com.otaliastudios.cameraview.size.Size
import com.tortezo.hyydy.media.CameraActivity
import com.tortezo.hyydy.media.R
import com.tortezo.hyydy.media.VoiceRecorderActivity
import com.tortezo.hyydy.media.utils.Mp3Recorder
import com.tortezo.ydy.provider.FileProvider
import com.tortezo.ydy.ui.YDYMainActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/**
 * Activity.requestPermissions starts an activity with this action, so it is skipped when looking
 * for the screen the app starts next.
 */
private const val REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS"

/** The applet page's capture and choose calls, run through the activities the app starts. */
class MediaTest : AppTest() {
    /**
     * Set by openPage, which every test except the two run directly on activities must call first.
     */
    private lateinit var main: YDYMainActivity
    private lateinit var page: AppletFragment
    /**
     * Counts bridge calls so each one gets a fresh callback key.
     */
    private var calls = 0
    /**
     * The last permission request already granted or denied, so the next wait accepts only a newer
     * request.
     */
    private var answered: ShadowActivity.PermissionsRequest? = null
    /**
     * A real 4 by 4 JPEG, used as the picture the camera takes and compared with the bytes the
     * page later loads.
     */
    private val jpeg by lazy {
        ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
    }

    private fun openPage() {
        main = startApp()
        page = shownApplet(main)!!
    }

    /** Calls [command] through the page's bridge; returns the callback key. */
    private fun call(command: String, message: String): String {
        // Keys are 1, 2, 3 and so on, in call order.
        val key = "${++calls}"
        bridge(page).execute(command, key, message)
        return key
    }

    /** The data the page's callback for [key] receives. */
    private fun pageResult(key: String): String? {
        // The answer arrives as a script that calls the callback with the key and a JSON object.
        // The prefix and the closing parenthesis are stripped before the object is parsed.
        val prefix = "_YDY_.callback('$key', "
        waitUntil { shadowOf(page.webView).lastEvaluatedJavascript?.startsWith(prefix) == true }
        val json = JsonParser.parseString(shadowOf(page.webView).lastEvaluatedJavascript.removePrefix(prefix).removeSuffix(")")).asJsonObject
        // An error field fails the test. A missing or null data field gives null.
        assertFalse(json.toString(), json.has("error"))
        return json.get("data")?.takeUnless { it.isJsonNull }?.asString
    }

    /** What the page loads from [url] (e.g. an <img src>). */
    private fun load(url: String): ByteArray =
        shadowOf(page.webView).webViewClient.shouldInterceptRequest(page.webView, webRequest(url))!!.data.readBytes()

    /** The user grants what the app asks for; returns the activity it then starts for a result. */
    private fun grantAndGetStarted(): Intent {
        // Waits for a request other than the one last answered. It grants that request's
        // permissions in the shadow and passes an all-zero results array, which means
        // PERMISSION_GRANTED for each permission.
        waitUntil { shadowOf(main).lastRequestedPermission.let { it != null && it !== answered } }
        val request = shadowOf(main).lastRequestedPermission.also { answered = it }
        shadowOf(context).grantPermissions(*request.requestedPermissions)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        // The permission request itself shows up as a started activity, so the wait skips it and
        // returns the screen the app starts after it.
        waitUntil { shadowOf(main).peekNextStartedActivityForResult()?.intent.let { it != null && it.action != REQUEST_PERMISSIONS } }
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** Runs [intent] in the activity the system resolves it to, and hands its result back for [started]. */
    private fun <T : Activity> run(started: Intent, intent: Intent, cls: Class<T>, drive: (T) -> Unit) {
        // An explicit component names the class directly. Otherwise the package manager resolves
        // the intent as the system would, and the result must be cls.
        val resolved = intent.component?.className ?: context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(cls.name, resolved)
        // The activity is built from a copy of the intent pointed at the resolved class, so the
        // intent passed in is not changed.
        val activity = Robolectric.buildActivity(cls, Intent(intent).setClassName(context, resolved)).setup().get()
        drive(activity)
        waitUntil { activity.isFinishing }
        // The activity's result code and data go to the main activity as the answer to started.
        // started can differ from the intent that was run, as with a chooser and the capture it
        // offers.
        shadowOf(main).receiveResult(started, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
    }

    /** The camera device: CameraView's engine callbacks. */
    private fun camera(activity: CameraActivity) = CameraView::class.java.getDeclaredField("mCameraCallbacks")
        .apply { isAccessible = true }.get(activity.mBinding.ydyCamera) as CameraEngine.Callback

    /**
     * Makes an instance through the declared no-argument constructor, made accessible, and then
     * fills its fields.
     */
    private fun <T> stub(cls: Class<T>, fill: T.() -> Unit): T = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance().apply(fill)

    private fun takePicture(activity: CameraActivity) {
        activity.mBinding.ydyTake.performClick()
        // The engine callback gets the picture as though the camera had taken it, and the preview
        // must show before OK accepts it.
        camera(activity).dispatchOnPictureTaken(stub(PictureResult.Stub::class.java) {
            data = jpeg; size = Size(4, 4); format = PictureFormat.JPEG; facing = Facing.BACK; isSnapshot = true
        })
        waitUntil { activity.mBinding.ydyPreview.visibility == View.VISIBLE }
        activity.mBinding.ydyOk.performClick()
    }

    /** The camera hands over a recording of [video], once Take was clicked, and the preview shows. */
    private fun videoTaken(activity: CameraActivity, video: ByteArray, name: String) = activity.cacheDir.resolve("image/$name").also { file ->
        file.writeBytes(video)
        // The file is written into the activity's image cache folder and given to the engine
        // callback as a finished recording.
        camera(activity).dispatchOnVideoTaken(stub(VideoResult.Stub::class.java) { this.file = file; size = Size(4, 4); isSnapshot = true })
        waitUntil { activity.mBinding.ydyPreview.visibility == View.VISIBLE }
    }

    private fun recordVideo(activity: CameraActivity, video: ByteArray, maxDuration: Int) {
        activity.mBinding.ydyTake.performClick()
        // The page gives maxDuration in seconds and the camera view holds milliseconds, so 5
        // becomes 5000 and the default shows as 60000.
        assertEquals(maxDuration, activity.mBinding.ydyCamera.videoMaxDuration)
        val file = videoTaken(activity, video, "mov-recorded.mp4")
        activity.mBinding.ydyOk.performClick()
        // After OK, the recorded cache file no longer exists.
        assertFalse(file.exists())
    }

    /**
     * The resource id the view's drawable was created from, used to check which icon a control
     * shows.
     */
    private fun drawable(view: ImageView) = shadowOf(view.drawable).createdFromResId

    @Test
    fun captureImageControlsTheCameraAndReturnsThePicture() {
        openPage()
        val key = call("utils.captureImage", "{}")
        val started = grantAndGetStarted()
        run(started, started, CameraActivity::class.java) {
            val b = it.mBinding
            // In picture mode, the flash, HDR and white balance bars each open from their button,
            // and picking an option sets the camera and the button's icon.
            assertEquals(Mode.PICTURE, b.ydyCamera.mode)
            b.ydyFlash.performClick()
            assertEquals(View.VISIBLE, b.ydyFlashBar.visibility)
            b.ydyFlashOn.performClick()
            b.ydyHdr.performClick()
            b.ydyHdrOn.performClick()
            b.ydyWb.performClick()
            b.ydyWbIridescent.performClick()
            waitUntil { drawable(b.ydyWb) == R.drawable.ydy_media_ic_wb_iridescent }
            // Picking the iridescent white balance option sets FLUORESCENT on the camera view.
            assertEquals(listOf(Flash.ON, Hdr.ON, WhiteBalance.FLUORESCENT), listOf(b.ydyCamera.flash, b.ydyCamera.hdr, b.ydyCamera.whiteBalance))
            assertEquals(listOf(R.drawable.ydy_media_ic_flash_on, R.drawable.ydy_media_ic_hdr_on), listOf(drawable(b.ydyFlash), drawable(b.ydyHdr)))
            assertEquals(View.VISIBLE, b.ydyCameraControl.visibility)
            // After the flip to the front camera, the flash button is hidden.
            b.ydyFlipCamera.performClick()
            assertEquals(Facing.FRONT, b.ydyCamera.facing)
            assertEquals(View.GONE, b.ydyFlash.visibility)
            takePicture(it)
        }
        val url = pageResult(key)!!
        // The page gets a temporary URL under the login applet, named pic- followed by a 17-digit
        // number.
        assertTrue(url, url.matches(Regex("tortezo-app-temp://international-login/image/pic-\\d{17}\\.jpeg")))
        assertArrayEquals(jpeg, load(url))
    }

    @Test
    fun captureVideoRecordsWithTheMaxDuration() {
        openPage()
        val key = call("utils.captureVideo", "{\"maxDuration\":5}")
        val started = grantAndGetStarted()
        val video = "video frames".toByteArray()
        run(started, started, CameraActivity::class.java) {
            val b = it.mBinding
            // In video mode the flash starts off, and the flash, HDR and white balance controls
            // are hidden.
            assertEquals(Mode.VIDEO, b.ydyCamera.mode)
            assertEquals(Flash.OFF, b.ydyCamera.flash)
            assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(b.ydyFlashOn.visibility, b.ydyHdr.visibility, b.ydyWb.visibility))
            // a recording taken back: OK before recording again gives nothing
            b.ydyTake.performClick()
            // Undo discards the recording, so the OK right after it does nothing and the activity
            // stays open.
            videoTaken(it, video, "mov-undone.mp4")
            b.ydyUndo.performClick()
            b.ydyOk.performClick()
            assertFalse(it.isFinishing)
            recordVideo(it, video, 5000)
        }
        val url = pageResult(key)!!
        assertTrue(url, url.matches(Regex("tortezo-app-temp://international-login/video/mov-\\d{17}\\.mp4")))
        assertArrayEquals(video, load(url))
    }

    @Test
    fun captureAudioReturnsAnMp3() {
        openPage()
        val key = call("utils.captureAudio", "{}")
        val started = grantAndGetStarted()
        val delivered = AtomicInteger()
        var mic: AudioRecord? = null
        // The provider hands over each AudioRecord the recorder creates, kept in mic so the test
        // can check it is released later. The source fills every read with a sine wave until 44100
        // samples have gone out.
        ShadowAudioRecord.setSourceProvider { mic = it; object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // a second of a 440 Hz tone, then the microphone goes quiet
                val at = delivered.get()
                // After the tone, reads return no samples and sleep briefly, so the recorder keeps
                // polling a silent microphone.
                if (at >= 44100) return 0.also { Thread.sleep(10) }
                // A step of 0.0627 per sample is about 2π·440/44100, which gives a 440 Hz tone at
                // a 44100 Hz sample rate.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (sin((at + i) * 0.0627) * 8000).toInt().toShort()
                delivered.addAndGet(sizeInShorts)
                return sizeInShorts
            }
        } }
        run(started, started, VoiceRecorderActivity::class.java) {
            val b = it.mBinding
            // The recorder writes into a sound folder in the activity's cache, and the single file
            // there is the recording.
            val recording = { it.cacheDir.resolve("sound").listFiles()?.singleOrNull() }
            // The first OK starts recording. The second OK, once the tone is used up and the file
            // has grown, stops it.
            b.ydyOk.performClick()
            // stops once the second of tone is encoded (about 6 KB at the encoder's rate)
            waitUntil { delivered.get() >= 44100 && b.ydyOk.isEnabled && (recording()?.length() ?: 0) > 4000 }
            b.ydyOk.performClick()
            waitUntil { b.ydyUndo.visibility == View.VISIBLE && b.ydyOk.isEnabled }
            // After the stop, the microphone has been released and OK shows the icon for using the
            // recording.
            assertEquals(AudioRecord.STATE_UNINITIALIZED, mic!!.state)
            assertEquals(R.drawable.ydy_media_use_record, drawable(b.ydyOk))
            // A 500 ms duration registered for the recording's path lets the shadow player prepare
            // it and finish playback.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording()!!.path), ShadowMediaPlayer.MediaInfo(500, 0))
            val players = mutableListOf<ShadowMediaPlayer>()
            ShadowMediaPlayer.setCreateListener { _, player -> players.add(player) }
            // Tapping the mic icon plays the recording and shows the stop icon until playback
            // ends.
            b.ydyIconMic.performClick()
            assertEquals(R.drawable.ydy_media_stop_play_voice, drawable(b.ydyIconMic))
            waitUntil { drawable(b.ydyIconMic) == R.drawable.ydy_media_play_voice }
            // playing again lets the first player go
            b.ydyIconMic.performClick()
            // The second play ends the first player before a new one is made.
            assertEquals(ShadowMediaPlayer.State.END, players[0].state)
            // OK now returns the recording as the result.
            b.ydyOk.performClick()
        }
        val url = pageResult(key)!!
        assertTrue(url, url.matches(Regex("tortezo-app-temp://international-login/audio/snd-\\d{17}\\.mp3")))
        val mp3 = load(url)
        assertTrue(mp3.size > 4000)
        // an MPEG audio frame sync, and the VBR tag that writeVbrTag puts in the first frame
        assertEquals(0xFF, mp3[0].toInt() and 0xFF)
        assertEquals(0xE0, mp3[1].toInt() and 0xE0)
        // The first 200 bytes are read as single-byte text, so the tag's ASCII name can be
        // searched for.
        val head = String(mp3, 0, 200, Charsets.ISO_8859_1)
        assertTrue(head, head.contains("Info") || head.contains("Xing"))
    }

    @Test
    fun deniedOrAbandonedCaptureGivesThePageNull() {
        openPage()
        // Denying the camera gives the page null and a toast naming the denied permission. The
        // permission request stays the last started activity, since no camera screen is started.
        var key = call("utils.captureImage", "{}")
        waitUntil { shadowOf(main).lastRequestedPermission != null }
        val request = shadowOf(main).lastRequestedPermission.also { answered = it }
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertNull(pageResult(key))
        assertEquals("Permission denied: android.permission.CAMERA", ShadowToast.getTextOfLatestToast())
        assertEquals(REQUEST_PERMISSIONS, shadowOf(main).peekNextStartedActivityForResult().intent.action)

        key = call("utils.captureAudio", "{}")
        val started = grantAndGetStarted()
        // Leaving the recorder with back gives no result, which the page receives as null.
        run(started, started, VoiceRecorderActivity::class.java) { it.onBackPressed() }
        assertNull(pageResult(key))
    }

    @Test
    fun captureToAnOutputThatCannotOpenGivesNoResult() {
        // The output URI points into a folder that is never created, so both screens finish with
        // RESULT_CANCELED instead of returning data.
        val output = Uri.fromFile(context.cacheDir.resolve("missing/capture")).toString()
        val camera = Robolectric.buildActivity(CameraActivity::class.java, Intent().putExtra(CameraActivity.OUTPUT_URI, output)).setup().get()
        takePicture(camera)
        assertEquals(listOf(true, Activity.RESULT_CANCELED), listOf(camera.isFinishing, shadowOf(camera).resultCode))
        val voice = Robolectric.buildActivity(VoiceRecorderActivity::class.java, Intent().putExtra(VoiceRecorderActivity.OUTPUT_URI, output)).setup().get()
        val b = voice.mBinding
        // A source that never gives samples, so the recording has no sound in it.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean) = 0.also { Thread.sleep(10) }
        })
        // Start, stop, then OK to use the recording. Writing to the output fails and the screen
        // finishes cancelled.
        b.ydyOk.performClick()
        waitUntil { b.ydyIconMic.visibility == View.VISIBLE }
        b.ydyOk.performClick()
        waitUntil { b.ydyUndo.visibility == View.VISIBLE }
        b.ydyOk.performClick()
        assertEquals(listOf(true, Activity.RESULT_CANCELED), listOf(voice.isFinishing, shadowOf(voice).resultCode))
    }

    @Test
    fun mp3RecorderEncodesWhatWasQueuedBeforeTheStop() {
        val file = context.cacheDir.resolve("queued.mp3")
        var ended = false
        // The callback sets ended, and the test waits on that to know the encoding finished.
        val recorder = Mp3Recorder.startRecording(file, 44100, 32000, 4410) { ended = true }
        // a second of a 440 Hz tone, queued at once, then the stop
        repeat(10) { n -> recorder.write(ShortArray(4410) { (sin((n * 4410 + it) * 0.0627) * 8000).toInt().toShort() }) }
        recorder.stopRecording()
        waitUntil { ended }
        assertTrue("${file.length()}", file.length() > 4000)
    }

    @Test
    fun chooseFileCopiesThePickedContentAndCancelGivesNull() {
        openPage()
        // a document that a picker serves through a content provider
        val picked = context.cacheDir.resolve("app-upgrade/notes.txt").apply { parentFile!!.mkdirs(); writeText("picked notes") }
        var key = call("utils.chooseFile", "{\"acceptTypes\":[\"text/plain\"]}")
        var started = grantAndGetStarted()
        // A single accepted type becomes the type of a GET_CONTENT intent.
        assertEquals(Intent.ACTION_GET_CONTENT, started.action)
        assertEquals("text/plain", started.type)
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, Intent().setData(FileProvider.getUriForFile(context, picked)))
        val url = pageResult(key)!!
        // The copy gets a temporary URL under data, with a 17-digit name and the picked file's
        // extension.
        assertTrue(url, url.matches(Regex("tortezo-app-temp://international-login/data/\\d{17}\\.txt")))
        assertEquals("picked notes", String(load(url)))

        key = call("utils.chooseFile", "{}")
        started = grantAndGetStarted()
        // A cancelled pick gives the page null.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null)
        assertNull(pageResult(key))

        // two types: the picker is asked for either
        call("utils.chooseFile", "{\"acceptTypes\":[\"image/*\",\"video/*\"]}")
        started = grantAndGetStarted()
        assertEquals("*/*", started.type)
        assertArrayEquals(arrayOf("image/*", "video/*"), started.getStringArrayExtra(Intent.EXTRA_MIME_TYPES))
    }

    @Test
    fun chooseFileOrCaptureOffersTheCameraForImages() {
        openPage()
        val key = call("utils.chooseFileOrCapture", "{\"acceptTypes\":[\"image/*\"]}")
        val chooser = grantAndGetStarted()
        // For images, the chooser wraps a picker intent and offers the camera screen's image
        // capture as its one extra choice. Running that capture answers the chooser's request.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf(CameraActivity.ACTION_IMAGE_CAPTURE), captures.map { it.action })
        run(chooser, captures[0], CameraActivity::class.java) { takePicture(it) }
        val url = pageResult(key)!!
        // The captured picture comes back as a .jpg under data, with the same bytes that were
        // taken.
        assertTrue(url, url.matches(Regex("tortezo-app-temp://international-login/data/\\d{17}\\.jpg")))
        assertArrayEquals(jpeg, load(url))
    }

    @Test
    fun fileInputGetsARecordedVideo() {
        openPage()
        var chosen: Array<Uri>? = null
        // File chooser parameters asking for a single mp4 video, with capture turned off.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("video/mp4")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent(): Intent? = null
        }
        val webView = page.webView!!
        // The chrome client accepts the request and, for a video type, offers only the video
        // capture action.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { chosen = it }, params))
        val chooser = grantAndGetStarted()
        val captures = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!!.map { it as Intent }
        assertEquals(listOf(CameraActivity.ACTION_VIDEO_CAPTURE), captures.map { it.action })
        val video = "input video".toByteArray()
        run(chooser, captures[0], CameraActivity::class.java) { recordVideo(it, video, 60000) }
        waitUntil { chosen != null }
        // The input gets a single content URI whose stream holds the recorded bytes.
        assertArrayEquals(video, context.contentResolver.openInputStream(chosen!!.single())!!.readBytes())
        // the screen's own video action opens it for video without a mode
        assertEquals(Mode.VIDEO, Robolectric.buildActivity(CameraActivity::class.java, Intent(CameraActivity.ACTION_VIDEO_CAPTURE)).setup().get().mBinding.ydyCamera.mode)
    }
}
