/*
 * Shared callback that discards every cache response, for callers that need a handler but not the
 * result.
 */
package com.ralnotor.troposphere.cache

internal object IgnoreResponse : (CacheResponse) -> Unit {
    override fun invoke(it: CacheResponse) {}
}
