/*
 * Shows a full-screen splash image with a countdown, then calls finishCallback so the host can
 * move on. After the views are built, a coroutine refreshes the stored splash config from the
 * server. It then picks the entry valid today, downloads that entry's image into the cache if it
 * is absent, and displays it. Every failure along the way calls finishCallback at once instead of
 * showing anything. Otherwise a three-second countdown ends the splash, and a skippable entry lets
 * the user end it early through the skip button.
 */
package com.tortezo.ydy.ui.splash

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.ApiException
import com.tortezo.ydy.ui.YDYFragment
import com.tortezo.ydy.utils.FileUtils
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ResponseBody
import org.joda.time.DateTime
import java.io.File

/**
 * ConstraintSet attaches constraints by view id, so the image and the button need distinct ids
 * within this root layout.
 */
private const val idImage = 1

private const val idButton = 2

class SplashFragment : YDYFragment() {
  /**
   * Invoked whenever the splash should close: after the countdown, on a skip, or on any failure
   * while loading; if it is null, closing notifies no one.
   */
  var finishCallback: (() -> Unit)? = null

  private lateinit var splashImage: ImageView
  lateinit var buttonSkip: Button

  override fun onCreateView(inflater: LayoutInflater): View {
    val ctx = requireContext()
    val rootViewGroup = ConstraintLayout(ctx)

    // splash image
    splashImage = ImageView(ctx).apply {
      scaleType = ImageView.ScaleType.CENTER_CROP
      id = idImage
      setImageDrawable(AppCompatResources.getDrawable(ctx, R.drawable.ydy_drawable_transparent))
    }

    // Index 0 puts the image first in the child order, so the button added later draws above it.
    rootViewGroup.addView(splashImage, 0, ViewGroup.LayoutParams(
      ConstraintLayout.LayoutParams.MATCH_PARENT,
      ConstraintLayout.LayoutParams.MATCH_PARENT
    ))

    // skip button
    buttonSkip = Button(ctx).apply {
      id = idButton
      background = ResourceUtils.getDrawable(app, R.drawable.ydy_splash_skip_button_background)
      setTextColor(ResourceUtils.getColor(app, R.color.ydy_color_primary))

      val size = UI.dp2px(app, 5f)
      setPadding(size, size, size, size)
      // Both minimums are zeroed so the button wraps its short text plus the 5 dp padding instead
      // of keeping the default minimum height.
      minimumHeight = 0
      minHeight = 0
      visibility = View.GONE // Hide on default
    }

    rootViewGroup.addView(buttonSkip, -1, ConstraintLayout.LayoutParams(
      ConstraintLayout.LayoutParams.WRAP_CONTENT,
      ConstraintLayout.LayoutParams.WRAP_CONTENT
    ))

    // layout skip button position
    val constraintSet = ConstraintSet()
    // clone copies the children's current constraints first, so connect only adds the button's
    // anchors, 40 dp below the top edge and 20 dp in from the right.
    constraintSet.clone(rootViewGroup)
    constraintSet.connect(buttonSkip.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, UI.dp2px(ctx, 40f))
    constraintSet.connect(buttonSkip.id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT, UI.dp2px(ctx, 20f))
    constraintSet.applyTo(rootViewGroup)

    // Load splash image.
    launch {
      // Runs after onCreateView has returned the layout; until an image is set, the transparent
      // placeholder drawable shows.
      loadImage()
    }

    return rootViewGroup
  }

  private suspend fun loadImage() {
    // Download the splash info.
    // When the splash info updated, update app config splash info
    downloadSplash()

    // downloadSplash has finished by this point, so an entry fetched just now can already be shown
    // on this same launch.
    val splashItemInfo = getSplash()

    if (splashItemInfo == null) {
      finishCallback?.invoke()
      return
    }

    // Download image when image is not in cache.
    val imageFile = getImagePath(splashItemInfo.item.image, splashItemInfo.item.imageType)

    // The cache path holds no version, so a file kept from an earlier download is reused without a
    // request.
    if (!imageFile.isFile) {
      val downloadSuccess = withContext(Dispatchers.IO) {
        downloadSplashImage(splashItemInfo.version, splashItemInfo.item.image, splashItemInfo.item.imageType)
      }

      if (!downloadSuccess) {
        finishCallback?.invoke()
        return
      }
    }

    // Checked again because a reported success does not by itself prove that the file is on disk.
    if (!imageFile.isFile) {
      debugLog("download image failed, close splash ...")
      finishCallback?.invoke()
      return
    }

    // Decode image file to splash image view.
    try {
      // Any Throwable from setting the image closes the splash instead of leaving the placeholder
      // up.
      splashImage.setImageURI(Uri.fromFile(imageFile))
    } catch (t: Throwable) {
      errorLog("set splash image failed, maybe file is broken!", t)
      finishCallback?.invoke()
      return
    }

    // Countdown to close fragment.
    val task = launch {
      // Shows 3, 2, then 1 on the button, one second apart, so finishCallback runs about three
      // seconds after the image appears; the text updates even while the button stays hidden.
      for (i in 3 downTo 1) {
        buttonSkip.text = ResourceUtils.getString(app, R.string.ydy_skip, i)
        delay(1000)
      }

      finishCallback?.invoke()
    }

    // Only a skippable item shows the skip button.
    if (splashItemInfo.item.skippable) {
      buttonSkip.visibility = View.VISIBLE
      buttonSkip.setOnClickListener {
        // Cancelling the countdown first keeps it from calling finishCallback a second time.
        task.cancel()
        finishCallback?.invoke()
      }
    }
  }

  /**
   * Example: image "abc" maps to splash/abc.<type> under IO.appCachePath, where the type part is
   * the string form of imageType.
   */
  fun getImagePath(image: String, imageType: ImageType): File = IO.appCachePath.resolve("splash/${image}.$imageType")

  /**
   * Returns true only when the body was saved. It returns false on a mismatched content type or on
   * any thrown error, and the caller then closes the splash.
   */
  suspend fun downloadSplashImage(version: Int, fileId: String, imageType: ImageType): Boolean {
    return withContext(Dispatchers.IO) {
      try {
        val response: ResponseBody = Api.splash.downloadImage(version, fileId)
        // Validate image type
        val contentType = response.contentType()
        // A missing Content-Type header passes. Only a present subtype that differs from
        // imageType.value rejects the body before anything is written, for example image/jpeg when
        // the value is "png".
        if (contentType != null && contentType.subtype != imageType.value) {
          errorLog("Download splash image failed: invalid image type")
          return@withContext false
        }

        // Save image to local cache
        val filePath = getImagePath(fileId, imageType)
        // The splash folder is created before saving, because the cache may not contain it yet.
        FileUtils.createFolders(filePath.parentFile)
        FileUtils.save(response.byteStream(), filePath)

        debugLog("Download splash image success")

        return@withContext true
      } catch (t: Throwable) {
        // A 404 is logged without its stack trace; every other failure is logged with it.
        if (t is ApiException && t.code == 404) {
          errorLog("Download splash image failed: ${t.message}")
        } else {
          errorLog("Download splash image failed: ${t.message}", t)
        }

        return@withContext false
      }
    }
  }

  /**
   * Returns early when offline, leaving whatever splash info the config already holds.
   */
  private suspend fun downloadSplash() {
    if (!NetworkUtils.isNetworkConnected()) return

    withContext(Dispatchers.IO) {
      try {
        val currentVersion = app.config.splashInfo?.version
        // Sends the stored version along with the app id, or null when no version is stored.
        val info = Api.splash.query(app.config.appId, currentVersion)

        if (info != null) {
          debugLog("New version splash was downloaded!")
          val version = info.version

          // The config is replaced only when nothing was stored or the version differs; the same
          // version keeps the stored object.
          if (currentVersion == null || version != currentVersion) {
            app.config.splashInfo = info
          }
        } else debugLog("No new version splash should be download!")
      } catch (t: Throwable) {
        // Errors are only logged, so loadImage goes on with whatever splash info the config
        // already holds.
        if (t is ApiException && t.code == 404) {
          errorLog("Download splash info failed: ${t.message}")
        } else {
          errorLog("Download splash info failed: ${t.message}", t)
        }
      }
    }
  }

  /**
   * Pairs an entry with its list version, which downloadSplashImage sends along with the file id.
   */
  data class SplashItemInfo(val version: Int, val item: SplashItem)

  /**
   * Walks the entries in list order and returns the first whose window contains now. Both bounds
   * are inclusive, and a null bound is open, so an entry with from set to yesterday and to null is
   * chosen. Returns null when there is no config or no entry matches.
   */
  private fun getSplash(): SplashItemInfo? {
    val splash = app.config.splashInfo ?: return null
    val today = DateTime.now()

    for (item in splash.info) {
      if (item.from != null && item.from > today) continue
      if (item.to != null && item.to < today) continue

      return SplashItemInfo(splash.version, item)
    }

    return null
  }
}
