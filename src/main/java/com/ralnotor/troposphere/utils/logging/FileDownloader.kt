package com.ralnotor.troposphere.utils.logging

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import androidx.core.app.ActivityCompat
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.Utils

const val REQUEST_CODE_EXTERNAL_STORAGE = 12456
/**
 * onComplete runs once, after this download finishes. A public download on a device still lacking
 * storage permission waits for the permission result first.
 */
fun TroposphereActivity.downloadFile(url: String, title: String? = null, isPublic: Boolean = false, onComplete: () -> Unit) {
    // If this is a public request and the permission is required, request it.
    // Ex: Downloading a file to the public Downloads directory
    if (isPublic && requiresPermission()) {
        WriteExternalPermissionHandler(this, title, url, onComplete).requestPermission()
    } else {
        startDownload(url, title, isPublic, onComplete)
    }
}

/**
 * Only true below Android 10 (Q) and only while WRITE_EXTERNAL_STORAGE is not granted.
 */
internal fun TroposphereActivity.requiresPermission() =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(
        this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    ) != PackageManager.PERMISSION_GRANTED


internal fun TroposphereActivity.startDownload(url: String, title: String?, isPublic: Boolean, onComplete: () -> Unit) {
    // Captured by the receiver and set once enqueue returns. The receiver is registered before
    // enqueueing, so a fast completion broadcast is not missed.
    var downloadId = -1L
    // Subscribe to DownloadManager's callback
    val onDownloadComplete = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Other downloads (of this app or others) complete with the same broadcast
            if (intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) != downloadId) return
            onComplete()
            // Unregister the receiver once this download has completed
            unregisterReceiver(this)
        }
    }
    registerReceiver(onDownloadComplete, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

    val request = DownloadManager.Request(Uri.parse(url))
    if (isPublic) {
        // The file name is the last path component of the url. Without isPublic, DownloadManager
        // picks its default location.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, Utils.getLastPathComponent(url))
    }
    if (title != null) {
        request.setTitle(title)
    }
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

    // Start download
    val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    downloadId = downloadManager.enqueue(request)
}
