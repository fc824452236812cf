/*
 * Shows a PDF, image, video or audio item in one full-screen screen, given either a local path or
 * a URL through intent extras that the two companion helpers set. onCreate reads the extras and
 * routes a path to loadFromFile after a short progress animation, or a URL to loadFromURL.
 * loadFromURL sends media straight to the player, and downloads PDFs and images into a per-type
 * cache keyed by the URL's MD5 before passing the cached path to loadFromFile. loadFromFile then
 * picks the photo view, the player or the PDF view by type, and every failure path ends in
 * show404. Taps on the content slide the toolbar above the top edge and back, and onDestroy
 * releases the player and cancels the coroutine scope.
 */
package com.tortezo.ydy.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Size
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.databinding.YdyPdfViewerBinding
import com.tortezo.ydy.utils.AppError
import com.tortezo.ydy.utils.Encryptor
import com.tortezo.ydy.utils.Http
import com.tortezo.ydy.utils.HttpQuery
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.util.MimeTypes
import java.io.File
import java.net.URI
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PDFActivity : AppCompatActivity(), CoroutineScope by MainScope() {
    /**
     * toString gives the lowercase tag that the helpers put in the "type" extra, and onCreate and
     * the load methods compare it as a plain string such as "image", so renaming a tag breaks
     * those checks.
     */
    enum class FileType (private val type: String) {
        PDF("pdf"),
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio");

        override fun toString(): String {
            return type
        }
    }

    lateinit var viewBinding: YdyPdfViewerBinding

    /**
     * Records whether the toolbar is pinned to the top; toggleToolbar reads it, while showToolbar
     * and hideToolbar set it.
     */
    private var showToolbar: Boolean = true

    /**
     * Comes from the intent; when null, loadFromFile falls back to the downloaded or on-disk file
     * name, and showAV falls back to an empty string.
     */
    private var title: String? = null

    /**
     * Defaults to "pdf" when the extra is absent; loadFromURL also uses it as the cache subfolder
     * name and the cache file extension.
     */
    private var type: String = "pdf"

    private lateinit var videoSize: Size

    /**
     * True only when the "format" extra is exactly "m3u8"; any other value, or none, means
     * progressive playback through the proxy.
     */
    private var m3u8 : Boolean = false

    companion object {
        /**
         * The format extra is added only when non-null. The close callback always gets null,
         * whatever the opened activity produced.
         */
        fun openFile(context: YDYActivity, file: String, title: String?, type: FileType = FileType.PDF, format: String? = null, closeCallback: ((Any?) -> Unit)?) {
            val intent = Intent(app, PDFActivity::class.java)
            intent.putExtra("file", file)
            intent.putExtra("title", title)
            intent.putExtra("type", type.toString())
            format?.also { intent.putExtra("format", it) }
            context.openActivity(intent) {
                closeCallback?.invoke(null)
            }
        }

        /**
         * Same as openFile but sets "url", which onCreate reads only when no "file" extra is
         * present.
         */
        fun openURL(context: YDYActivity, url: String, title: String?, type: FileType = FileType.PDF, format: String? = null, closeCallback: ((Any?) -> Unit)?) {
            val intent = Intent(app, PDFActivity::class.java)
            intent.putExtra("url", url)
            intent.putExtra("title", title)
            intent.putExtra("type", type.toString())
            format?.also { intent.putExtra("format", it) }
            context.openActivity(intent) {
                closeCallback?.invoke(null)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UI.setActivityTransparentStatusBar(this)
        viewBinding = YdyPdfViewerBinding.inflate(layoutInflater)
        val url = intent.getStringExtra("url")
        val file = intent.getStringExtra("file")
        title = intent.getStringExtra("title")
        type = intent.getStringExtra("type") ?: "pdf"
        m3u8 = intent.getStringExtra("format") == "m3u8"

        // Media types get a dark toolbar and background, while PDFs keep the default colors.
        if (type == "image" || type == "video" || type == "audio") {
            turnBlack()
        }

        // A path wins over a URL, and with neither the not-found image shows at once.
        if (file != null) {
            showLoading()
            launch {
                // Ten steps of 20 ms set the bar to 0, 10, …, 90, so a local open shows about 200
                // ms of progress and never reaches 100 here.
                repeat (10) {
                    viewBinding.ydyProgressbar.setProgress(it * 10)
                    delay(20)
                }
                loadFromFile(file)
            }
        } else if (url != null) {
            showLoading()
            launch {
                // The coroutine runs on the main dispatcher and is cancelled in onDestroy if the
                // activity closes mid-load.
                loadFromURL(url)
            }
        } else {
            show404()
        }
        viewBinding.ydyAppToolbar.hasNavButton = true
        viewBinding.ydyAppToolbar.onNavButtonClicked = {
            finish()
        }
        viewBinding.ydyPhotoView.setOnClickListener {
            toggleToolbar()
        }
        // The launched coroutines are dispatched to a later main-thread turn, so they run only
        // after the content view is set here.
        setContentView(viewBinding.root)
    }

    private fun showToolbar() {
        showToolbar = true
        // Makes the constraint change applied below animate instead of jumping.
        TransitionManager.beginDelayedTransition(viewBinding.root as ViewGroup)
        val constraintSet = ConstraintSet()
        constraintSet.clone(viewBinding.root)
        constraintSet.clear(viewBinding.ydyAppToolbar.id, ConstraintSet.BOTTOM)
        // Pinning the toolbar's top to the parent's top brings it back fully on screen.
        constraintSet.connect(viewBinding.ydyAppToolbar.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.applyTo(viewBinding.root)
    }

    private fun hideToolbar() {
        showToolbar = false
        TransitionManager.beginDelayedTransition(viewBinding.root as ViewGroup)
        val constraintSet = ConstraintSet()
        constraintSet.clone(viewBinding.root)
        constraintSet.clear(viewBinding.ydyAppToolbar.id, ConstraintSet.TOP)
        // Tying the toolbar's bottom to the parent's top parks it just above the visible area,
        // hiding it by position rather than by visibility.
        constraintSet.connect(viewBinding.ydyAppToolbar.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        constraintSet.applyTo(viewBinding.root)
    }

    private fun toggleToolbar() {
        if (showToolbar) {
            hideToolbar()
        } else {
            showToolbar()
        }
    }

    /**
     * Hides every content view and sets the bar to 0 of 100, so later progress values are
     * percentages.
     */
    private fun showLoading() {
        viewBinding.ydyLoading.visibility = View.VISIBLE
        viewBinding.ydyPdfview.visibility = View.GONE
        viewBinding.ydyImageview.visibility = View.GONE
        viewBinding.ydyPhotoView.visibility = View.GONE
        viewBinding.ydyPlayerView.visibility = View.GONE
        viewBinding.ydyProgressbar.setMin(0)
        viewBinding.ydyProgressbar.setMax(100)
        viewBinding.ydyProgressbar.setProgress(0)
    }

    // 加载 pdf 文件
    private fun loadFromFile(file: String, name: String? = null) {
        // Precedence: intent title, then the name from download metadata, then the name on disk.
        val title = title ?: name ?: File(file).name
        viewBinding.ydyAppToolbar.title = title
        val f = File(file)
        // A missing path or a directory fails here.
        if (!f.isFile) {
            UI.toast(this, "文件可能被损坏，缓存以清除，您可以关闭后再次打开重试。")
            debugLog("open pdf failed: '$file': not exists!")
            show404()
            return
        }
        // Images and media return before the PDF viewer is set up.
        if (type == "image") {
            showPhoto(file)
            return
        }

        if (type == "video" || type == "audio") {
            showAV(file)
            return
        }

        debugLog("try open pdf file: $file")
        viewBinding.ydyPdfview.setBackgroundColor(app.getColor(R.color.ydy_color_gray))
        // onTap returns true so the tap counts as handled after the toolbar toggles.
        viewBinding.ydyPdfview.fromFile(f)
            .onTap { toggleToolbar(); true }
            .spacing(5)
            .onLoad {
                viewBinding.ydyLoading.visibility = View.GONE
                viewBinding.ydyPdfview.visibility = View.VISIBLE
            }
            .onError {
                // Deleting a corrupt cached PDF makes the next URL open download it again, because
                // the cache check needs the data file too. A local file is not the cache's and stays.
                if (f.parentFile == IO.appCachePath.resolve(type)) f.delete()
                UI.toast(this, "文件可能被损坏，缓存以清除，您可以关闭后再次打开重试。")
                debugLog("open pdf failed: ${it.localizedMessage ?: it.message ?: it}")
                show404()
            }
            .enableAntialiasing(true)
            .load()
        // The PDF view is shown right after load() is called as well as in onLoad; onError later
        // swaps it for the not-found image.
        viewBinding.ydyLoading.visibility = View.GONE
        viewBinding.ydyPdfview.visibility = View.VISIBLE
    }

    private suspend fun loadFromURL(url: String) {
        if (type == "video" || type == "audio") {
            showAV(url)
            return
        }
        // The same URL always maps to the same pair of files, e.g. <md5>.pdf plus <md5>.json under
        // the "pdf" folder.
        val md5 = Encryptor.md5String(url.toByteArray())
        val cacheFile = IO.appCachePath.resolve(type).resolve("$md5.$type")
        val metaFile = IO.appCachePath.resolve(type).resolve("$md5.json")

        // A cache hit needs both files readable; a data file without metadata is downloaded again.
        if (Files.isReadable(cacheFile.toPath()) && Files.isReadable(metaFile.toPath())) {
            val meta = Serializer.fromJsonFile(metaFile, Http.FileInfo::class.java)
            // The stored filename from the metadata becomes the fallback title.
            loadFromFile(cacheFile.absolutePath, meta.filename)
            return
        }
        // Only the URL is given, and every other query field is null.
        val query = HttpQuery(url, null, null, null, null, null, null, null)
        val fileInfo = Http.download(Http.defaultClient, query, cacheFile, object : Http.ProgressIndicator {
            var total = 0L
            override fun onStart(fileInfo: Http.FileInfo) {
                total = fileInfo.length
            }
            // total comes from onStart; for example, 512000 of 2048000 bytes gives 25.
            override fun onProgress(downloadSize: Long) {
                // The progress callback is posted to the UI thread before it touches the bar.
                runOnUiThread {
                    viewBinding.ydyProgressbar.setProgress((downloadSize.toDouble() / total * 100).toInt())
                }
            }
        })
        try {
            // getOrThrow rethrows a download failure, so it shares the catch with a metadata write
            // failure.
            val info = fileInfo.getOrThrow()
            Serializer.writeJsonFile(info, metaFile)
            loadFromFile(cacheFile.absolutePath, info.filename)
        } catch (e: Throwable) {
            // Both files are removed so a partial download is never taken as a cache hit next
            // time.
            cacheFile.delete()
            metaFile.delete()
            UI.toast(this, "${e.localizedMessage ?: e.message ?: e}")
            show404()
        }
    }

    private fun turnBlack() {
        viewBinding.ydyAppToolbar.backColor = app.getColor(R.color.ydy_color_black_opacity)
        viewBinding.ydyAppToolbar.textColor = app.getColor(R.color.ydy_color_white)
        viewBinding.root.setBackgroundColor(app.getColor(R.color.ydy_color_black))
    }

    /**
     * Leaves only the not-found image visible, and it is the single end state for every failure.
     */
    private fun show404() {
        viewBinding.ydyLoading.visibility = View.GONE
        viewBinding.ydyPhotoView.visibility = View.GONE
        viewBinding.ydyPdfview.visibility = View.GONE
        viewBinding.ydyPlayerView.visibility = View.GONE
        viewBinding.ydyVideoLoading.visibility = View.GONE
        viewBinding.ydyImageview.visibility = View.VISIBLE
    }

    private fun showPhoto(file: String) {
        try {
            // A file that cannot be decoded gives null, shown as the not-found image.
            val bitmap = BitmapFactory.decodeFile(file) ?: throw AppError.invalidFormat
            viewBinding.ydyPhotoView.setImageBitmap(bitmap)
            viewBinding.ydyPhotoView.visibility = View.VISIBLE
            viewBinding.ydyLoading.visibility = View.GONE
            // Images open full-screen with the toolbar hidden; tapping the photo view brings it
            // back.
            hideToolbar()
        } catch (err: Throwable) {
            UI.toast(this, "${err.localizedMessage ?: err.message ?: err}")
            show404()
        }
    }

    private fun showAV(url: String) {
        try {
            // url is either a local path or a remote URL; both go through the same source choice.
            val isAudio = type == "audio"
            viewBinding.ydyAppToolbar.title = title ?: ""
            viewBinding.ydyLoading.visibility = View.GONE
            viewBinding.ydyPlayerView.visibility = View.VISIBLE
            viewBinding.ydyVideoLoading.visibility = View.VISIBLE
            val proxyUrl = app.videoProxy.getProxyUrl(url)
            // The HLS branch plays the original URL directly, not the proxy URL.
            val mediaSource = if (m3u8) {
                val uri = URI.create(url)
                // Cookies stored for the URL are joined as name=value pairs with ";" and sent as a
                // default Cookie header on each request this factory makes.
                val cookieStr = Http.getAllCookies(uri).joinToString(";") { "${it.name}=${it.value}" }
                val dataSourceFactory = DefaultHttpDataSource.Factory().setDefaultRequestProperties(
                    mapOf(
                        "Cookie" to cookieStr
                    )
                )
                HlsMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(MediaItem.Builder().setUri(url).setMimeType(MimeTypes.APPLICATION_M3U8).build())
            } else {
                ProgressiveMediaSource.Factory(DefaultDataSource.Factory(this))
                    .createMediaSource(MediaItem.fromUri(proxyUrl))
            }
            val player =
                ExoPlayer.Builder(applicationContext)
                    .build()
            player.setMediaSource(mediaSource)

            player.prepare()
            player.play()

            player.addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    // The spinner hides once the player leaves buffering, or, in the next
                    // callback, once loading stops.
                    if (playbackState != Player.STATE_BUFFERING) {
                        viewBinding.ydyVideoLoading.visibility = View.GONE
                    }
                }
                override fun onIsLoadingChanged(isLoading: Boolean) {
                    if (!isLoading) {
                        viewBinding.ydyVideoLoading.visibility = View.GONE
                    }
                }
            })

            player.repeatMode = Player.REPEAT_MODE_OFF

            viewBinding.ydyPlayerView.player = player
            // For video the toolbar follows the controller, appearing and disappearing with it;
            // for audio this listener does nothing.
            viewBinding.ydyPlayerView.setControllerVisibilityListener(StyledPlayerView.ControllerVisibilityListener { visibility ->
                if (!isAudio) {
                    if (visibility == View.VISIBLE) {
                        showToolbar()
                    } else {
                        hideToolbar()
                    }
                }
            })
            // For audio the controller stays on screen: touches don't hide it, a negative timeout
            // disables auto-hide, and it is shown now. The toolbar also stays visible because
            // hideToolbar is not called.
            if (isAudio) {
                viewBinding.ydyPlayerView.controllerHideOnTouch = false
                viewBinding.ydyPlayerView.controllerAutoShow = false
                viewBinding.ydyPlayerView.setControllerShowTimeoutMs(-1)
                viewBinding.ydyPlayerView.showController()
            } else {
                hideToolbar()
            }

        } catch (err: Throwable) {
            UI.toast(this, "${err.localizedMessage ?: err.message ?: err}")
            show404()
        }
    }

    override fun onDestroy() {
        // 停止播放视频
        viewBinding.ydyPlayerView.player?.stop()
        viewBinding.ydyPlayerView.player?.release()
        // Cancels MainScope, stopping any pending progress loop or URL load.
        cancel()
        super.onDestroy()
    }
}
