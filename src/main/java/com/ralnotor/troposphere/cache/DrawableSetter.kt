package com.ralnotor.troposphere.cache

import android.graphics.drawable.Drawable
import androidx.databinding.ObservableField

/**
 * This function puts the drawable from the response into an observable field
 */
internal class DrawableSetter(private val drawable: ObservableField<Drawable?>) : (CacheResponse) -> Unit {
    /**
     * A non-Drawable value leaves the field unchanged.
     */
    override fun invoke(response: CacheResponse) {
        (response.value as? Drawable)?.let(drawable::set)
    }
}
