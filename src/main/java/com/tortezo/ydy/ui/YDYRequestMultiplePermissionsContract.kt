/*
 * Adapts the platform's multiple-permission request to PermissionRequest input and a
 * PermissionResult output with a granted flag and the denied permissions.
 */
package com.tortezo.ydy.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * 多权限请求
 */
class YDYRequestMultiplePermissionsContract :
    ActivityResultContract<PermissionRequest, PermissionResult>() {
    private val mPermissionsContract = ActivityResultContracts.RequestMultiplePermissions()

    override fun createIntent(context: Context, input: PermissionRequest): Intent {
        return mPermissionsContract.createIntent(context, input.permissions)
    }

    override fun parseResult(resultCode: Int, intent: Intent?): PermissionResult {
        // A non-OK result reports every requested permission from the extra as lacking, or an
        // empty array if the intent is null. With RESULT_OK and {CAMERA=true, RECORD_AUDIO=false},
        // only RECORD_AUDIO is lacking.
        val lackedPermissions = if (resultCode != Activity.RESULT_OK) {
            intent?.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS)
                ?: emptyArray<String>()
        } else {
            mPermissionsContract.parseResult(resultCode, intent).filter { !it.value }.keys.toTypedArray()
        }
        // Granted only when the result is OK and nothing is lacking.
        return PermissionResult(resultCode == Activity.RESULT_OK && lackedPermissions.isEmpty(), lackedPermissions)
    }
}
