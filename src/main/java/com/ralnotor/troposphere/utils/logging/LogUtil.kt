/*
 * Logs a failed request's URL, status and body text; a null response logs nothing.
 */
package com.ralnotor.troposphere.utils.logging

import com.ralnotor.troposphere.cache.CacheResponse

fun CacheResponse?.logError(tag: String = "Error") {
    if (this != null) {
        val data = data?.let {
            String(it)
        } ?: "no response body"
        TropoLogger.e(tag, "Error request, $url [$statusCode] -> $data")
    }
}
