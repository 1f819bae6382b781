/*
 * Lets code set this plain View's height at run time, creating layout params with a wrap-content
 * width if it has none yet.
 */
package com.ralnotor.troposphere.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class OverdrawItem : View {

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun setLayoutHeight(height: Int) {
        var layoutParams = layoutParams
        if (layoutParams == null)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height)

        layoutParams.height = height

        // Setting the params again applies the new height in the next layout pass.
        setLayoutParams(layoutParams)
    }
}
