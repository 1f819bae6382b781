/*
 * Shared factory that always returns null; its Nothing? type lets it fit any nullable factory
 * type.
 */
package com.ralnotor.troposphere.cache

internal object NullFactory : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
