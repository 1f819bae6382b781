/*
 * Base for the expand and collapse animations. It copies holders, fields and scroll state from the
 * DrugMonographView and listens to its own animator. Subclasses set the scroll amounts and the
 * animated index range.
 */
package com.ralnotor.troposphere.drugmonograph.anim

import android.animation.Animator
import com.ralnotor.troposphere.views.DrugMonographView
import com.ralnotor.troposphere.views.ViewHolder

/**
 * Milliseconds, as passed to setDuration.
 */
const val ANIMATION_DURATION = 350

abstract class MonographAnimation(val view: DrugMonographView, val selectedAnimationItemId: Int) : Animator.AnimatorListener {
    val items = view.items
    val goodRxView = view.goodRxView
    private  val fields = view.fields
    val holders: ArrayList<ViewHolder> = view.holders

    var animationOffset =view.scrollY
    val overdraw = view.overdraw
    var animationToScroll = 0
    var firstAnimatedItem = 0
    var lastAnimatedItem = 0

    /**
     * selectedAnimationItemId must index holders; the name of that holder's field is posted when
     * the animation ends.
     */
    val fieldName: String = fields.getJSONObject(holders[selectedAnimationItemId].field).optString("name")!!



    abstract fun start()

    override fun onAnimationCancel(animation: Animator) {
    }

    override fun onAnimationRepeat(animation: Animator) {
    }
}
