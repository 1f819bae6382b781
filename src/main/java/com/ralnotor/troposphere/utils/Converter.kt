/*
 * Fetches a version-keyed conversion table through the web cache and hands it to a callback. It
 * records in SharedPreferences the app version for which conversion ran, so later checked calls
 * can skip it. The fetched table is kept in memory and reused by later calls, and getConversionMap
 * picks the table entry for a given major.minor version.
 */
package com.ralnotor.troposphere.utils

import android.content.SharedPreferences
import androidx.core.content.edit
import com.ralnotor.troposphere.cache.CacheRequest
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import kotlin.concurrent.thread
import org.jsonmap.JSONObject

class Converter(private val prefs: SharedPreferences, private val versionKey: String) {

    private var conversionMap: JSONObject? = null

    fun convert(url: String, checkVersion: Boolean = true, callback: (JSONObject) -> Unit) {
        // A skipped conversion never calls callback; when no version is stored, the comparison
        // uses "0.0".
        if (checkVersion && getCurrentVersion().equals(Utils.projectVersion)) {
            //already converted
            return
        }
        //build conversion table
        if (conversionMap != null) {
            // A table already in memory is delivered synchronously on the caller's thread, unlike
            // the fetched path.
            callback(conversionMap!!)
            return
        }
        val request = CacheRequest(url, object : WebCache.AsyncRequestAdapter() {
            override fun requestFinished(response: CacheResponse) {
                convertBookmarks(response, callback)
            }
        })

        request.execute()
    }

    private fun convertBookmarks(conversionResponse: CacheResponse, callback: (JSONObject) -> Unit) {
        conversionMap = conversionResponse.jsonResources
        // The callback runs on a new thread, and the version is saved right after that thread
        // starts, without waiting for the callback to finish.
        thread {
            callback(conversionMap!!)
        }
        saveCurrentVersion(Utils.projectVersion)
    }

    /**
     * An exact match wins; otherwise the smallest key above version is chosen. For example,
     * version "1.2" with keys "1.0", "1.5" and "2.0" picks "1.5", and the result is null if every
     * key is lower. Every key must parse as major.minor.
     */
    fun getConversionMap(version: String, map: JSONObject): JSONObject? {
        val mjVersion = MajorMinor(version)
        var match: String? = null
        var verMatch: MajorMinor? = null
        for (key in map.keys) {
            val mj = MajorMinor(key)
            if (mj.isEqual(mjVersion)) {
                match = key
                break
            } else if (mj.isGreater(mjVersion) && (verMatch == null || verMatch.isGreater(mj))) {
                match = key
                verMatch = mj
            }
        }

        if (match != null) {
            return map.getJSONObject(match)
        }
        return null
    }

    private fun getCurrentVersion(): String? {
        return prefs.getString(versionKey, "0.0")
    }

    private fun saveCurrentVersion(version: String) {
        prefs.edit {
            putString(versionKey, version)
        }
    }

    private class MajorMinor(majorMinor: String) {
        private var major: Int = 0
        private var minor: Int = 0

        init {
            // Exactly two dot-separated integers are accepted: "1.2.3" and "1.x" both throw
            // IllegalStateException.
            val chunks = majorMinor.split('.')
            if (chunks.size != 2) {
                throw IllegalStateException("Incorrect version: $majorMinor")
            }
            try {
                major = chunks[0].toInt()
                minor = chunks[1].toInt()
            } catch (e: NumberFormatException) {
                throw IllegalStateException("Incorrect version: $majorMinor")
            }
        }

        fun isGreater(another: MajorMinor): Boolean {
            return major > another.major || major == another.major && minor > another.minor
        }

        fun isEqual(another: MajorMinor): Boolean {
            return major == another.major && minor == another.minor
        }
    }
}
