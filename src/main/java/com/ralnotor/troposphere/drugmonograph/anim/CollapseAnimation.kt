/*
 * Animates a drug monograph view from its expanded layout to a collapsed one, in which the field
 * descriptions are hidden. start records each holder's expanded sizes and works out its collapsed
 * height and top. A single ObjectAnimator then drives progress from 0 to 1 through setProgress,
 * which slides and clips the holders in the visible range and scrolls the view. When the animator
 * ends, animated descriptions go GONE, the view is re-enabled and inline ads are hidden.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

class CollapseAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {
    override fun start() {
        var delta = 0    // Accumulated description height of the fields above
        for (holder in holders) {
            holder.saveExpandedSizes()
            holder.viewCollapsedHeight = holder.viewExpandedHeight - holder.descriptionExpandedHeight
            // For example, description heights 100 and 50 with expanded tops 0 and 200 give
            // collapsed tops 0 and 100.
            holder.viewCollapsedTop = holder.viewExpandedTop - delta
            delta += holder.descriptionExpandedHeight
        }
        startCollapseAnimations()
    }

    private fun startCollapseAnimations() {
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()

        // viewTop is the scroll position the animation ends at, so visibility is judged against
        // the final window of the collapsed layout.
        val viewTop = animationToScroll + animationOffset
        val viewBottom = viewTop + view.measuredHeight

        var index = 0
        var delta = 0
        firstAnimatedItem = -1
        lastAnimatedItem = -1
        for (holder in holders) {
            holder.view.translationY = 0f
            val inVisibleArea = isVisible(holder, viewTop, viewBottom)
            // Each holder slides up by the total description height above it; the first holder's
            // top is left unchanged because delta is still 0.
            if (delta > 0) holder.top = -delta
            delta += holder.descriptionExpandedHeight

            if (inVisibleArea) {
                lastAnimatedItem = index
                if (firstAnimatedItem < 0)
                    firstAnimatedItem = index
            }
            else {
                // Holders outside the final window are moved far off-screen instead of being
                // animated; onAnimationEnd resets them to 0.
                holder.view.translationY = Int.MIN_VALUE.toFloat()
            }
            index++
        }

        // With a single value, ObjectAnimator reads getProgress for the start value, so progress
        // runs from 0 to 1.
        ObjectAnimator.ofFloat(this, "progress", 1f)
                .setDuration(ANIMATION_DURATION.toLong())
                .also { it.addListener(this) }
                .start()
    }

    private fun isVisible(holder: ViewHolder, top: Int, bottom: Int): Boolean {
        val holderBottom = holder.viewExpandedTop + holder.viewExpandedHeight
        // True when the collapsed top, expanded top or expanded bottom lies strictly between top
        // and bottom; both edges are excluded.
        return (holder.viewCollapsedTop in (top + 1)..bottom.dec()) or
               (holder.viewCollapsedTop in (top + 1)..bottom.dec()) or
               (holderBottom in (top + 1)..bottom.dec()) or
               (holder.viewExpandedTop in (top + 1)..bottom.dec())
    }


    override fun onAnimationStart(animation: Animator) {
        // The view stays disabled until onAnimationEnd re-enables it.
        view.isEnabled = false
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.collapse_monograph_fields", "field_label", fieldName)

        for (holder in holders) {
            holder.view.translationY = 0f
            if (holder.animate) {
                holder.expand?.rotation = 0f
                holder.description!!.visibility = View.GONE
            }
        }

        view.isEnabled = true
        view.hideInlineAds()
    }

    fun setProgress(value: Float) {
        // The arrow turns from 180 to 360 degrees while inverted goes from 1 to 0.
        val angle = 180f + 180f * value
        val inverted = 1 - value
        // Both indices stay -1 when no holder is visible, and the bounds check then skips index
        // -1.
        for (i in firstAnimatedItem..lastAnimatedItem) {
            if (holders.size > i && i >= 0) {
                holders[i].let {
                    it.view.translationY = it.top * value
                    if (it.animate) {
                        it.description?.let { description ->
                            it.expand?.rotation = angle
                            description.pivotY = 0f
                            description.pivotX = 0f
                            description.scaleY = inverted
                            // The clip height goes from viewExpandedHeight + viewCollapsedHeight
                            // at 0 down to viewCollapsedHeight at 1, while the description shrinks
                            // from its top edge.
                            val newHeight = inverted * it.viewExpandedHeight + it.viewCollapsedHeight
                            it.view.clipBounds = Rect(0, 0, description.measuredWidth, newHeight.toInt())
                        }
                    }
                }
            }
        }
        // The scroll moves linearly from the starting scrollY by animationToScroll.
        view.scrollTo(0, (animationOffset + animationToScroll * value).toInt())
    }

    // Calculate how much we need to scroll the drug monograph fields while collapsing,
    // limited so the view doesn't scroll past the end of the collapsed content.
    private fun calculateFinalScrollPosition(): Int {
        var result = 0
        for (i in 0 until selectedAnimationItemId) {
            result -= holders[i].descriptionExpandedHeight
        }
        val lastHolder = holders[holders.size - 1]
        val minPosition = Math.max(0, lastHolder.viewCollapsedTop + lastHolder.viewCollapsedHeight - view.measuredHeight)
        val maxPosition = minPosition - (view.scrollY + result)
        // For example, with scrollY 500, result -100 and minPosition 300: 400 >= 300, so result
        // becomes -200 and the view ends at scroll 300.
        if (view.scrollY + result >= minPosition) {
            result += maxPosition
        }
        return result
    }

    fun getProgress(): Float = 0f
}
