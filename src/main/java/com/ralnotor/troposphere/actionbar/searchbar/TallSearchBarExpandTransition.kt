/*
 * Runnable that TallSearchBar.expandSearchBar runs once before a draw. It records the tallest
 * toolbar height seen so far, then scales and fades the search container in from its top edge. At
 * the same time it animates the toolbar height from one action bar height up to that recorded
 * height.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.atomic.AtomicReference

class TallSearchBarExpandTransition(
    val anchorView: View,
    val tallSearchBar: TallSearchBar,
    val inAnimation: AtomicReference<Boolean?>
) : Runnable {
    override fun run() {
        // expandedHeight only grows, so later expands reuse the largest height seen; e.g. heights
        // 300 then 250 keep 300.
        expandedHeight = Math.max(anchorView.height, expandedHeight)

        tallSearchBar.parent.scaleY = .2f
        tallSearchBar.parent.alpha = .2f
        tallSearchBar.parent.pivotY = 0f

        tallSearchBar.parent.animate().alpha(1f)
            .scaleY(1f)
            .setDuration(TRANSITION_DURATION)
            .withEndAction(object : Runnable {
                override fun run() {
                    with(tallSearchBar) { toolbarParent.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT) }
                    // Clearing the flag stops the height animator from overwriting the
                    // WRAP_CONTENT height set just above.
                    inAnimation.set(false)
                }
            })

        // Stored on the bar so that the next expandSearchBar can cancel it.
        ValueAnimator.ofInt(tallSearchBar.actionBarHeight, expandedHeight)
            .apply {
                addUpdateListener {
                    if (inAnimation.get() == true) {
                        with(tallSearchBar) { toolbarParent.setHeight(it.animatedValue as Int) }
                    }
                }
                duration = TRANSITION_DURATION
                start()
            }
            .also { tallSearchBar.animator = it }
    }
}
