/*
 * Data-binding adapter for HTML text, plus small View and Int helpers for setting layout height
 * and converting dp values.
 */
package com.ralnotor.troposphere.utils

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.databinding.BindingAdapter
import com.ralnotor.troposphere.utils.html.Html

@BindingAdapter("android:htmlText")
fun TextView.setHtmlText(text: String?) {
    this.text = Html.fromHtml(text)
}

fun View.setLayoutHeight(height: Float) {
    // The fraction is truncated, so 12.9 becomes 12.
    setLayoutHeight(height.toInt())
}

fun View.setLayoutHeight(height: Int) {
    // A view without layout params gets wrap_content ones; only the height is changed.
    layoutParams = (layoutParams ?: ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)).apply {
        this.height = height
    }
}

fun Int.dp(): Int = Utils.dp2px(this.toFloat())
