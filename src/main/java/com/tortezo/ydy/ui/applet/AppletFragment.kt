/*
 * Hosts one applet in a fragment. It rebuilds the AppInfo, start page, title and extra value from
 * the argument bundle that create writes. It resolves per-page settings by looking up the page
 * path first and then the "*" entry, and uses them to build a ConstraintLayout holding an optional
 * toolbar, a WebView and a progress bar. The WebView loads either the http(s) address stored in
 * appInfo.id or the start page under the app scheme. AppletScriptDelegate is created in
 * initWebView, which onCreateView calls, and from then on it carries event-bus events, keyboard
 * changes, toolbar clicks and lifecycle changes to the page's JavaScript. onDestroy removes the
 * listeners, reports callbackResult through closeCallback, and destroys the WebView and the cached
 * database.
 */
package com.tortezo.ydy.ui.applet

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.TransitionManager
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewFeature

import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.component.AppToolbar
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.model.Applet
import com.tortezo.ydy.model.YdyScheme
import com.tortezo.ydy.model.openAppDB
import com.tortezo.ydy.ui.YDYFragment
import com.tortezo.ydy.ui.dialog.ActionType
import com.tortezo.ydy.ui.dialog.WebSiteActionDialog
import com.tortezo.ydy.utils.DB
import com.tortezo.ydy.utils.EventBus
import com.tortezo.ydy.utils.EventHandler
import com.tortezo.ydy.utils.EventType
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.tortezo.ydy.utils.debugLog
import com.tortezo.ydy.utils.errorLog
import com.tortezo.ydy.utils.parseRGB
import com.tortezo.ydy.utils.toInt

import java.lang.ref.WeakReference
import java.net.URI

import kotlin.math.abs

import kotlinx.coroutines.launch

class AppletFragment : YDYFragment() {

	/**
	 * Set in onCreate from the JSON argument. Its id is either an applet id or a full http(s)
	 * address, and that choice drives isH5 and the load URL.
	 */
	lateinit var appInfo: AppInfo
	private var title: String? = null
	private var extra: Any? = null
	private lateinit var startPage: String
	private var mDB: DB? = null
	lateinit var scriptDelegate: AppletScriptDelegate
	private val isH5 by lazy { Regex("^https?://.+").matches(appInfo.id) }
	val openExtra: Any? get() = extra
	val webView: WebView? get() = mWebView.get()
	var shareAddr: String? = null

	private lateinit var progressBar: ProgressBar
	/**
	 * Held weakly, so get() returns null once the view is gone or after onDestroy clears the
	 * reference; each caller handles that null.
	 */
	internal var mWebView: WeakReference<WebView> = WeakReference(null)
	private var mLayout: WeakReference<ConstraintLayout> = WeakReference(null)
	var orientation: Orientation = Orientation.PORTRAIT
	/**
	 * Passed to closeCallback when the fragment is destroyed.
	 */
	var callbackResult: Any? = null
	private var whiteStatusBarTextColor = false

	/**
	 * Registered under appInfo.id in onCreate and removed in onDestroy. It maps bus event types to
	 * JavaScript events or callbacks, and any exception is logged instead of reaching the bus.
	 */
	private val eventHandler = object : EventHandler {
		override fun onEvent(eventType: EventType, eventName: String, data: Any?) {
			try {
				when (eventType) {
					EventType.NETWORK_ON -> {
						scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.NETWORK_ON)
					}

					EventType.NETWORK_OFF -> {
						scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.NETWORK_OFF)
					}

					EventType.NOTIFY -> {
						val notifyData = NotifyData(null, eventName, data)
						scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.NOTIFY, notifyData)
					}

					EventType.CALLBACK -> {
						val result = JSResult(data = data)
						// eventName is passed on as the callback identifier, and the bus payload
						// is wrapped as the result data.
						scriptDelegate.callback(eventName, result)
					}

					EventType.REFRESH -> {
						mWebView.get()?.let { webView ->
							webView.clearCache(true)
							debugLog("reload url: ${webView.url}")
							webView.reload()
						}
					}

					else -> {}
				}
			} catch (e: Throwable) {
				errorLog("Unexpected error in onEvent()", e)
			}
		}
	}
	/**
	 * Receives the keyboard height in pixels and reports it to the page in dp. For H5 pages it
	 * also sets the web view's bottom margin to that height, so a height of 0 restores the
	 * full-height web view when the keyboard hides.
	 */
	private val keyboardChangeListener: (Int) -> Unit = { height ->
		val context = requireContext()
		val keyboardSizeData = KeyboardHeight(
			height = UI.px2dp(context, height),
			duration = 0.15,
			timingFunction = "ease"
		)
		if (isH5) {
			mLayout.get()?.let { layout ->
				val constraintSet = ConstraintSet()
				// The current constraints are cloned, so only the bottom margin changes and the
				// connections made in onCreateView survive.
				constraintSet.clone(layout)
				constraintSet.setMargin(idWebView, ConstraintSet.BOTTOM, height)
				constraintSet.applyTo(layout)
				// keep the focused input field visible above the keyboard
				scriptDelegate.executeJS(
					JS_SCROLL
				)
			}
		}
		scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.KEYBOARD_SIZE_WILL_CHANGE, keyboardSizeData)
	}
	/**
	 * Assigned by create. onDestroy calls it with callbackResult and logs any failure.
	 */
	var closeCallback: ((Any?) -> Unit)? = null
	var shakeMonitorCallback: ((Boolean) -> Unit)? = null
	internal var shakeListener: SensorEventListener? = null
	var isActiveFragment = false

	/**
	 * Only one shake monitor exists at a time, so a second call while one is pending receives
	 * false immediately. The listener fires on the first accelerometer sample where any axis
	 * magnitude exceeds ACCELERATE_THRESHOLD: values (3, 18, 9) trigger because 18 > 17, while a
	 * device lying still reads about 9.8 on one axis and does not.
	 */
	fun startMonitorShake(callback: (Boolean) -> Unit) {
		if (shakeMonitorCallback != null) {
			callback(false)
			return
		}
		shakeMonitorCallback = callback
		val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
		shakeListener = object : SensorEventListener {
			override fun onSensorChanged(event: SensorEvent?) {
				if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
					if ((abs(event.values[0]) > ACCELERATE_THRESHOLD) || (abs(event.values[1]) > ACCELERATE_THRESHOLD) || (abs(event.values[2]) > ACCELERATE_THRESHOLD)) {
						// 停止监听
						sensorManager.unregisterListener(shakeListener)
						shakeListener = null
						callback(true)
						shakeMonitorCallback = null
					}
				}
			}

			override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
			}
		}
		// Samples are delivered at SENSOR_DELAY_UI, the rate Android uses for user-interface
		// updates.
		sensorManager.registerListener(shakeListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI)
	}

	/**
	 * A pending callback receives false and is cleared, and any registered listener is
	 * unregistered; onInactive relies on this.
	 */
	fun stopMonitorShake() {
		shakeMonitorCallback?.apply {
			this(false)
			shakeMonitorCallback = null
		}
		shakeListener?.let {
			val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
			sensorManager.unregisterListener(it)
		}
	}

	/**
	 * Opens the database for appInfo.id on the first call and caches it in mDB, so later calls
	 * share one instance; onDestroy closes it.
	 */
	suspend fun openDB(): DB {
		mDB?.let {
			return it
		}
		mDB = DB.openAppDB(appInfo.id)
		return mDB!!
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		val params = requireArguments()
		// Without a deserializable appInfo argument the fragment cannot start, so onCreate throws.
		val appInfoJSON = params.getString(keyAppInfo) ?: throw Error("open applet must specify appInfo argument")
		appInfo = Serializer.fromJson(appInfoJSON, AppInfo::class.java) ?: throw Error("open applet must specify appInfo argument")
		title = params.getString(keyTitle)
		extra = Serializer.fromJson(params.getString(keyExtra))
		// The start page comes from the argument, then appInfo.main, then "index.html", and blank
		// or "/" values are skipped. With argument "/" and main "/home.html", the result is
		// "/home.html", which the next step turns into "home.html".
		startPage = params.getString(keyStartPage)?.let {
			if (it.isBlank() || it == "/") null else it
		} ?: appInfo.main?.let {
			if (it.isBlank() || it == "/") null else it
		} ?: "index.html"
		// Removes one leading slash, so the scheme URL built in initWebView does not get a double
		// slash after the id.
		if (startPage.startsWith("/")) {
			startPage = startPage.substring(1)
		}
		debugLog("fragment onCreate: ${appInfo.id}")
		// URI.path drops the query and fragment, so "list.html?x=1#top" becomes the settings key
		// "list.html". An unparsable page string throws URISyntaxException here.
		val pageFile = URI(startPage).path
		orientation = Orientation.byStr(
			appInfo.pageSettings?.get(pageFile)?.orientation
				?: appInfo.pageSettings?.get("*")?.orientation
				?: "portrait"
		)
		// Embedded fragments neither become active nor change the activity orientation at
		// creation.
		if (!isEmbedded()) {
			isActiveFragment = true
			applyOrientation()
		}
		EventBus.addObserver(appInfo.id, eventHandler)
		// The applet update runs in the container's coroutine scope, and its failures are ignored,
		// so opening continues with the current appInfo.
		container.launch {
			try {
				Applet.update(container, appInfo)
			} catch (_: Throwable) {}
		}
	}

	override fun onCreateView(inflater: LayoutInflater): View {
		val context = requireContext()
		val layout = ConstraintLayout(context)

		mLayout = WeakReference(layout)
		layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		layout.setBackgroundColor(app.getColor(R.color.ydy_color_back))

		val pageFile = URI(startPage).path
		val pageSettings = appInfo.pageSettings
		// H5 pages ignore the closable setting. Their navigation button is still shown through the
		// isH5 term below.
		val isClosable = if (isH5) {
			false
		} else {
			pageSettings?.get(pageFile)?.closable
				?: pageSettings?.get("*")?.closable
				?: true
		}
		closable = isClosable
		whiteStatusBarTextColor = pageSettings?.get(pageFile)?.lightStatusColor ?: pageSettings?.get("*")?.lightStatusColor ?: false
		val hasToolbar = pageSettings?.get(pageFile)?.hasToolbar ?: pageSettings?.get("*")?.hasToolbar ?: true

		// view ids: 1 = toolbar, 2 = web view, 3 = progress bar
		if (hasToolbar) {
			val titleBar = AppToolbar(context).apply {
				id = idToolbar
				(pageSettings?.get(pageFile)?.toolbarBackColor
					?: pageSettings?.get("*")?.toolbarBackColor
				)?.apply { backColor = parseRGB(this, Color.valueOf(Color.WHITE)).toInt() }
				(pageSettings?.get(pageFile)?.toolbarTextColor
					?: pageSettings?.get("*")?.toolbarTextColor
				)?.apply { textColor = parseRGB(this, Color.valueOf(Color.BLACK)).toInt() }
				title = this@AppletFragment.title ?: pageSettings?.get(pageFile)?.title ?: pageSettings?.get("*")?.title ?: ""

				hasNavButton = !isEmbedded() && (closable || isH5)
				onNavButtonClicked = { close() }
				// Unlike the other settings, the right icon is read only from the page's own
				// entry, never from "*".
				rightButton = (
					when (pageSettings?.get(pageFile)?.rightIcon) {
						"accept" -> AppToolbar.RightButtonType.ACCEPT
						"search" -> AppToolbar.RightButtonType.SEARCH
						"add" -> AppToolbar.RightButtonType.ADD
						"info" -> AppToolbar.RightButtonType.INFO
						"menu" -> AppToolbar.RightButtonType.MENU
						"close" -> AppToolbar.RightButtonType.CLOSE
						else -> AppToolbar.RightButtonType.NONE
					}
				)
				// For http(s) ids this opens the site action dialog. Otherwise the button type
				// goes to the page as its lowercase enum name, so SEARCH becomes "search".
				onRightButtonClicked = {
					if (Regex("^https?://.+").matches(appInfo.id)) {
						// With no shareAddr set, the dialog and the share both receive an empty
						// string.
						val addr: String = shareAddr ?: ""
						WebSiteActionDialog.show(
							childFragmentManager,
							addr
						) { action ->
							when (action) {
								ActionType.SHARE -> {
									app.im?.imSendShare(
										requireActivity(),
										mWebView.get()?.title ?: "",
										addr
									)
								}

								ActionType.OPEN_EXTERNAL -> {
									// This opens appInfo.id, the address the fragment started
									// with, not the page currently shown.
									val uri = Uri.parse(appInfo.id)
									val intent = Intent(Intent.ACTION_VIEW, uri)
									startActivity(intent)
								}

								ActionType.RELOAD -> {
									mWebView.get()?.apply {
										clearCache(true)
										reload()
									}
								}

								else -> {

								}
							}
						}
					} else {
						scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.TOOLBAR_BUTTON_CLICK, it.name.lowercase())
					}
				}
			}
			layout.addView(titleBar, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT))
		}

		val webView = WebView(context).apply {
			CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
			setBackgroundColor(app.getColor(R.color.ydy_color_transparent))
			id = idWebView
		}
		mWebView = WeakReference(webView)
		// A height of 0 combined with top and bottom constraints makes the web view fill the space
		// between the toolbar (or the parent top) and the parent bottom.
		layout.addView(webView, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, 0))

		progressBar = ProgressBar(context).apply {
			visibility = View.GONE
			id = idProgressBar
		}
		// The 3 dp progress bar is pinned to the web view's top edge, so it overlays the page
		// instead of taking space.
		val progressBarHeight = UI.dp2px(
			context,
			3f
		)
		layout.addView(progressBar, ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, progressBarHeight))

		val constraintSet = ConstraintSet()
		constraintSet.clone(layout)

		if (hasToolbar) {
			constraintSet.connect(idToolbar, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
			constraintSet.connect(idWebView, ConstraintSet.TOP, idToolbar, ConstraintSet.BOTTOM)
		} else {
			constraintSet.connect(idWebView, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
		}
		constraintSet.connect(idWebView, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
		constraintSet.connect(idProgressBar, ConstraintSet.TOP, idWebView, ConstraintSet.TOP)
		constraintSet.applyTo(layout)
		TransitionManager.beginDelayedTransition(layout)

		// Must run after mWebView is set; otherwise initWebView creates scriptDelegate but returns
		// before configuring any view.
		initWebView()
		// Removed again in onDestroy, so the listener does not outlive the fragment.
		container.keyboardMonitor.addKeyboardChangeEventListener(keyboardChangeListener)
		return layout
	}

	/**
	 * Listeners are removed before teardown, so no event reaches a destroyed web view. A
	 * closeCallback failure is logged and teardown continues. The web view is detached by clearing
	 * its parent layout before destroy().
	 */
	override fun onDestroy() {
		debugLog("fragment onDestroy: ${appInfo.id}")
		container.keyboardMonitor.removeKeyboardChangeEventListener(keyboardChangeListener)
		EventBus.removeObserver(eventHandler)
		try {
			closeCallback?.invoke(callbackResult)
		} catch (e: Throwable) {
			errorLog("invoke closeCallback failed!", e)
		}
		mWebView.get()?.apply {
			(parent as ViewGroup).removeAllViews()
			destroy()
		}
		mWebView.clear()
		mDB?.close()
		super.onDestroy()
	}

	/**
	 * Does nothing unless the fragment is active. AUTO follows the sensor, and any other value
	 * leaves the activity's orientation unchanged.
	 */
	fun applyOrientation() {
		if (!isActiveFragment) {
			return
		}
		when (orientation) {
			Orientation.AUTO -> {
				requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
			}

			Orientation.LANDSCAPE -> {
				requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
			}

			Orientation.PORTRAIT -> {
				requireActivity().requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
			}

			else -> {

			}
		}
	}

	override fun onResume() {
		super.onResume()
		debugLog("fragment onResume: ${appInfo.id}")
	}

	override fun onStart() {
		super.onStart()
		debugLog("fragment onStart: ${appInfo.id}")
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		if (this::appInfo.isInitialized) {
			debugLog("fragment onAttach: ${appInfo.id}")
		} else {
			debugLog("fragment onAttach")
		}
	}

	override fun onDetach() {
		super.onDetach()
		if (this::appInfo.isInitialized) {
			debugLog("fragment onDetach: ${appInfo.id}")
		} else {
			debugLog("fragment onDetach")
		}
	}

	override fun onDestroyView() {
		super.onDestroyView()
		debugLog("fragment onDestroyView: ${appInfo.id}")
	}

	override fun onPause() {
		super.onPause()
		debugLog("fragment onPause: ${appInfo.id}")
	}

	override fun onStop() {
		super.onStop()
		debugLog("fragment onStop: ${appInfo.id}")
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		debugLog("fragment onSaveInstanceState: ${appInfo.id}")
	}

	override fun onViewStateRestored(savedInstanceState: Bundle?) {
		super.onViewStateRestored(savedInstanceState)
		debugLog("fragment onViewStateRestored: ${appInfo.id}")
	}

	/**
	 * Becoming active reapplies this page's orientation and status-bar text color, so returning to
	 * this fragment undoes the settings of the one shown before.
	 */
	override fun onActive() {
		super.onActive()
		isActiveFragment = true
		applyOrientation()
		debugLog("fragment is active: ${startPage}")
		UI.setStatusTextColor(container, whiteStatusBarTextColor)
		scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.ACTIVE)
	}

	/**
	 * Stopping shake monitoring here means a pending shake callback receives false once the
	 * fragment is no longer active.
	 */
	override fun onInactive() {
		super.onInactive()
		isActiveFragment = false
		stopMonitorShake()
		debugLog("fragment is inactive: ${startPage}")
		scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.INACTIVE)
	}

	override fun onRemove() {
		super.onRemove()
		scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.CLOSE)
	}

	/**
	 * H5 pages walk back through web history and close only when no history is left or the web
	 * view is gone. From an error page it steps back two entries and clears the flag. Other
	 * applets get a NAV_BACK event and handle back themselves.
	 */
	override fun onPressBack() {
		if (isH5) {
			mWebView.get()?.apply {
				if (canGoBack()) {
					if (scriptDelegate.inErrorPage) {
						scriptDelegate.inErrorPage = false
						goBackOrForward(-2)
					} else {
						goBack()
					}
				} else {
					close()
				}
			} ?: close()
		} else {
			scriptDelegate.emitEvent(AppletScriptDelegate.JSEventName.NAV_BACK)
		}
	}

	private fun initWebView() {
		// scriptDelegate is assigned before the null check, so it exists even if no web view was
		// created.
		scriptDelegate = AppletScriptDelegate(WeakReference(this), appInfo)
		val webView = mWebView.get() ?: return
		webView.apply {
			setDownloadListener(Downloader(container))
			isVerticalScrollBarEnabled = false
			setScrollbarFadingEnabled(true)
			setHorizontalScrollBarEnabled(false)
			val webSettings = settings

			// Where the strategy feature exists, force-dark is turned on only in night mode and
			// limited to web-theme darkening. Algorithmic darkening is disabled on both paths, so
			// pages are not recolored automatically.
			if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
				if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && UI.isNightModeActive(app)) {
					WebSettingsCompat.setForceDark(webSettings, WebSettingsCompat.FORCE_DARK_ON)
				}
				WebSettingsCompat.setForceDarkStrategy(webSettings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
						WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, false)
					}
				}
			} else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					isForceDarkAllowed = UI.isNightModeActive(app)
					if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
						WebSettingsCompat.setAlgorithmicDarkeningAllowed(webSettings, false)
					}
				}
			}

			webSettings.safeBrowsingEnabled = true
			webSettings.useWideViewPort = true
			// Pages loaded over https cannot pull subresources over plain http.
			webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
			webSettings.allowFileAccess = true
			webSettings.allowContentAccess = true
			webSettings.setSupportZoom(false)
			webSettings.defaultTextEncodingName = "utf-8"
			webSettings.domStorageEnabled = true
			webSettings.databaseEnabled = false
			webSettings.mediaPlaybackRequiresUserGesture = false
			webSettings.loadsImagesAutomatically = true
			webSettings.javaScriptEnabled = true

			webChromeClient = AppletWebViewChromeClient(scriptDelegate)
			webViewClient = AppletWebViewClient(scriptDelegate, object : AppletWebViewEventListener {
				override fun onWebViewCrashed() {
					close()
				}

				override fun onLoadFinished() {
					startPostponedEnterTransition()
				}
			})
			// Page scripts reach scriptDelegate under the global name "__ydy__".
			addJavascriptInterface(scriptDelegate, "__ydy__")
			// For an applet with id "demo" and page "home.html", the URL is the APP scheme value
			// followed by "://demo/home.html". H5 pages load appInfo.id as it stands.
			loadUrl(
				if (isH5) {
					appInfo.id
				} else "${YdyScheme.APP.value}://${appInfo.id}/${startPage}"
			)
			// Non-H5 entry transitions wait until onLoadFinished calls
			// startPostponedEnterTransition.
			if (!isH5) {
				postponeEnterTransition()
			}
		}
	}

	companion object {
		/**
		 * Loads the local AppInfo first. If that throws, it downloads the applet into its source
		 * directory and loads once more. It returns null when the download reports false or the
		 * second load fails, while exceptions from getAppSourceDir or download propagate to the
		 * caller.
		 */
		suspend fun prepare(activityContext: Context, appId: String): AppInfo? {
			try {
				val appInfo = Applet.loadAppInfo(appId)
				debugLog("load applet \"$appId\" info success ...")
				return appInfo
			} catch (e: Throwable) {
				debugLog("load applet \"$appId\" info failed: ${e.message}")
			}

			debugLog("try download ...")
			val appPath = Applet.getAppSourceDir(appId)
			return if (Applet.download(activityContext, appId, null, appPath)) {
				debugLog("download applet \"$appId\" success ...")
				try {
					val appInfo = Applet.loadAppInfo(appId)
					debugLog("load applet \"$appId\" info success ...")
					appInfo
				} catch (e: Throwable) {
					debugLog("load applet \"$appId\" info failed: ${e.message}")
					null
				}
			} else {
				debugLog("download applet \"$appId\" failed!")
				null
			}
		}

		/**
		 * Everything except the callback goes into the arguments bundle for onCreate to read. The
		 * callback is kept only as a field, outside the bundle.
		 */
		fun create(
			appInfo: AppInfo,
			startPage: String? = null,
			title: String? = null,
			extra: Any? = null,
			isEmbedded: Boolean = false,
			callback: ((Any?) -> Unit)? = null
		) = AppletFragment().apply {
			arguments = Bundle().apply {
				putString(keyAppInfo, Serializer.toJsonString(appInfo))
				putString(keyTitle, title)
				putString(keyStartPage, startPage)
				putBoolean(keyIsEmbedded, isEmbedded)
				putString(keyExtra, Serializer.toJsonString(extra))
			}
			closeCallback = callback
		}
	}
}

/**
 * Keep these key strings distinct; two equal keys would refer to the same stored entry.
 */
private const val keyAppInfo = "keyAppInfo"
private const val keyTitle = "keyTitle"
private const val keyStartPage = "keyStartPage"
private const val keyExtra = "keyExtra"

/**
 * The three ids must stay different so each view is found separately.
 */
private const val idToolbar = 1
private const val idWebView = 2
private const val idProgressBar = 3

/**
 * Compared in m/s² against each accelerometer axis separately, not against the combined magnitude.
 */
private const val ACCELERATE_THRESHOLD = 17

// Scrolls the focused input or textarea into view shortly after focus.
const val JS_SCROLL = "\n" +
        "(function(){\n" +
        "let a = document.activeElement;\n" +
        "if (/^(input|textarea)\$/i.test(a.nodeName) ) {\n" +
        "\tsetTimeout(()=>{\n" +
        "\t\ta.scrollIntoView({\n" +
        "\t\t\tblock: 'nearest',\n" +
        "\t\t\tinline: 'nearest',\n" +
        "\t\t\tbehavior: 'auto'\n" +
        "\t\t});\n" +
        "\t},16);\n" +
        "}\n" +
        "})()\n"
