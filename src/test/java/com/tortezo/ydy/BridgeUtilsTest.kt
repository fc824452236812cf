/*
 * Drives the bridge's utils commands from the page that start() returns, and checks each answer
 * along with the Android side effect it leaves in Robolectric's shadows. Commands that answer at
 * once go through callSync. Commands that wait on the user or the device go through send, which
 * returns a key. The test then acts on a shadow, such as clicking a dialog button, posting a
 * sensor event, granting a permission or delivering a scan result, and reads the answer with
 * result for that key. Permission steps read the activity's last requested permission, so each
 * wait compares it with the request seen before.
 */
package com.tortezo.ydy

import android.Manifest.permission
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.VibratorManager
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.huawei.hms.hmsscankit.ScanActivity
import com.huawei.hms.ml.scan.HmsScan
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The bridge's utils module, called from the login page the app opens at its start. */
class BridgeUtilsTest : BridgeBase() {
    @Test
    fun utilsAnswerThePageAndDriveItsDialogs() {
        val (activity, page) = start()
        assertEquals(true, callSync(page, "utils.isNetWorkReady").data()!!.asBoolean)
        UUID.fromString(callSync(page, "utils.uuid").data()!!.asString)
        // The uri ends in an upper-case extension, and the test still expects the PDF type, so the
        // lookup must not depend on letter case.
        assertEquals("application/pdf", callSync(page, "utils.getMimeType", """{"uri": "a/report.PDF"}""").data()!!.asString)
        // No keyboard is open at this point, so the reported height is expected to be zero.
        assertEquals(0, callSync(page, "utils.getKeyboardHeight").data()!!.asInt)
        assertTrue(callSync(page, "utils.getSafeAreaInfo").data()!!.asJsonObject.has("bottom"))
        callSync(page, "utils.toast", """{"message": "Saved"}""")
        assertEquals("Saved", ShadowToast.getTextOfLatestToast())
        callSync(page, "utils.vibrate", """{"duration": 50}""")
        // The vibrator shadow records the length of the last vibration, so 50 shows the page's
        // duration reached the default vibrator unchanged.
        assertEquals(50, shadowOf(context.getSystemService(VibratorManager::class.java)!!.defaultVibrator).milliseconds)

        // Sends a dialog command and waits for a newly showing dialog. It compares against the
        // dialog that was latest before the send, so an earlier dialog is not taken for this one.
        // answer then clicks a button or fills the field, and the page's result for the key is
        // returned.
        fun dialog(command: String, json: String, answer: (AlertDialog) -> Unit): JsonObject {
            val before = ShadowAlertDialog.getLatestAlertDialog()
            val key = send(page, command, json)
            waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it.isShowing } }
            answer(ShadowAlertDialog.getLatestAlertDialog())
            return result(page, key)
        }
        val message = """{"message": "Go on?", "title": "Note"}"""
        // An alert answers with an empty object once its positive button is clicked.
        assertEquals(JsonObject(), dialog("utils.alert", message) { it.getButton(AlertDialog.BUTTON_POSITIVE).performClick() })
        // Clicking the negative button of a confirm gives the page false.
        assertEquals(false, dialog("utils.confirm", message) { it.getButton(AlertDialog.BUTTON_NEGATIVE).performClick() }.data()!!.asBoolean)
        // The prompt's field is taken as the second child of the dialog's view, and the text typed
        // there is what the page gets back.
        assertEquals("Ann", dialog("utils.prompt", message) {
            ((shadowOf(it).view as ViewGroup).getChildAt(1) as EditText).setText("Ann")
            it.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }.data()!!.asString)
        assertEquals("Share", dialog("utils.chooseAction", """{"actions": [{"text": "Copy"}, {"text": "Share"}]}""") {
            // The dialog's list has not been laid out, so it has no view holders until it is
            // measured and laid out by hand. Position 1 is the second action, and the page gets
            // that action's object with its text.
            val list = shadowOf(it).view as RecyclerView
            list.measure(0, 0)
            list.layout(0, 0, 1000, 1000)
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        }.data()!!.asJsonObject["text"].asString)

        callSync(page, "utils.startLoading")
        // The loading indicator is the latest dialog after startLoading, and it is kept so the
        // test can check that stopLoading hides this same dialog.
        val loading = ShadowDialog.getLatestDialog()
        assertTrue(loading.isShowing)
        callSync(page, "utils.stopLoading")
        assertFalse(loading.isShowing)
    }

    @Test
    fun utilsReachTheDevicesSensorsLocationAndMaps() {
        val (activity, page) = start()
        // The shadow sensor manager has no accelerometer until one is added here. The shake
        // command must have registered a listener before an event is posted, which is what the
        // wait checks.
        val sensors = shadowOf(context.getSystemService(SensorManager::class.java)!!)
        val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        sensors.addSensor(accelerometer)
        val shake = send(page, "utils.waitingForShake")
        waitUntil { sensors.listeners.isNotEmpty() }
        // A strong reading on one axis is taken as a shake, and the waiting command answers true.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 20f, 0f)).build())
        assertEquals(true, result(page, shake).data()!!.asBoolean)
        val stopped = send(page, "utils.waitingForShake")
        // Stopping the wait answers the pending shake call with false rather than leaving it open.
        call(page, "utils.stopWaitingForShake")
        assertEquals(false, result(page, stopped).data()!!.asBoolean)

        // The last known network location is set before the call, so the command has a position to
        // return once permission is given.
        shadowOf(context.getSystemService(LocationManager::class.java)!!).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
            Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 22.5; longitude = 114.1 })
        val location = send(page, "utils.getCurrentGeoLocation")
        // The command asks for fine location first. Granting both location permissions in the
        // shadow, then passing the result to the activity, lets the command go on to answer with
        // the position.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(permission.ACCESS_FINE_LOCATION))
        shadowOf(context).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION)
        grantPermissions(activity)
        assertEquals(114.1, result(page, location).data()!!.asJsonObject["longitude"].asDouble, 0.0)

        // Without the map app's package installed, openMap answers false. Once the package is
        // installed, the same call answers true and starts a VIEW intent aimed at that package,
        // with the address as the keywords query parameter.
        assertEquals(false, callSync(page, "utils.openMap", """{"address": "Harbour Road"}""").data()!!.asBoolean)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = "com.autonavi.minimap" })
        assertEquals(true, callSync(page, "utils.openMap", """{"address": "Harbour Road"}""").data()!!.asBoolean)
        shadowOf(activity).nextStartedActivity.let {
            assertEquals("androidamap://poi", it.dataString!!.substringBefore('?'))
            assertEquals("Harbour Road", it.data!!.getQueryParameter("keywords"))
            assertEquals("com.autonavi.minimap", it.`package`)
        }
    }

    @Test
    fun scanCodeHandsTheScannedCodeToThePage() {
        val (activity, page) = start()
        // The qr type becomes the scan kit's QR code type in the SCAN_TYPES extra of the intent
        // started for a result.
        val key = send(page, "utils.scanCode", """{"type": "qr"}""")
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // Scanning asks only for the camera, and the scan screen is started once that is granted.
        assertEquals(listOf(permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        grantPermissions(activity)
        var scan: Intent? = null
        waitUntil { scan = shadowOf(activity).nextStartedActivityForResult?.intent; scan != null }
        assertEquals(ScanActivity::class.java.name, scan!!.component!!.className)
        assertEquals(HmsScan.QRCODE_SCAN_TYPE, scan!!.getIntExtra("SCAN_TYPES", 0))
        // The scan goes back through the activity's result path with RESULT_OK. The page gets the
        // scanned text as code and the format's name.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
            Intent().putExtra("SCAN_RESULT", HmsScan("https://example.test/x", HmsScan.QRCODE_SCAN_TYPE)))
        val code = result(page, key).data()!!.asJsonObject
        assertEquals("https://example.test/x", code["code"].asString)
        assertEquals("QR_CODE", code["format"].asString)
        // The first request is kept, so the next wait sees the second scan's request rather than
        // the first one.
        val asked = shadowOf(activity).lastRequestedPermission
        send(page, "utils.scanCode", """{"type": "bar"}""")
        waitUntil { shadowOf(activity).lastRequestedPermission != asked }
        grantPermissions(activity)
        waitUntil { scan = shadowOf(activity).nextStartedActivityForResult?.intent; scan != null }
        // The bar type can set several scan types together, so only the EAN-13 bit is masked out
        // and checked.
        assertEquals(HmsScan.EAN13_SCAN_TYPE, scan!!.getIntExtra("SCAN_TYPES", 0) and HmsScan.EAN13_SCAN_TYPE)
    }

    @Test
    fun mediaCallsReachTheirModule() {
        val (activity, page) = start()
        // Each media command must ask for the permission paired with it. Only the request is
        // checked here; the page's answer is not waited for.
        for ((command, asked) in listOf("captureImage" to permission.CAMERA, "captureVideo" to permission.RECORD_AUDIO,
                "captureAudio" to permission.RECORD_AUDIO, "chooseFile" to permission.READ_EXTERNAL_STORAGE,
                "chooseFileOrCapture" to permission.CAMERA)) {
            val before = shadowOf(activity).lastRequestedPermission
            send(page, "utils.$command", "{}")
            // Comparing with the request seen before the send keeps a request from the previous
            // pass from meeting the wait.
            waitUntil { shadowOf(activity).lastRequestedPermission.let { it != null && it != before } }
            assertTrue(command, shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(asked))
        }
    }
}
