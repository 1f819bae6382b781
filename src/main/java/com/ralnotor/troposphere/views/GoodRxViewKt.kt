@file:JvmName("GoodRxViewKt")

package com.ralnotor.troposphere.views

import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template

import java.io.Writer
import java.text.NumberFormat
import java.util.Locale

internal const val STATE_IDLE = 0
internal const val STATE_REQUEST_STARTED = 1
internal const val STATE_REQUEST_FINISHED = 2

// Formats a numeric template fragment as US dollars; non-numeric text is written unchanged
internal val currencyFormatter = object : Mustache.Lambda {
    private val format = NumberFormat.getInstance(Locale.US)

    override fun execute(frag: Template.Fragment, out: Writer) {
        val text = frag.execute()
        try {
            val value = text.toFloat()
            format.maximumFractionDigits = 2
            format.minimumFractionDigits = 2
            out.write("\$" + format.format(value.toDouble()))
        } catch (e: NumberFormatException) {
            out.write(text)
        }
    }
}
