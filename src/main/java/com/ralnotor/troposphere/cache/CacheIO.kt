/*
 * Copies three bundled database assets into a webcache directory and records the app's version
 * code in shared preferences when done. isDataValid compares that stored version with the current
 * one, so extraction runs again after an update unless no bundled databases exist.
 * extractDatabases works on a background thread: it opens every asset stream, sums their sizes,
 * checks free space, writes each file through writeDataFromStream and copyTo, saves the version,
 * deletes the expansion file, then calls startApp on the UI thread. Progress updates are posted to
 * the ProgressBar from that worker thread.
 */
package com.ralnotor.troposphere.cache

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.StatFs
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.vending.expansion.downloader.Helpers
import com.ralnotor.troposphere.BaseApp
import com.ralnotor.troposphere.R
import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.utils.logging.TropoLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.concurrent.thread
import kotlin.io.use

private const val CACHE_VERSION = "version"
private const val CACHE_KEY = "cache"

internal val app = BaseApp.getInstance()
/**
 * The directory sits in the parent of app.cacheDir, next to the cache directory rather than inside
 * it.
 */
internal val webCacheDir = File(app.cacheDir.parent, "webcache")
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

internal fun preferences(): SharedPreferences = app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)

/**
 * Looked up through PackageManager on every access.
 */
internal val versionCode: Int
    get() = app.packageManager.getPackageInfo(app.packageName, 0).versionCode

internal fun hasBundledDatabases(): Boolean {
    // True only when every name in assets opens under database/. A failure on any one of them
    // gives false.
    return assets.all {
        try {
            app.assets.open("database/" + it).close()
            true
        } catch (e: Exception) {
            false
        }
    }
}

fun File.writeDataFromStream(inputStream: InputStream, progressBar: ProgressBar, bytesRead: Long, totalBytes: Long): Long {
    // Both streams are closed once the copy ends, even if it throws.
    inputStream.use { input ->
        FileOutputStream(this).use { output ->
            return input.copyTo(output, progressBar, bytesRead, totalBytes)
        }
    }
}

// Returns bytesRead plus the number of bytes copied.
fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, bytesRead: Long, totalBytes: Long): Long {
    // Starting from bytesRead keeps progress cumulative across files. For example, a second file
    // starting at 400 of 1000 total bytes shows 40 before its first write.
    var bytes: Long = bytesRead
    val buffer = ByteArray(256 * 1024)
    var read = this.read(buffer)
    // Reported once before the loop and again after each read, including the final read that
    // returns -1.
    changeProgress(progressBar, bytes, totalBytes)
    while (read >= 0) {
        out.write(buffer, 0, read)
        bytes += read
        read = this.read(buffer)
        changeProgress(progressBar, bytes, totalBytes)
    }
    return bytes
}

fun changeProgress(progressBar: ProgressBar, bytesRead: Long, totalBytes: Long) {
    progressBar.post {
        // Multiplying as Long before dividing keeps large totals from overflowing and gives an
        // integer percent, for example 150 of 600 gives 25.
        progressBar.progress = (bytesRead * 100 / totalBytes).toInt()
    }
}

class CacheIO private constructor() {

    companion object {

        @JvmStatic
        fun isDataValid(): Boolean {
            val storedVersion = preferences().getInt(CACHE_VERSION, 0)
            // Valid when the stored version matches, or when there are no bundled databases to
            // extract. The default of 0 applies when nothing has been stored yet.
            return storedVersion == versionCode || !hasBundledDatabases()
        }

        @JvmStatic
        fun extractDatabases(activity: TroposphereActivity) {
            activity.findViewById<View>(R.id.progress_layout).visibility = View.VISIBLE
            activity.findViewById<TextView>(R.id.download_status).text = "Extracting database"
            val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
            progressBar.visibility = View.VISIBLE
            progressBar.progress = 0
            progressBar.max = 100
            // Views are changed only through post or runOnUiThread from this thread.
            thread {
                val streamList = ArrayList<InputStream>(assets.size)
                var bytesRead: Long = 0
                var totalBytes: Long = 0

                for (asset in assets) {
                    val stream = getAsset(asset)
                    streamList.add(stream)
                    // available() is taken as each asset's size. The sum drives both the storage
                    // check and the percent shown.
                    totalBytes += stream.available().toLong()
                }

                // On failure the streams are closed and the thread ends. The dialog's button
                // starts extraction again.
                if (!checkStorage(activity, totalBytes)) {
                    streamList.forEach { it.close() }
                    return@thread
                }

                // Must run before writing, because FileOutputStream cannot create missing parent
                // directories.
                webCacheDir.mkdirs()
                for ((i, asset) in assets.withIndex()) {
                    val cacheFile = getCacheFile(asset)
                    // writeDataFromStream returns the running total, already including bytesRead
                    bytesRead = cacheFile.writeDataFromStream(streamList[i], progressBar, bytesRead, totalBytes)
                }

                // The version is stored only after every file is written, so an interrupted
                // extraction is not marked as current.
                val editor = preferences().edit()
                editor.putInt(CACHE_VERSION, versionCode)
                editor.apply()
                deleteObb()

                activity.runOnUiThread {
                    activity.startApp()
                }
            }
        }

        internal fun checkStorage(activity: TroposphereActivity, totalBytes: Long): Boolean {
            // NOTE: Before this point, webCacheDir may contain stale cache files.
            // These would make the space reported by availableBytes smaller than what is
            // really usable for the extraction. That's why we need to remove any cache files.
            for (asset in assets) {
                val cacheFile = getCacheFile(asset)
                if (cacheFile.exists()) {
                    cacheFile.delete()
                }
            }

            val filesDirPath = activity.filesDir.absolutePath
            // Free space is measured on the filesystem holding filesDir.
            val freeSpace = StatFs(filesDirPath).availableBytes
            if (freeSpace < totalBytes) {
                showLowStorageError(activity)
                return false
            }

            return true
        }

        private fun showLowStorageError(activity: TroposphereActivity) {
            activity.runOnUiThread {
                AlertDialog.Builder(activity)
                        .setMessage(
                                "There is not enough storage memory to complete the operation.\n" +
                                        "Free some space and try again.")
                        .setPositiveButton("Ok") { dialog, _ ->
                            dialog.dismiss()
                            // Restarting repeats the whole flow, including the cleanup and space
                            // check.
                            extractDatabases(activity)
                        }.show()
            }
        }

        internal fun deleteObb() {
            // delete returns false when no file exists at the generated path, and the result is
            // only logged.
            val fileName = Helpers.getExpansionAPKFileName(app, true, versionCode)
            val path = Helpers.generateSaveFileName(app, fileName)
            val obb = File(path)
            val deleted = obb.delete()
            TropoLogger.d("webcache", "obb deletion status: " + deleted)
        }

        @JvmStatic
        fun getCacheFile(asset: String): File = File(webCacheDir, asset)

        @Throws(PackageManager.NameNotFoundException::class, IOException::class)
        fun getAsset(asset: String): InputStream = app.createPackageContext(app.packageName, 0).assets.open("database/" + asset)

        @JvmStatic
        @Throws(FileNotFoundException::class)
        fun getCacheStream(asset: String): FileInputStream {
            val file = getCacheFile(asset)
            return FileInputStream(file)
        }

    }

}
