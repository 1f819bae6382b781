/*
 * Picks the icon for one action-bar button and hands it, tinted if a tint is given, to the
 * callback. It is passed to the combine call in Buttons as the function that receives the external
 * state, the normal and selected drawables and two counters, so it reruns whenever any of those
 * inputs changes.
 */
package com.ralnotor.troposphere.actionbar.view

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.util.StateSet

import com.ralnotor.troposphere.utils.Environment
import com.ralnotor.troposphere.utils.Utils

import org.jsonmap.JSONObject

internal class ButtonIconSelector(
        private val button: JSONObject,
        private val tint: String?,
        private val callback: (Drawable?) -> Unit
) : (Buttons.ExternalState?,
     Drawable?,
     Drawable?,
     Int?,
     Int?) -> Unit {
    /**
     * With no external state and both icons present, a truthy environment value under the button's
     * "selected_condition" key forces the selected icon. For example, a value of "on" or true
     * selects it, while false or a missing value builds a press/select state list instead. An
     * explicit SELECTED or NORMAL state picks that icon directly.
     */
    override fun invoke(
            state: Buttons.ExternalState?,
            normal: Drawable?,
            selected: Drawable?,
            width: Int?,
            height: Int?) {
        var toSet = normal
        when (state) {
            null -> {
                if (selected != null && normal != null) {
                    val selectedSource = button.optString("selected_condition", null)
                    val actuallySelected = (if (selectedSource != null) Environment.env[selectedSource] else null)
                    // Any non-null value that is not a Boolean counts as selected, and a Boolean
                    // counts only when it is true.
                    if (selectedSource != null && actuallySelected != null && (actuallySelected !is Boolean || actuallySelected)) {
                        toSet = selected
                    }
                    else {
                        val drawable = StateListDrawable().also {
                            it.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), selected)
                            it.addState(intArrayOf(android.R.attr.state_selected, android.R.attr.state_enabled), selected)
                            // The wildcard entry is added last because a StateListDrawable uses
                            // the first matching state, so pressed and selected must come first.
                            it.addState(StateSet.WILD_CARD, toSet)
                        }
                        toSet = drawable
                    }
                }
            }
            Buttons.ExternalState.SELECTED -> {
                // Set the icon to the highlighted one.
                toSet = selected
            }
            else -> {
                // Set the icon to the 'normal' one.
                toSet = normal
            }
        }

        // SRC_ATOP recolours the drawable's opaque pixels while keeping its alpha, and the filter
        // is set on the chosen drawable itself.
        if (toSet != null && tint != null) {
            toSet.colorFilter = PorterDuffColorFilter(Utils.string2color(tint), PorterDuff.Mode.SRC_ATOP)
        }

        callback(toSet)
    }
}
