package com.ralnotor.troposphere.cache

internal object ExtensionsMapClosure2 : () -> Void? {
    override fun invoke(): Void? = null
}
