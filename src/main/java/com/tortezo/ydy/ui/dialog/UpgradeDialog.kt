/*
 * Shows an app-update dialog from a serialized UpdateInfo, downloads that version's APK into a
 * cache folder, and passes it to the system package installer. showUpgrade puts the info into the
 * arguments, and onCreateDialog reads it back, fixes the target file path and wires the buttons.
 * The upgrade button calls upgrade, which streams the response body to mSavedFile on the IO
 * dispatcher and posts progress to the main thread, then calls install. install either starts the
 * installer or opens the unknown-sources settings page, and that page's result comes back through
 * the registered launcher.
 */
package com.tortezo.ydy.ui.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.text.method.ScrollingMovementMethod
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.tortezo.ydy.R
import com.tortezo.ydy.api.Api
import com.tortezo.ydy.api.module.UpdateInfo
import com.tortezo.ydy.databinding.YdyFragmentUpgradeBinding
import com.tortezo.ydy.app
import com.tortezo.ydy.provider.FileProvider
import com.tortezo.ydy.utils.IO
import com.tortezo.ydy.utils.ResourceUtils
import com.tortezo.ydy.utils.Serializer
import com.tortezo.ydy.utils.UI
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * launch calls run in MainScope, so they start on the main thread, and onDestroy cancels them.
 */
class UpgradeDialog : DialogFragment(), CoroutineScope by MainScope() {

    lateinit var mUpdateInfo: UpdateInfo
    lateinit var mBinding: YdyFragmentUpgradeBinding
    lateinit var mSavedFile: File
    /**
     * The launcher is registered while the fragment is being constructed, because registration has
     * to happen before the fragment is created. When the settings page returns OK, the APK is
     * installed if the file still exists; otherwise the view goes back to its initial state.
     */
    private val mRequestInstallPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                if (mSavedFile.isFile) {
                    installApk()
                } else {
                    reset()
                }
            }
        }

    /**
     * Restores the first screen: version, description and upgrade button are shown, and the
     * progress bar and reinstall panel are hidden.
     */
    fun reset() {
        mBinding.ydyProgressbar.visibility = View.GONE
        mBinding.ydyReinstall.visibility = View.GONE
        mBinding.ydyTextVersion.visibility = View.VISIBLE
        mBinding.ydyTextDesc.visibility = View.VISIBLE
        mBinding.ydyButtonUpgrade.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        cancel()
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("mSavedFile", mSavedFile.absolutePath)
    }

    override fun onStart() {
        super.onStart()
        // A transparent window background lets the layout's own background show.
        dialog?.window?.setBackgroundDrawableResource(R.color.ydy_color_transparent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // showUpgrade writes the "updateInfo" argument, and the !! throws if it is missing.
        mUpdateInfo = Serializer.fromJson(requireArguments().getString("updateInfo")!!, UpdateInfo::class.java)
        val builder = AlertDialog.Builder(requireContext())
        mBinding = YdyFragmentUpgradeBinding.inflate(layoutInflater)

        mBinding.ydyTextVersion.text = "V${mUpdateInfo.version}"
        mBinding.ydyTextDesc.text = mUpdateInfo.description
        mBinding.ydyTextDesc.movementMethod = ScrollingMovementMethod.getInstance()

        val appCachePath = IO.appCachePath.resolve("app-upgrade")
        // A plain file at this path would stop mkdirs from creating the directory, so it is
        // deleted first.
        if (appCachePath.isFile) {
            appCachePath.delete()
        }
        appCachePath.mkdirs()
        // Each version gets its own file, so version 1.2.0 saves to app-1.2.0.apk. A finished
        // earlier download is found again by upgrade's isFile check.
        mSavedFile = appCachePath.resolve("app-${mUpdateInfo.version}.apk")

        mBinding.ydyButtonUpgrade.setOnClickListener {
            launch { upgrade() }
        }

        mBinding.ydyInstallDirectly.setOnClickListener {
            install()
        }

        // The existing APK is deleted first so upgrade's isFile check downloads again instead of
        // showing the reinstall panel.
        mBinding.ydyDownloadAgain.setOnClickListener {
            mSavedFile.delete()
            launch { upgrade() }
        }

        builder.setView(mBinding.root)
        return builder.create()
    }

    private fun installApk() {
        val installIntent = Intent(Intent.ACTION_VIEW)
        // Read permission lets the installer open the FileProvider content URI, and the new-task
        // flag is added on top of it.
        installIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val uri = FileProvider.getUriForFile(requireContext(), mSavedFile)
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive")
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(installIntent)
    }

    fun install() {
        // Resetting first means the dialog already shows its first screen when the installer or
        // settings page opens.
        reset()
        // 检查是否有安装权限
        if (requireContext().packageManager.canRequestPackageInstalls()) {
            installApk()
        } else {
            // 跳转到设置页面请求安装权限
            val packageURI = Uri.parse("package:${requireContext().packageName}")
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI)
            mRequestInstallPermissionLauncher.launch(settingsIntent)
        }
    }

    suspend fun upgrade() {
        try {
            mBinding.ydyProgressbar.progress = 0
            mBinding.ydyTextDesc.visibility = View.GONE
            mBinding.ydyButtonUpgrade.visibility = View.GONE
            mBinding.ydyReinstall.visibility = View.GONE
            mBinding.ydyProgressbar.visibility = View.VISIBLE
            withContext(Dispatchers.IO) {
                val response = Api.update.download(appId = app.config.appId,
                    os = "android",
                    version = mUpdateInfo.version)
                // An enforced dialog cannot be dismissed, so it resets to let the user retry; any
                // other dialog is closed. In both cases a toast shows the HTTP message.
                if (!response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        if (mUpdateInfo.enforce) {
                            reset()
                        } else {
                            dialog?.dismiss()
                        }
                        UI.toast(requireContext(), "${ResourceUtils.getString(requireContext(), R.string.ydy_upgrade_failed)}:${response.message()}")
                    }
                    return@withContext
                }
                // This check runs after the request has been made. An APK already saved for this
                // version offers direct install or a fresh download.
                if (mSavedFile.isFile) {
                    withContext(Dispatchers.Main) {
                        mBinding.ydyProgressbar.visibility = View.GONE
                        mBinding.ydyReinstall.visibility = View.VISIBLE
                    }
                    return@withContext
                }
                // The expected size comes from the X-File-Size header and falls back to 0. A
                // non-numeric value throws, and the catch below handles it.
                val size = response.headers()["X-File-Size"]?.toLong() ?: 0
                val byteArray = ByteArray(8192)
                var progress = 0L
                // A tap outside the dialog cannot cancel a download that is in progress.
                // Cancel-on-outside-touch is turned back on after the file is written.
                if (!mUpdateInfo.enforce) {
                    dialog?.setCanceledOnTouchOutside(false)
                }
                response.body()!!.byteStream().use { inputStream ->
                    mSavedFile.outputStream().use { outputStream ->
                        var len: Int
                        while (inputStream.read(byteArray).also { len = it } > 0) {
                            progress += len
                            // For example, 8192 bytes read of a 20000-byte file gives 40.96, which
                            // rounds to 41.
                            val percentage = ((progress.toDouble() / size) * 100).roundToInt()
                            withContext(Dispatchers.Main) {
                                mBinding.ydyProgressbar.progress = percentage
                            }
                            outputStream.write(byteArray, 0, len)
                        }
                    }
                }
                if (!mUpdateInfo.enforce) {
                    dialog?.setCanceledOnTouchOutside(true)
                }
                withContext(Dispatchers.Main) {
                    install()
                }
            }
        } catch (t: Throwable) {
            withContext(Dispatchers.Main) {
                UI.toast(requireContext(), ResourceUtils.getString(requireContext(), R.string.ydy_upgrade_failed))
            }
        }
    }

    companion object {

        fun showUpgrade(fragmentManager: FragmentManager, updateInfo: UpdateInfo) {
            // A fragment cannot be shown after its manager has saved state, so the prompt is
            // skipped without any message.
            if (fragmentManager.isStateSaved) {
                return
            }
            UpgradeDialog().apply {
                arguments = Bundle().apply {
                    putString("updateInfo", Serializer.toJsonString(updateInfo))
                }
                if (updateInfo.enforce) {
                    // An enforced update cannot be dismissed with back or with an outside touch.
                    isCancelable = false
                }
            }.show(fragmentManager, null)
        }

    }

}
