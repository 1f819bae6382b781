/*
 * Defers a public download until the storage-write permission prompt is answered. It registers
 * itself with the activity under a fixed request code, asks for the permission, and on the result
 * starts the download once the permission is no longer required.
 */
package com.ralnotor.troposphere.utils.logging

import android.app.Activity
import androidx.core.app.ActivityCompat
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.interfaces.PermissionHandler

class WriteExternalPermissionHandler(
    private val activity: TroposphereActivity,
    private val title: String?,
    private val url: String,
    private val onComplete: () -> Unit
) : PermissionHandler {

    fun requestPermission() {
        activity.addPermissionHandler(REQUEST_CODE_EXTERNAL_STORAGE, this)
        // If the permission is not granted, request it.
        ActivityCompat.requestPermissions(
            activity as Activity, arrayOf(
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), REQUEST_CODE_EXTERNAL_STORAGE
        )
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>?, grantResults: IntArray?) {
        // Re-checks the permission instead of reading grantResults; if it is still missing, the
        // handler stays registered.
        if (activity.requiresPermission()) {
            return
        }
        // Download the file now that the permission has been granted
        activity.startDownload(url, title, true, onComplete)
        activity.removePermissionHandler(REQUEST_CODE_EXTERNAL_STORAGE, this)
    }
}
