/*
 * Animates a drug monograph view from collapsed to expanded, revealing the field descriptions.
 * start makes the descriptions visible and waits for the next pre-draw so the new layout is
 * measured, then records expanded sizes. A single ObjectAnimator then drives progress from 0 to 1.
 * The progress setter starts each visible holder shifted up by the descriptions above it and
 * slides it back to 0 while growing its description and clip. At the end, scales are restored, the
 * view is re-enabled and inline ads are shown 50 ms later.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import androidx.core.view.OneShotPreDrawListener
import com.ralnotor.troposphere.utils.NotificationCenter
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

class ExpandAnimation(view: DrugMonographView, selectedAnimationItemId: Int) : MonographAnimation(view, selectedAnimationItemId) {

    override fun start() {
        goodRxView?.onExpand()

        for (holder in holders) {
            // These sizes are saved before the descriptions become visible, so they describe the
            // collapsed layout.
            holder.saveNormalSizes()
            if (holder.animate)
                holder.description!!.visibility = View.VISIBLE
        }

        // Expanded sizes can only be measured after a layout pass with the descriptions visible,
        // so they are read just before the next draw.
        OneShotPreDrawListener.add(view) {
            for (holder in holders) {
                holder.saveExpandedSizes()
            }
            startExpandAnimations()
        }
    }

    internal fun startExpandAnimations() {
        animationOffset = view.scrollY
        animationToScroll = calculateFinalScrollPosition()

        // Unlike in the collapse animation, visibility here is judged against the current window
        // rather than the final one.
        val viewTop = view.scrollY
        val viewBottom = viewTop + view.measuredHeight

        var delta = 0
        firstAnimatedItem = -1
        lastAnimatedItem = -1
        holders.forEachIndexed { index, holder ->
            holder.view.translationY = 0f
            if (isVisible(holder, viewTop, viewBottom)) {
                lastAnimatedItem = index
                if (firstAnimatedItem < 0)
                    firstAnimatedItem = index
            }
            else if (holder.animate) {
                // Off-screen holders skip the animation, so their arrow is set straight to the
                // expanded angle.
                holder.expand?.rotation = 180f
            }
            // top becomes minus the description heights above the holder, the offset it starts
            // from so it first appears at its collapsed position.
            if (delta > 0) holder.top = -delta
            delta += holder.descriptionExpandedHeight
        }
        ObjectAnimator.ofFloat(this, "progress", 1f)
                .setDuration(ANIMATION_DURATION.toLong())
                .also { it.addListener(this) }
                .start()
    }

    private fun isVisible(holder: ViewHolder, top: Int, bottom: Int): Boolean {
        val holderBottom = holder.viewExpandedTop + holder.viewExpandedHeight
        return (holder.viewCollapsedTop in (top + 1)..bottom.dec()) or
               (holder.viewCollapsedTop in (top + 1)..bottom.dec()) or
               (holderBottom in (top + 1)..bottom.dec()) or
               (holder.viewExpandedTop in (top + 1)..bottom.dec())
    }

    override fun onAnimationStart(animation: Animator) {
        view.isEnabled = false
        for (holder in holders) {
            holder.view.translationY = 0f
            holder.description!!.visibility = View.VISIBLE
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        NotificationCenter.postNotification("hierarchy.expand_monograph_fields", "field_label", fieldName)

        for (holder in holders)
            holder.description!!.scaleY = 1f

        view.isEnabled = true
        view.postDelayed({ view.showInlineAds(true) }, 50)
    }

    // Calculate how much we need to scroll the drug monograph fields while expanding,
    // so that the selected field moves towards the middle of the visible area.
    private fun calculateFinalScrollPosition(): Int {
        var result = 0
        for (i in 0 until selectedAnimationItemId) {
            result += holders[i].descriptionExpandedHeight
        }
        val h: ViewHolder = holders[selectedAnimationItemId]
        // finalTop is how far the selected field's collapsed top lies below the middle of the
        // visible area, with overdraw excluded.
        val finalTop = (h.viewCollapsedTop - (((view.measuredHeight - overdraw) shr 1) + view.scrollY))
        if (finalTop <= 0) return result
        // For example, with height 1000, overdraw 0, scrollY 0, collapsed top 700 and expanded
        // height 600: finalTop is 200 and the overflow is 300, so 200 is added to the description
        // heights above.
        val maxScrollY = Math.min(Math.max(0, h.viewCollapsedTop + h.viewExpandedHeight - (view.measuredHeight + view.scrollY - overdraw)), finalTop)
        return result + maxScrollY
    }

    var progress: Float
        get() = 0f
        set(value) {
            // The arrow turns from 0 to 180 degrees; getOrNull skips index -1 when no holder is
            // visible.
            val angle = 180f * value
            for (i in firstAnimatedItem..lastAnimatedItem) {
                holders.getOrNull(i)?.let {
                    it.view.translationY = it.top * (1 - value)
                    if (it.animate) {
                        it.description?.let {description ->
                            it.expand?.rotation = angle
                            description.pivotY = 0f
                            description.pivotX = 0f
                            description.scaleY = value
                            // The clip grows from viewCollapsedHeight to viewExpandedHeight +
                            // viewCollapsedHeight; at 1 it is removed so the expanded content is
                            // not cut off.
                            val newHeight = value * it.viewExpandedHeight + it.viewCollapsedHeight
                            if (value == 1f) {
                                it.view.clipBounds = null
                            }
                            else
                                it.view.clipBounds = Rect(0, 0, description.measuredWidth, newHeight.toInt())
                        }
                    }
                }
            }
            view.scrollTo(0, (animationOffset + animationToScroll * value).toInt())
        }
}
