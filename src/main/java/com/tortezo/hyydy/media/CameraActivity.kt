/*
 * Runs a single capture session: it takes one picture or one video with a CameraView, shows it in
 * a preview, and hands it back to the caller as an activity result. onCreate picks picture or
 * video mode from the intent and sets up the camera and every button. The camera listener stores
 * each capture in mResult, closes the camera and shows the preview. Undo reopens the camera. OK
 * writes the capture out and finishes with RESULT_OK, and Cancel or Back deletes any temporary
 * video. Flash, HDR and white-balance bars slide over the control bar, and an orientation listener
 * turns every view in mRotateViews to match how the device is held.
 */
package com.tortezo.hyydy.media

import android.app.Activity
import android.content.Intent
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.MotionEvent
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.ImageViewCompat
import com.tortezo.hyydy.media.databinding.YdyMediaActivityCameraBinding
import com.tortezo.hyydy.media.utils.AniUtils
import com.tortezo.hyydy.media.utils.SoundPlayer
import com.otaliastudios.cameraview.CameraListener
import com.otaliastudios.cameraview.CameraView
import com.otaliastudios.cameraview.PictureResult
import com.otaliastudios.cameraview.VideoResult
import com.otaliastudios.cameraview.controls.Engine
import com.otaliastudios.cameraview.controls.Facing
import com.otaliastudios.cameraview.controls.Flash
import com.otaliastudios.cameraview.controls.Hdr
import com.otaliastudios.cameraview.controls.Mode
import com.otaliastudios.cameraview.controls.WhiteBalance
import com.otaliastudios.cameraview.gesture.Gesture
import com.otaliastudios.cameraview.gesture.GestureAction
import java.io.File
import java.io.IOException
import java.util.Calendar

class CameraActivity : AppCompatActivity() {
    companion object {
        @JvmStatic
        val IMAGE = "image"
        @JvmStatic
        val VIDEO = "video"
        @JvmStatic
        val MODE = "mode"
        @JvmStatic
        val OUTPUT_URI = "output"
        @JvmStatic
        val MAX_DURATION = "duration"
        @JvmStatic
        val SNAPSHOT = "snapshot"

        @JvmStatic
        val ACTION_IMAGE_CAPTURE = "com.tortezo.hyydy.media.IMAGE_CAPTURE"
        @JvmStatic
        val ACTION_VIDEO_CAPTURE = "com.tortezo.hyydy.media.VIDEO_CAPTURE"
        @JvmStatic
        val CATEGORY_DEFAULT = "com.tortezo.hyydy.media.DEFAULT"
    }

    /**
     * Tints the option that matches the camera's current setting. clearHighlight removes the tint
     * again by passing a null tint list.
     */
    private fun highlight(imageView: ImageView) {
        ImageViewCompat.setImageTintList(imageView, ContextCompat.getColorStateList(this, R.color.ydy_media_camera_control_highlight))
    }
    private fun clearHighlight(vararg imageViews: ImageView) {
        imageViews.forEach {
            ImageViewCompat.setImageTintList(it, null)
        }
    }

    /**
     * Resolves the drawable against the activity theme, so themed attributes inside it apply.
     */
    private fun setImage(imageView: ImageView, @DrawableRes resId: Int) {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(resources, resId, this.theme))
    }

    private fun setupCameraIcon() {
        // icons are refreshed with a short delay after a camera setting changes
        mHandler.postDelayed(fun() {
            // Any Flash value not listed, and likewise any unlisted HDR or white-balance value
            // below, falls back to the auto or off icon.
            val flashIcon: Int = when (mBinding.ydyCamera.flash) {
                Flash.AUTO -> R.drawable.ydy_media_ic_flash_auto
                Flash.ON -> R.drawable.ydy_media_ic_flash_on
                Flash.OFF -> R.drawable.ydy_media_ic_flash_off
                Flash.TORCH -> R.drawable.ydy_media_ic_flash_torch
                else -> R.drawable.ydy_media_ic_flash_auto
            }
            mBinding.ydyFlash.setImageDrawable(ResourcesCompat.getDrawable(resources, flashIcon, this.theme))
            val hdrIcon = when (mBinding.ydyCamera.hdr) {
                Hdr.ON -> R.drawable.ydy_media_ic_hdr_on
                else -> R.drawable.ydy_media_ic_hdr_off
            }
            mBinding.ydyHdr.setImageDrawable(ResourcesCompat.getDrawable(resources, hdrIcon, this.theme))
            val wbIcon = when (mBinding.ydyCamera.whiteBalance) {
                WhiteBalance.AUTO -> R.drawable.ydy_media_ic_wb_auto
                WhiteBalance.CLOUDY -> R.drawable.ydy_media_ic_wb_cloudy
                WhiteBalance.DAYLIGHT -> R.drawable.ydy_media_ic_wb_sunny
                WhiteBalance.INCANDESCENT -> R.drawable.ydy_media_ic_wb_incandescent
                // FLUORESCENT is shown with the iridescent drawable, matching the ydyWbIridescent
                // button that selects it.
                WhiteBalance.FLUORESCENT -> R.drawable.ydy_media_ic_wb_iridescent
                else -> R.drawable.ydy_media_ic_wb_auto
            }
            mBinding.ydyWb.setImageDrawable(ResourcesCompat.getDrawable(resources, wbIcon, this.theme))
        }, 200)
    }

    /**
     * Raw string from the OUTPUT_URI extra. Null means the caller gave no destination.
     */
    private var captureFileUri: String? = null
    /**
     * Builds a name such as pic- plus a 14-digit timestamp plus milliseconds plus .jpeg, or
     * mov-…mp4, under cacheDir/image for both modes. It reads openMode, so it must run after
     * onCreate has set it. It does not create the directory; each caller runs mkdirs itself.
     */
    private fun generateFilePath(): String {
        val prefix = if (openMode == IMAGE) "pic-" else "mov-"
        val postfix = if (openMode == IMAGE) ".jpeg" else ".mp4"
        val now = Calendar.getInstance()
        // Pads the milliseconds to three digits so every name has the same width, for example 7
        // becomes 007.
        val milliseconds = now.get(Calendar.MILLISECOND).toString().padStart(3, '0')
        val fileName = prefix + DateFormat.format("yyyyMMddHHmmss", now) + milliseconds + postfix
        return cacheDir.resolve("image").resolve(fileName).path
    }
    /**
     * Inflated in onCreate. Every view access, including the camera getter, goes through it.
     */
    lateinit var mBinding: YdyMediaActivityCameraBinding
    /**
     * Bound to the main looper, so the delayed icon, preview and button updates run on the UI
     * thread.
     */
    private lateinit var mHandler: Handler
    /**
     * Every view listed here is rotated together by the orientation listener. The list is filled
     * once in onCreate.
     */
    internal val mRotateViews = mutableListOf<ImageView>()
    private lateinit var openMode: String
    private lateinit var mOrientationEventListener: OrientationEventListener
    /**
     * -1 stays in place when the intent carries no duration, which selects the unlimited recording
     * call.
     */
    private var maxVideoDuration: Int = -1

    // take pictures as snapshots instead of full captures
    private var snapshot: Boolean = false

    override fun onSaveInstanceState(outState: Bundle, outPersistentState: PersistableBundle) {
        // instance state is not saved
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // instance state is not restored
    }

    /**
     * Deletes a recorded but unaccepted video before the default back handling. No result is set
     * here, so the caller gets the default canceled result.
     */
    override fun onBackPressed() {
        deleteTempFile()
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the sensor callbacks that enable() started at the end of onCreate. It relies on
        // onCreate having initialized the listener.
        mOrientationEventListener.disable()
    }
    /**
     * Holds the latest picture or video result. The camera listener writes it, Undo clears the
     * video, and OK reads it.
     */
    private val mResult = CameraResult()
    /**
     * Only video mode has a file to remove. A picture is kept in memory as PictureResult data
     * until OK writes it out.
     */
    private fun deleteTempFile() {
        if (openMode == VIDEO) {
            mResult.videoResult?.file?.delete()
        }
    }
    private val ydyCamera: CameraView get() = mBinding.ydyCamera
    /**
     * For screenW 1000, the animation runs from 800 to 1000. translationX = it - screenW then
     * moves the bar from -200 to 0, so it slides in from the left, and onEnd pins it at 0.
     */
    private fun showSelectionBar(bar: ViewGroup) {
        bar.visibility = View.VISIBLE
        val screenW = mBinding.root.width
        AniUtils.animate(from = screenW / 5 * 4, to = screenW, onUpdate = {
            bar.translationX = (it - screenW).toFloat()
        }, onEnd = {
            bar.translationX = 0F
        })
    }
    /**
     * Returning early when the control bar is already visible keeps each touch on the preview from
     * replaying the animation. Otherwise it hides all three selection bars first, so only the
     * control bar shows.
     */
    private fun restoreControlBar() {
        if (mBinding.ydyCameraControl.visibility == View.VISIBLE) {
            return
        }
        mBinding.ydyFlashBar.visibility = View.GONE
        mBinding.ydyHdrBar.visibility = View.GONE
        mBinding.ydyWbBar.visibility = View.GONE
        val bar = mBinding.ydyCameraControl
        bar.visibility = View.VISIBLE
        val screenW = mBinding.root.width
        // For width 900, the values run from 600 to 900. screenW - it moves the bar from 300 to 0,
        // so it slides in from the right.
        AniUtils.animate(from = mBinding.root.width / 3 * 2, to = mBinding.root.width, onUpdate = {
            bar.translationX = (screenW - it).toFloat()
        }, onEnd = {
            bar.translationX = 0F
        })
    }

    /**
     * Reads openMode, so onCreate must set the mode before calling it. setLifecycleOwner lets
     * CameraView open and close with the activity lifecycle, and explicit close/open calls are
     * only made around the preview.
     */
    private fun initCamera(v: CameraView) {
        v.setKeepScreenOn(true)
        v.setEngine(Engine.CAMERA2)
        v.mapGesture(Gesture.PINCH, GestureAction.ZOOM)
        v.setPlaySounds(false)
        if (openMode == IMAGE) {
            v.setMode(Mode.PICTURE)
            v.setFlash(Flash.AUTO)
        } else {
            v.setMode(Mode.VIDEO)
            v.setFlash(Flash.OFF)
        }
        v.setLifecycleOwner(this)
        // A touch-down on the preview closes any open selection bar. Returning false leaves the
        // event to CameraView, so pinch-to-zoom still works.
        v.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    restoreControlBar()
                }
                else -> {}
            }
            false
        }
        v.addCameraListener(object: CameraListener() {
            // Resets the take icon from stop back to record and closes the camera while the
            // preview is up. Starting playback is posted so it runs after the preview views are
            // made visible.
            override fun onVideoTaken(result: VideoResult) {
                super.onVideoTaken(result)
                mResult.videoResult = result
                setImage(mBinding.ydyTake, R.drawable.ydy_media_ic_take_video)
                v.close()
                mBinding.ydyPreviewVideo.visibility = View.VISIBLE
                mBinding.ydyPreview.visibility = View.VISIBLE
                val uri = Uri.fromFile(result.file)
                mHandler.post {
                    mBinding.ydyPreviewVideo.setVideoURI(uri)
                    mBinding.ydyPreviewVideo.start()
                }
            }

            override fun onVideoRecordingStart() {
                super.onVideoRecordingStart()
                println("onVideoRecordingStart")
            }

            override fun onVideoRecordingEnd() {
                super.onVideoRecordingEnd()
                println("onVideoRecordingEnd")
            }

            // The camera is closed at once. The preview only appears 500 ms after the bitmap is
            // decoded, and the 1-second debounce on the take button covers that gap.
            override fun onPictureTaken(result: PictureResult) {
                super.onPictureTaken(result)
                mResult.pictureResult = result
                v.close()
                result.toBitmap { bitmap ->
                    mBinding.ydyPreviewPicture.setImageBitmap(bitmap)
                    mHandler.postDelayed({
                        mBinding.ydyPreviewPicture.visibility = View.VISIBLE
                        mBinding.ydyPreview.visibility = View.VISIBLE
                    }, 500)
                }
            }
        })
    }
    /**
     * The order matters: the handler and intent values must be set before initCamera and
     * setupCameraIcon read openMode and mHandler, and the binding must be inflated before any view
     * is touched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mHandler = Handler(mainLooper)
        // An explicit MODE extra wins. Without it, either video-capture action selects VIDEO and
        // anything else selects IMAGE.
        openMode = if (intent.getStringExtra(MODE) != null) intent.getStringExtra(MODE)!! else {
            if (intent.action == MediaStore.ACTION_VIDEO_CAPTURE || intent.action == ACTION_VIDEO_CAPTURE) VIDEO else IMAGE
        }
        captureFileUri = intent.getStringExtra(OUTPUT_URI)
        maxVideoDuration = intent.getIntExtra(MAX_DURATION, -1)
        snapshot = intent.getBooleanExtra(SNAPSHOT, false)
        run {// lay the window out under the display cutout
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val lp = window.attributes
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // From API R on, the window uses the ALWAYS cutout mode. On API P and Q it
                    // uses SHORT_EDGES.
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                } else {
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                }
                window.attributes = lp
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.attributes.setFitInsetsTypes(WindowInsets.Type.statusBars())
                window.setDecorFitsSystemWindows(false)
            } else {
                // Below API R, the layout is drawn behind the status bar with the older flag.
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            }
        }
        mBinding = YdyMediaActivityCameraBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        initCamera(mBinding.ydyCamera)
        if (openMode == IMAGE) {
            setImage(mBinding.ydyTake, R.drawable.ydy_media_ic_take_picture)
        } else {
            // In video mode only the off and torch flash options and the flip button stay
            // available, because the flash auto/on, HDR and white-balance controls are hidden.
            mBinding.ydyFlashOn.visibility = View.GONE
            mBinding.ydyFlashAuto.visibility = View.GONE
            mBinding.ydyHdr.visibility = View.GONE
            mBinding.ydyWb.visibility = View.GONE
            setImage(mBinding.ydyTake, R.drawable.ydy_media_ic_take_video)
        }


        // Every control that should stay upright as the device turns. ydyTake's rotation is also
        // read as the current angle of the whole group.
        mRotateViews.addAll(
            arrayOf(
                mBinding.ydyFlipCamera,
                mBinding.ydyFlash, mBinding.ydyFlashAuto, mBinding.ydyFlashOn, mBinding.ydyFlashOff, mBinding.ydyFlashTorch,
                mBinding.ydyHdr, mBinding.ydyHdrOn, mBinding.ydyHdrOff,
                mBinding.ydyWb, mBinding.ydyWbAuto,
                mBinding.ydyWbCloudy, mBinding.ydyWbIncandescent, mBinding.ydyWbIridescent,
                mBinding.ydyWbSunny, mBinding.ydyUndo,
                mBinding.ydyTake,
                mBinding.ydyOk, mBinding.ydyCancel
            ))

        setupCameraIcon()

        mBinding.ydyTake.setOnClickListener {
            // Disabling the button for 1 s drops repeated taps. For video, a second tap within
            // that second cannot stop the recording.
            mBinding.ydyTake.isEnabled = false
            mHandler.postDelayed({
                mBinding.ydyTake.isEnabled = true
            }, 1000)
            if (openMode == IMAGE) {
                SoundPlayer.playEventSound(this, R.raw.ydy_media_take_picture, 0.5F)
                if (snapshot) {
                    ydyCamera.takePictureSnapshot()
                } else {
                    ydyCamera.takePicture()
                }
            } else {
                // In video mode the same button toggles: one tap starts a recording, the next
                // stops it, and onVideoTaken then receives the file.
                if (ydyCamera.isTakingVideo) {
                    ydyCamera.stopVideo()
                } else {
                    // Each recording gets a fresh file. If the parent directory still is not a
                    // directory after mkdirs, a toast is shown and nothing is recorded.
                    val filePath = generateFilePath()
                    val fh = File(filePath)
                    fh.parentFile?.mkdirs()
                    if (fh.parentFile?.isDirectory == true) {
                        SoundPlayer.playEventSound(this, R.raw.ydy_media_di, 0.5F)
                        if (maxVideoDuration <= 0) {
                            ydyCamera.takeVideoSnapshot(fh)
                        } else {
                            // maxVideoDuration is passed unchanged. Values of 0 or below took the
                            // overload without a limit just above.
                            ydyCamera.takeVideoSnapshot(fh, maxVideoDuration)
                        }
                        setImage(mBinding.ydyTake, R.drawable.ydy_media_ic_stop_video)
                    } else {
                        Toast.makeText(this, "Permission denied!", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
        // Discards a recorded video and returns to the live camera. pictureResult is not cleared
        // here; the next picture replaces it.
        mBinding.ydyUndo.setOnClickListener {
            deleteTempFile()
            mResult.videoResult = null
            mBinding.ydyPreview.visibility = View.GONE
            mBinding.ydyPlayVideo.visibility = View.GONE
            ydyCamera.open()
        }
        // When playback ends, the play button appears, and tapping it hides the button and replays
        // the video.
        mBinding.ydyPreviewVideo.setOnCompletionListener {
            mBinding.ydyPlayVideo.visibility = View.VISIBLE
        }
        mBinding.ydyPlayVideo.setOnClickListener {
            mBinding.ydyPlayVideo.visibility = View.GONE
            mBinding.ydyPreviewVideo.start()
        }
        // Finishes with RESULT_OK and a data URI plus a fileType extra of image or video. Any
        // failure while writing finishes with RESULT_CANCELED instead.
        mBinding.ydyOk.setOnClickListener {
            val result = Intent()

            if (this.openMode == IMAGE) {
                // Without a caller URI, the picture goes to a new cache file, and its parent
                // directory is created first.
                val uri = this.captureFileUri?.let {
                    Uri.parse(it)
                } ?: let {
                    val output = generateFilePath()
                    val outputFile = File(output)
                    outputFile.parentFile?.mkdirs()
                    Uri.fromFile(outputFile)
                }
                // With no picture taken, the write is skipped and the URI is still returned as the
                // result.
                mResult.pictureResult?.let {
                    try {
                        // use closes the stream even when the write throws.
                        contentResolver.openOutputStream(uri).use { targetOut ->
                            if (targetOut != null) {
                                targetOut.write(it.data)
                            } else {
                                // A null stream, like a failed open or write, cancels instead of
                                // returning a result.
                                throw IOException("Write file error")
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace(System.err)
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                        return@setOnClickListener
                    }
                }
                result.data = uri
                result.putExtra("fileType", "image")
                setResult(Activity.RESULT_OK, result)
                finish()
            } else {
                // If no video has been recorded, this branch does nothing and the activity stays
                // open.
                mResult.videoResult?.let {
                    val targetUri = when {
                        captureFileUri != null -> Uri.parse(captureFileUri)
                        else -> Uri.fromFile(it.file)
                    }
                    // With a caller URI, the recording is copied there and the cache file is then
                    // deleted. Without one, the cache file itself is returned and kept.
                    if (captureFileUri != null) {
                        try {
                            contentResolver.openOutputStream(targetUri).use { targetOut ->
                                if (targetOut != null) {
                                    it.file.inputStream().use { inputStream ->
                                        inputStream.copyTo(targetOut)
                                    }
                                } else {
                                    throw IOException("Write file error")
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace(System.err)
                            // On a failed copy, the temporary recording is removed before
                            // canceling.
                            deleteTempFile()
                            setResult(Activity.RESULT_CANCELED)
                            finish()
                            return@setOnClickListener
                        }
                        it.file.delete()
                    }
                    result.data = targetUri
                    result.putExtra("fileType", "video")
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
            }
        }
        // Removes any recorded video and ends with RESULT_CANCELED.
        mBinding.ydyCancel.setOnClickListener {
            deleteTempFile()
            setResult(Activity.RESULT_CANCELED)
            finish()
        }

        // Swaps the control bar for the flash bar and highlights the option that matches the
        // camera's current flash mode. The HDR and white-balance buttons below follow the same
        // pattern.
        mBinding.ydyFlash.setOnClickListener {
            mBinding.ydyCameraControl.visibility = View.GONE
            clearHighlight(mBinding.ydyFlashAuto, mBinding.ydyFlashOn, mBinding.ydyFlashOff, mBinding.ydyFlashTorch)
            when (mBinding.ydyCamera.flash) {
                Flash.ON -> highlight(mBinding.ydyFlashOn)
                Flash.OFF -> highlight(mBinding.ydyFlashOff)
                Flash.TORCH -> highlight(mBinding.ydyFlashTorch)
                else -> highlight(mBinding.ydyFlashAuto)
            }
            showSelectionBar(mBinding.ydyFlashBar)
        }
        // Each option applies its setting, refreshes the toolbar icon after the 200 ms delay, and
        // slides the control bar back.
        mBinding.ydyFlashAuto.setOnClickListener {
            ydyCamera.setFlash(Flash.AUTO)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyFlashOn.setOnClickListener {
            ydyCamera.setFlash(Flash.ON)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyFlashOff.setOnClickListener {
            ydyCamera.setFlash(Flash.OFF)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyFlashTorch.setOnClickListener {
            ydyCamera.setFlash(Flash.TORCH)
            setupCameraIcon()
            restoreControlBar()
        }

        mBinding.ydyHdr.setOnClickListener {
            mBinding.ydyCameraControl.visibility = View.GONE
            clearHighlight(mBinding.ydyHdrOn, mBinding.ydyHdrOff)
            // For enum values, === gives the same answer as ==.
            if (mBinding.ydyCamera.hdr === Hdr.ON) highlight(mBinding.ydyHdrOn) else highlight(mBinding.ydyHdrOff)
            showSelectionBar(mBinding.ydyHdrBar)
        }
        mBinding.ydyHdrOn.setOnClickListener {
            ydyCamera.setHdr(Hdr.ON)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyHdrOff.setOnClickListener {
            ydyCamera.setHdr(Hdr.OFF)
            setupCameraIcon()
            restoreControlBar()
        }

        mBinding.ydyWb.setOnClickListener {
            mBinding.ydyCameraControl.visibility = View.GONE
            clearHighlight(mBinding.ydyWbSunny, mBinding.ydyWbIridescent, mBinding.ydyWbIncandescent, mBinding.ydyWbCloudy, mBinding.ydyWbAuto)
            when (mBinding.ydyCamera.whiteBalance) {
                WhiteBalance.CLOUDY -> highlight(mBinding.ydyWbCloudy)
                WhiteBalance.DAYLIGHT -> highlight(mBinding.ydyWbSunny)
                WhiteBalance.INCANDESCENT -> highlight(mBinding.ydyWbIncandescent)
                WhiteBalance.FLUORESCENT -> highlight(mBinding.ydyWbIridescent)
                else -> highlight(mBinding.ydyWbAuto)
            }
            showSelectionBar(mBinding.ydyWbBar)
        }
        mBinding.ydyWbAuto.setOnClickListener {
            ydyCamera.setWhiteBalance(WhiteBalance.AUTO)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyWbSunny.setOnClickListener {
            ydyCamera.setWhiteBalance(WhiteBalance.DAYLIGHT)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyWbCloudy.setOnClickListener {
            ydyCamera.setWhiteBalance(WhiteBalance.CLOUDY)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyWbIncandescent.setOnClickListener {
            ydyCamera.setWhiteBalance(WhiteBalance.INCANDESCENT)
            setupCameraIcon()
            restoreControlBar()
        }
        mBinding.ydyWbIridescent.setOnClickListener {
            ydyCamera.setWhiteBalance(WhiteBalance.FLUORESCENT)
            setupCameraIcon()
            restoreControlBar()
        }

        // The front camera hides the flash button, and switching back to the back camera shows it
        // again. Icons are refreshed because the reported settings can change with the facing.
        mBinding.ydyFlipCamera.setOnClickListener {
            if (ydyCamera.facing == Facing.BACK) {
                ydyCamera.setFacing(Facing.FRONT)
                mBinding.ydyFlash.visibility = View.GONE
            } else {
                ydyCamera.setFacing(Facing.BACK)
                mBinding.ydyFlash.visibility = View.VISIBLE
            }
            setupCameraIcon()
        }
        // Captured by the listener below. While an animation runs, new sensor readings are
        // ignored, so a turn made mid-animation is only picked up by a later reading.
        var rotateTaskRunning = false
        mOrientationEventListener = object: OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            override fun onOrientationChanged(degree: Int) {
                if (degree == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return
                }
                // Only readings within 9 degrees of a right angle count. Other readings return
                // without change, so angles between the buckets keep the last rotation. Views turn
                // opposite to the device: a reading of 85 gives 270F, and 95 gives 270F too.
                val rotation = when (degree) {
                    in 351..360, in 0..9 -> 0F
                    in 81..99 -> 270F
                    in 171..189 -> 180F
                    in 261..279 -> 90F
                    else -> return
                }

                val origin = mBinding.ydyTake.rotation
                if (origin != rotation && !rotateTaskRunning) {
                    println("origin: $origin, target: $rotation")
                    // take the short way round between 0 and 270 degrees
                    val target = if (origin == 0F && rotation == 270F) {
                        -90F
                    } else if (origin == 270F && rotation == 0F) {
                        360F
                    } else {
                        rotation
                    }
                    rotateTaskRunning = true
                    AniUtils.animate(
                        from = origin, to = target,
                        onUpdate = {
                            for (v in mRotateViews) {
                                v.rotation = it
                            }
                         },
                        onEnd = {
                            for (v in mRotateViews) {
                                v.rotation = rotation
                            }
                            rotateTaskRunning = false
                        }
                    )
                }
            }
        }
        // Started only after all views exist, because each callback reads mBinding and
        // mRotateViews.
        mOrientationEventListener.enable()
    }
}
