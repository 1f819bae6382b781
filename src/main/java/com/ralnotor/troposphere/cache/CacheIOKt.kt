package com.ralnotor.troposphere.cache

import android.content.Context
import android.content.SharedPreferences
import android.widget.ProgressBar
import com.ralnotor.troposphere.BaseApp
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlin.io.use

private const val CACHE_VERSION = "version"
private const val CACHE_KEY = "cache"

internal val app = BaseApp.getInstance()
internal val webCacheDir = File(app.cacheDir.parent, "webcache")
internal val assets = listOf("webcache_urls.bin", "webcache_meta.bin", "webcache_data.bin")

internal fun preferences(): SharedPreferences = app.getSharedPreferences(CACHE_KEY, Context.MODE_PRIVATE)

internal val versionCode: Int
    get() = app.packageManager.getPackageInfo(app.packageName, 0).versionCode

internal fun hasBundledDatabases(): Boolean {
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
    inputStream.use { input ->
        FileOutputStream(this).use { output ->
            return input.copyTo(output, progressBar, bytesRead, totalBytes)
        }
    }
}

// Returns bytesRead plus the number of bytes copied.
fun InputStream.copyTo(out: OutputStream, progressBar: ProgressBar, bytesRead: Long, totalBytes: Long): Long {
    var bytes: Long = bytesRead
    val buffer = ByteArray(256 * 1024)
    var read = this.read(buffer)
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
        progressBar.progress = (bytesRead * 100 / totalBytes).toInt()
    }
}
