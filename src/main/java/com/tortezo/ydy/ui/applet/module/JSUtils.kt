/*
 * Exposes device services to applet JavaScript. Each method takes a JSON string, parses it with
 * Serializer into a small query class, works through the AppletFragment (held only weakly) or the
 * app context, and returns a JSResult. Dialogs, pickers, capture, scanning, permission requests
 * and shake detection report back through callbacks, so those methods use suspendCoroutine to
 * suspend until the callback resumes them. When the fragment has been collected, most methods skip
 * the work and resume or return with JSNullResult. Some setup paths are wrapped in try/catch and
 * turn failures into JSErrorResult.
 */
package com.tortezo.ydy.ui.applet.module

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.SensorEventListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.tortezo.ydy.R
import com.tortezo.ydy.app
import com.tortezo.ydy.model.AppInfo
import com.tortezo.ydy.ui.YDYActivity
import com.tortezo.ydy.ui.lifecycleActivity
import com.tortezo.ydy.ui.applet.AppletFragment
import com.tortezo.ydy.ui.applet.JSErrorResult
import com.tortezo.ydy.ui.applet.JSModuleBase
import com.tortezo.ydy.ui.applet.JSNullResult
import com.tortezo.ydy.ui.applet.JSResult
import com.tortezo.ydy.utils.FileUtils
import com.tortezo.ydy.utils.MimeUtils
import com.tortezo.ydy.utils.NetworkUtils
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.ml.scan.HmsScanAnalyzerOptions
import java.lang.ref.WeakReference
import java.net.URLEncoder
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Because the fragment is held through a WeakReference, each method dereferences it again at call
 * time and takes a fallback branch when it is gone.
 */
class JSUtils(appletFragment: WeakReference<AppletFragment>, appInfo: AppInfo) :
    JSModuleBase(appletFragment, appInfo) {
    /**
     * A type of "qr" selects QR only, "bar" selects the bar-code mask built in scanCode, and any
     * other value, including null, yields 0.
     */
    data class ScanQuery(val type: String?)
    /**
     * code is the scanned raw value, and format is the name produced by getScanTypeName.
     */
    data class ScanResult(val code: String, val format: String?)

    /**
     * The data argument is ignored; the result is whatever NetworkUtils.isNetworkConnected
     * reports.
     */
    suspend fun isNetWorkReady(data: String): JSResult {
        return JSResult(NetworkUtils.isNetworkConnected())
    }

    /**
     * The data argument is ignored; each call returns a new random UUID in its canonical
     * hyphenated string form.
     */
    suspend fun uuid(data: String): JSResult {
        return JSResult(UUID.randomUUID().toString())
    }

    /**
     * The scanner reports back through the activity result, so the callback for REQUEST_CODE_SCAN
     * is registered before startScan is called with the same code. If the two codes differ, the
     * result is never delivered and the call never resumes.
     */
    suspend fun scanCode(data: String): JSResult = suspendCoroutine { cont ->
        try {
            // A null deserialization result falls back to a QR-only scan.
            val query = Serializer.fromJson(data, ScanQuery::class.java)
                ?: ScanQuery("qr")
            // For "bar", ((CODABAR shl 1) - 1) sets the CODABAR bit and every bit below it, and
            // xor then flips the QR bit, clearing it if it lies in that range. Additive minus
            // binds tighter than the infix xor, so the subtraction happens first.
            val type = if (query.type == "qr") {
                HmsScan.QRCODE_SCAN_TYPE
            } else if (query.type == "bar") {
                (HmsScan.CODABAR_SCAN_TYPE shl 1) - 1 xor HmsScan.QRCODE_SCAN_TYPE
            } else {
                0
            }
            // If the fragment is gone, the call resumes with null at once and no permission is
            // requested.
            appletFragment.get()?.let { appletFragment ->
                appletFragment.container.requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted, denied ->
                    if (!granted) {
                        // On denial the scanner is never started, so the JS caller gets an error
                        // rather than null.
                        cont.resume(JSErrorResult("permission denied"))
                    } else {
                        // Only a RESULT_OK intent that carries a SCAN_RESULT parcel produces a
                        // ScanResult. A cancelled scan, a null intent or a missing parcel all
                        // resolve to JSNullResult.
                        appletFragment.container.setRequestCallback(REQUEST_CODE_SCAN) { _, result, data ->
                            if (result == Activity.RESULT_OK && data != null) {
                                val scan: HmsScan? = data.getParcelableExtra("SCAN_RESULT")
                                if (scan != null) {
                                    val code = scan.originalValue
                                    // Scan types that getScanTypeName does not list are reported
                                    // as "UNKNOWN".
                                    val format = getScanTypeName(scan.getScanType())
                                    cont.resume(JSResult(ScanResult(code, format)))
                                } else {
                                    cont.resume(JSNullResult())
                                }
                            } else {
                                cont.resume(JSNullResult())
                            }
                        }
                        ScanUtil.startScan(
                            appletFragment.container,
                            REQUEST_CODE_SCAN,
                            HmsScanAnalyzerOptions.Creator().setHmsScanTypes(type).create()
                        )
                    }
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            // A throwable with no message falls back to its toString, so the JS side always
            // receives some error text.
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    /**
     * captureVideo and captureAudio share this query; captureImage does not read it.
     */
    data class CaptureQuery(val maxDuration: Int?)

    /**
     * The data argument is unused. The result is the captured file's URI string, or null when
     * FileUtils reports no URI, for example when the user cancels.
     */
    suspend fun captureImage(data: String): JSResult = suspendCoroutine { cont ->
        try {
            appletFragment.get()?.let { appletFragment ->
                FileUtils.captureImage(
                    appletFragment.container,
                    appInfo.id
                ) { uri ->
                    cont.resume(JSResult(uri?.toString()))
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    /**
     * An absent maxDuration is passed to FileUtils as -1. How FileUtils treats that value is up to
     * FileUtils.
     */
    suspend fun captureVideo(data: String): JSResult = suspendCoroutine { cont ->
        try {
            val query = Serializer.fromJson(
                data,
                CaptureQuery::class.java
            )
            appletFragment.get()?.let { appletFragment ->
                FileUtils.captureVideo(
                    appletFragment.container,
                    appInfo.id,
                    query.maxDuration ?: -1
                ) { uri ->
                    cont.resume(JSResult(uri?.toString()))
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    /**
     * Works the same way as captureVideo, including the -1 passed when maxDuration is absent, but
     * calls FileUtils.captureAudio.
     */
    suspend fun captureAudio(data: String): JSResult = suspendCoroutine { cont ->
        try {
            val query = Serializer.fromJson(data, CaptureQuery::class.java)
            appletFragment.get()?.let { appletFragment ->
                FileUtils.captureAudio(
                    appletFragment.container,
                    appInfo.id,
                    query.maxDuration ?: -1
                ) { uri ->
                    cont.resume(JSResult(uri?.toString()))
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    data class ChooseFileQuery(val acceptTypes: List<String>?)

    suspend fun chooseFile(data: String): JSResult = suspendCoroutine { cont ->
        try {
            val query = Serializer.fromJson(data, ChooseFileQuery::class.java)
            appletFragment.get()?.let { appletFragment ->
                FileUtils.chooseFile(
                    appletFragment.container,
                    query.acceptTypes?.toTypedArray() ?: arrayOf("*/*")
                ) { result ->
                    cont.resume(
                        JSResult(
                            result?.toString()?.let {
                                if (it.startsWith("content://")) {
                                    return@let FileUtils.saveContentToTempFile(it, appInfo.id)
                                }
                                return@let it
                            }
                        )
                    )
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    suspend fun chooseFileOrCapture(data: String): JSResult = suspendCoroutine { cont ->
        try {
            val query = Serializer.fromJson(
                data,
                ChooseFileQuery::class.java
            )
            val accept = query.acceptTypes?.toTypedArray() ?: arrayOf("*/*")
            appletFragment.get()?.let { appletFragment ->
                FileUtils.chooseFileOrCapture(
                    appletFragment.container,
                    appInfo.id,
                    accept
                ) { result ->
                    cont.resume(
                        JSResult(
                            result?.toString()?.let {
                                if (it.startsWith("content://")) {
                                    return@let FileUtils.saveContentToTempFile(it, appInfo.id)
                                }
                                return@let it
                            }
                        )
                    )
                }
            } ?: cont.resume(JSNullResult())
        } catch (e: Throwable) {
            cont.resume(JSErrorResult(e.message ?: e.toString()))
        }
    }

    data class MimeTypeQuery(val uri: String?)

    /**
     * The query's uri is passed to MimeUtils.getFileMime as is, including when it is null.
     */
    suspend fun getMimeType(data: String): JSResult {
        val query = Serializer.fromJson(data, MimeTypeQuery::class.java)

        return JSResult(MimeUtils.getFileMime(query.uri))
    }

    data class ToastQuery(val message: String?, val longDuration: Boolean = true)

    /**
     * Returns immediately without waiting for the toast. A null message is shown as an empty
     * string, and nothing is shown if the fragment is gone.
     */
    suspend fun toast(data: String): JSResult {
        val query = Serializer.fromJson(data, ToastQuery::class.java)

        appletFragment.get()?.let {
            UI.toast(
                it.requireContext(),
                query.message ?: ""
            )
        }

        return JSNullResult()
    }

    /**
     * alert, confirm and prompt all share this query shape. message is non-nullable, while a
     * missing title is passed through as null.
     */
    data class AlertQuery(val message: String, val title: String?)

    /**
     * Suspends until the dialog's callback fires, so the JS call finishes only after the user
     * dismisses the alert.
     */
    suspend fun alert(data: String): JSResult = suspendCoroutine { cont ->
        val query = Serializer.fromJson(data, AlertQuery::class.java)

        appletFragment.get()?.let {
            UI.alert(
                it.requireContext(),
                query.message,
                query.title
            ) {
                cont.resume(JSNullResult())
            }
        } ?: cont.resume(JSNullResult())
    }

    /**
     * Resumes with whatever value UI.confirm passes to its callback.
     */
    suspend fun confirm(data: String): JSResult = suspendCoroutine { cont ->
        val query = Serializer.fromJson(data, AlertQuery::class.java)

        appletFragment.get()?.let {
            UI.confirm(
                it.requireContext(),
                query.message,
                query.title
            ) {
                cont.resume(JSResult(it))
            }
        } ?: cont.resume(JSNullResult())
    }

    /**
     * Resumes with whatever value UI.prompt passes to its callback.
     */
    suspend fun prompt(data: String): JSResult = suspendCoroutine { cont ->
        val query = Serializer.fromJson(data, AlertQuery::class.java)

        appletFragment.get()?.let {
            UI.prompt(
                it.requireContext(),
                query.message,
                query.title
            ) {
                cont.resume(JSResult(it))
            }
        } ?: cont.resume(JSNullResult())
    }

    /**
     * Needs the fragment's context, so nothing is shown once the fragment is gone.
     */
    suspend fun startLoading(data: String): JSResult {
        appletFragment.get()?.let {
            UI.startLoading(it.requireContext())
        }

        return JSNullResult()
    }

    /**
     * Does not touch the fragment, so it also works after the fragment is gone.
     */
    suspend fun stopLoading(data: String): JSResult {
        UI.stopLoading()

        return JSNullResult()
    }

    /**
     * Each entry in actions is a UI.Choice, and the result is whatever UI.chooseOne passes to its
     * callback.
     */
    data class ActionQuery(val actions: List<UI.Choice>, val title: String?)

    suspend fun chooseAction(data: String): JSResult = suspendCoroutine { cont ->
        val query = Serializer.fromJson(data, ActionQuery::class.java)

        appletFragment.get()?.let {
            UI.chooseOne(
                it.requireContext(),
                query.actions,
                query.title
            ) {
                cont.resume(JSResult(it))
            }
        } ?: cont.resume(JSNullResult())
    }

    /**
     * Reads the height tracked by the container's keyboardMonitor and returns 0 when the fragment
     * is gone.
     */
    suspend fun getKeyboardHeight(data: String): JSResult {
        appletFragment.get()?.let {
            return JSResult(it.container.keyboardMonitor.keyboardHeight)
        }

        return JSResult(0)
    }

    /**
     * Each inset edge from UI.getSafeArea goes through UI.px2dp and is then truncated by toInt.
     * For example, a converted value of 24.7 becomes 24.
     */
    suspend fun getSafeAreaInfo(data: String): JSResult {
        appletFragment.get()?.let {
            it.webView?.let { v ->
                val rect = UI.getSafeArea(v).let {
                    Rect(
                        UI.px2dp(
                            v.context,
                            it.left
                        ).toInt(),
                        UI.px2dp(
                            v.context,
                            it.top
                        )
                            .toInt(),
                        UI.px2dp(
                            v.context,
                            it.right
                        )
                            .toInt(),
                        UI.px2dp(
                            v.context,
                            it.bottom
                        ).toInt()
                    )
                }
                return JSResult(rect)
            }
        }
        // Reached when either the fragment or its webView is missing.
        return JSNullResult()
    }

    /**
     * duration is in milliseconds, as VibrationEffect.createOneShot expects, and defaults to 400
     * when absent.
     */
    data class VibrateQuery(val duration: Long?)

    suspend fun vibrate(data: String): JSResult {
        val query = Serializer.fromJson(data, VibrateQuery::class.java)

        /**
         * From Android S onward the vibrator is obtained from VibratorManager. Earlier releases
         * use the VIBRATOR_SERVICE system service. Both branches play the same one-shot effect.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager =
                app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            vibratorManager.defaultVibrator.vibrate(
                VibrationEffect.createOneShot(
                    query.duration ?: 400,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        } else {
            val vibrator = app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(
                VibrationEffect.createOneShot(
                    query.duration ?: 400,
                    VibrationEffect.DEFAULT_AMPLITUDE
                )
            )
        }

        return JSNullResult()
    }

    private var shakeListener: SensorEventListener? = null

    /**
     * Suspends until the fragment's shake monitor fires and then resumes with the value it
     * reports. If the fragment is gone, it resumes with null at once.
     */
    suspend fun waitingForShake(data: String): JSResult = suspendCoroutine { cont ->
        appletFragment.get()?.startMonitorShake {
            cont.resume(JSResult(it))
        } ?: cont.resume(JSNullResult())
    }

    /**
     * Stops the fragment's shake monitoring and returns null without waiting.
     */
    suspend fun stopWaitingForShake(data: String): JSResult {
        appletFragment.get()?.stopMonitorShake()

        return JSNullResult()
    }

    data class Coordinate(val longitude: Double, val latitude: Double)

    /**
     * Asks for both fine and coarse location. When no YDYActivity is reachable from the fragment,
     * the call resolves to the "Operation canceled" error.
     */
    suspend fun getCurrentGeoLocation(data: String): JSResult = suspendCoroutine { cont ->
        val activity = appletFragment.get()?.lifecycleActivity

        (activity as? YDYActivity)?.requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        ) { granted, denied ->
            if (granted) {
                // getLastKnownLocation returns a cached fix from the network provider and does not
                // request a new one. It may return null, which produces the error result below.
                val location =
                    (app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER
                    )
                location?.let {
                    cont.resume(
                        JSResult(
                            Coordinate(
                                it.longitude,
                                it.latitude
                            )
                        )
                    )
                } ?: run {
                    cont.resume(JSErrorResult("Cannot obtain geo location currently"))
                }
            } else {
                cont.resume(JSErrorResult("Permission denied"))
            }
        } ?: run {
            cont.resume(JSErrorResult("Operation canceled"))
        }
    }

    data class OpenMapOptions(val address: String?, val geoLocation: Coordinate?)

    /**
     * Builds one VIEW intent for each recognized map package that is installed, then launches it
     * directly or offers a chooser. Returns false only when no intent was built.
     */
    suspend fun openMap(data: String): JSResult {
        val query = Serializer.fromJson(data, OpenMapOptions::class.java)
        /**
         * From TIRAMISU onward, the flags must be passed as PackageInfoFlags. Only package names
         * are kept, for the membership checks that follow.
         */
        val installedPackages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.packageManager.getInstalledPackages(PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            app.packageManager.getInstalledPackages(0)
        }.map { it.packageName }

        /**
         * Intents are added in the order of the checks below, so the first installed package
         * becomes the chooser's main target.
         */
        val operations = mutableListOf<Intent>()

        // 百度地图是否存在。
        if (installedPackages.contains("com.baidu.BaiduMap")) {
            // The URI is chosen in this order: coordinates, then address, then a bare show URI.
            // The location parameter puts latitude first, so Coordinate(116.4, 39.9) yields
            // location=39.9,116.4.
            operations.add(
                Intent(Intent.ACTION_VIEW,
                    (if (query.geoLocation != null) {
                        Uri.parse(
                            "baidumap://map/marker?" +
                                    "src=${app.applicationInfo.processName}&" +
                                    "location=${query.geoLocation.latitude},${query.geoLocation.longitude}&" +
                                    "title=${URLEncoder.encode("位置", "utf-8")}&" +
                                    "coord_type=wgs84"
                        )
                    } else null) ?: (if (query.address != null) {
                        Uri.parse(
                            "baidumap://map/geocoder?" +
                                    "src=${app.applicationInfo.processName}&" +
                                    "address=${URLEncoder.encode(query.address, "utf-8")}"
                        )
                    } else null) ?: Uri.parse("baidumap://map/show?src=${app.applicationInfo.processName}")
                ))
        }

        // 高德地图是否存在。
        if (installedPackages.contains("com.autonavi.minimap")) {
            // Uses the same coordinates, address, bare-launch order, but with separate lat and lon
            // parameters. setPackage restricts the intent to com.autonavi.minimap.
            operations.add(
                Intent(Intent.ACTION_VIEW,
                (if (query.geoLocation != null) {
                    Uri.parse(
                        "androidamap://viewMap?" +
                                "sourceApplication=${app.applicationInfo.processName}&" +
                                "poiname=${URLEncoder.encode("位置", "utf-8")}&" +
                                "lat=${query.geoLocation.latitude}&" +
                                "lon=${query.geoLocation.longitude}&" +
                                "dev=1"
                    )
                } else null) ?: (if (query.address != null) {
                    Uri.parse(
                        "androidamap://poi?" +
                                "sourceApplication=${app.applicationInfo.processName}&" +
                                "keywords=${URLEncoder.encode(query.address, "utf-8")}"
                    )
                } else null) ?: Uri.parse("androidamap://myLocation?sourceApplication=${app.applicationInfo.processName}")
            ).setPackage("com.autonavi.minimap"))
        }

        // 腾讯地图是否存在。
        if (installedPackages.contains("com.tencent.map")) {
            // Both URI forms send app.config.tencentMapKey as the referer parameter. In the
            // fallback branch the launch intent is added directly and uri stays null, so the line
            // after this block adds nothing; if no launch intent exists, nothing is added for this
            // package.
            val uri =
                if (query.geoLocation != null) {
                    Uri.parse(
                        "qqmap://map/geocoder?" +
                                "coord=${query.geoLocation.latitude},${query.geoLocation.longitude}&" +
                                "referer=${app.config.tencentMapKey}"
                    )
                } else if (query.address != null) {
                    Uri.parse(
                        "qqmap://map/search?" +
                                "keyword=${URLEncoder.encode(query.address, "utf-8")}&" +
                                "referer=${app.config.tencentMapKey}"
                    )
                } else {
                    // Without a location or address, just launch the app.
                    app.packageManager.getLaunchIntentForPackage("com.tencent.map")?.let { operations.add(it) }
                    null
                }
            uri?.let { operations.add(Intent(Intent.ACTION_VIEW, it)) }
        }

        /**
         * Zero intents returns false, one is started directly, and two or more go through a
         * chooser.
         */
        when (operations.size) {
            0 -> {
                return JSResult(false)
            }
            1 -> {
                // If the fragment is gone, nothing is started, but the method still returns true.
                appletFragment.get()?.startActivity(operations[0])
            }
            else -> {
                // operations[0] is the chooser target, and the remaining intents go into
                // EXTRA_INITIAL_INTENTS. With three intents, for example, [0] is the target and
                // [1] and [2] are listed as extras.
                val chooser =
                    Intent.createChooser(operations[0], Intent.ACTION_CHOOSER).apply {
                        putExtra(
                            Intent.EXTRA_TITLE,
                            ResourceUtils.getString(app, R.string.ydy_choose_operation)
                        )
                        putExtra(
                            Intent.EXTRA_INITIAL_INTENTS,
                            operations.slice(1..operations.lastIndex).toTypedArray()
                        )
                    }
                appletFragment.get()?.startActivity(chooser)
            }
        }

        /**
         * True means an intent was built and handed to startActivity when the fragment was
         * present. It does not confirm that a map app opened.
         */
        return JSResult(true)
    }
}

/**
 * scanCode uses this value both to register its result callback and to start the scanner.
 */
private const val REQUEST_CODE_SCAN = 10001

/**
 * Maps a single HMS scan-type constant to a format name. Combined masks and unlisted constants
 * give "UNKNOWN". ITF14_SCAN_TYPE is reported as "ITF".
 */
fun getScanTypeName(type: Int): String {
    return when (type) {
        HmsScan.QRCODE_SCAN_TYPE -> "QR_CODE"
        HmsScan.AZTEC_SCAN_TYPE -> "AZTEC"
        HmsScan.DATAMATRIX_SCAN_TYPE -> "DATA_MATRIX"
        HmsScan.PDF417_SCAN_TYPE -> "PDF_417"
        HmsScan.CODE39_SCAN_TYPE -> "CODE_39"
        HmsScan.CODE93_SCAN_TYPE -> "CODE_93"
        HmsScan.CODE128_SCAN_TYPE -> "CODE_128"
        HmsScan.EAN13_SCAN_TYPE -> "EAN_13"
        HmsScan.EAN8_SCAN_TYPE -> "EAN_8"
        HmsScan.ITF14_SCAN_TYPE -> "ITF"
        HmsScan.UPCCODE_A_SCAN_TYPE -> "UPC_A"
        HmsScan.UPCCODE_E_SCAN_TYPE -> "UPC_E"
        HmsScan.CODABAR_SCAN_TYPE -> "CODABAR"
        else -> "UNKNOWN"
    }
}
