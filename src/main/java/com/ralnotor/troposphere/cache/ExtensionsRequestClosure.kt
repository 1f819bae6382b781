package com.ralnotor.troposphere.cache

internal object ExtensionsRequestClosure : (CacheResponse) -> Unit {
    override fun invoke(it: CacheResponse) {}
}
