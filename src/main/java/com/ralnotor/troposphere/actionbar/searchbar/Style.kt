/*
 * Restyles a search CardView from the activity's searchSubview settings. With shadows enabled it
 * uses elevation and a card color; otherwise it uses a rounded flat background with an optional
 * border. Both paths then apply the corner radius and the height, converted from dp.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.graphics.drawable.GradientDrawable
import androidx.cardview.widget.CardView
import com.ralnotor.troposphere.actionbar.ActionBarController
import com.ralnotor.troposphere.utils.Utils

fun CardView.update(isActive: Boolean) {
    // The view's context must be an ActionBarController or the cast throws, and backgroundColor
    // must hold a value for the !!.
    val subview = (context as ActionBarController).mod.searchSubview
    val color = subview.backgroundColor.get()!!
    if (subview.shadowEnabled) {
        cardElevation = Utils.dp2px(4).toFloat()
        setCardBackgroundColor(color)
    } else {
        val bg = GradientDrawable(
            GradientDrawable.Orientation.BOTTOM_TOP,
            intArrayOf(color, color)
        )
        // The border is drawn when the mode is "always" or the field is active, and it is skipped
        // whenever the border color is 0.
        if ((subview.borderMode == "always" || isActive) &&
            subview.searchFieldBorderColor != 0
        ) {
            bg.setStroke(Utils.dp2px(1), subview.searchFieldBorderColor)
        }
        bg.cornerRadius = Utils.dp2px(subview.searchFieldCornerRadius).toFloat()
        background = bg
    }

    radius = Utils.dp2px(subview.searchFieldCornerRadius).toFloat()
    val params = layoutParams
    params.height = Utils.dp2px(subview.searchFieldHeight)
    layoutParams = params
}
