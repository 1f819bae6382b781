/*
 * Draws a TextView with its left compound drawable placed just before the text, and centers icon
 * and text together as one group. The drawable setter sizes and keeps only the left icon. onDraw
 * then shifts the text right by half of the icon plus the gap, and draws the icon where the group
 * starts. onMeasure makes the view tall enough to hold the icon.
 */
package com.ralnotor.troposphere.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.TextView
import com.ralnotor.troposphere.utils.Utils

/**
 * Icon edge length and icon-to-text gap, computed once when the file's top-level values initialize
 * and shared by every instance.
 */
val iconSize = Utils.dp2px(30f)
val margin = Utils.dp2px(8f)

class CenterAlignButton : TextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

    constructor(context: Context, attributeSet: AttributeSet, style: Int) : super(context, attributeSet, style)

    private var mLeftDrawable: Drawable? = null

    // Does not call super: only the left drawable is kept, so top, right and bottom are ignored
    // and the icon is painted solely by onDraw.
    override fun setCompoundDrawablesWithIntrinsicBounds(left: Drawable?, top: Drawable?, right: Drawable?, bottom: Drawable?) {
        left?.setBounds(0, 0, iconSize, iconSize)
        mLeftDrawable = left
    }

    override fun onDraw(canvas: Canvas) {
        if (mLeftDrawable == null)
            return super.onDraw(canvas)
        // Shift the text right so that icon and text together are centered
        canvas.save()
        // Half of the icon plus the gap, so the icon's half of the group pushes the text right and
        // the two stay centered together.
        canvas.translate((margin + iconSize) / 2f, 0f)
        super.onDraw(canvas)
        canvas.restore()
        run {
            canvas.save()
            val textWidth = paint.measureText(text.toString()).toInt()
            // The group is textWidth + iconSize + margin wide. For example, with width 300,
            // textWidth 100, iconSize 90 and margin 24, the icon starts at x = 43 and is centered
            // vertically.
            canvas.translate((width - textWidth - iconSize - margin) / 2f,
                    (height - iconSize) / 2f)
            mLeftDrawable!!.draw(canvas)
            canvas.restore()
        }
    }

    override fun onMeasure(w: Int, h: Int) {
        super.onMeasure(w, h)
        if (mLeftDrawable == null)
            return
        // Raises the measured height to at least the icon plus vertical padding and leaves the
        // width as super measured it.
        val minHeight = iconSize + paddingTop + paddingBottom
        val height = Math.max(measuredHeight, minHeight)
        setMeasuredDimension(measuredWidth, height)
    }

}
