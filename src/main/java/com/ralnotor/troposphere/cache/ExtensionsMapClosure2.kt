package com.ralnotor.troposphere.cache

internal object ExtensionsMapClosure2 : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
