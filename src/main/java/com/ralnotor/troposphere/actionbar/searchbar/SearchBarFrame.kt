/*
 * FrameLayout around a search bar. It consumes every Enter key event, turns a released Back key
 * into an animated collapse before the IME sees it, and passes focus requests for its descendants
 * to the bar's focusFixer.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.graphics.Rect
import android.view.KeyEvent
import android.widget.FrameLayout
import com.ralnotor.troposphere.actionbar.ActionBarController

class SearchBarFrame(private val searchBarView: SearchBarView, context: ActionBarController) :
    FrameLayout(context) {
    /**
     * Returning true for Enter, on both down and up, keeps the key from reaching child views.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return event.keyCode == KeyEvent.KEYCODE_ENTER ||
            super.dispatchKeyEvent(event)
    }

    override fun dispatchKeyEventPreIme(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK &&
            event.action == KeyEvent.ACTION_UP
        ) {
            // Posted so collapse runs after this dispatch returns; returning true keeps the Back
            // key from the IME and the activity.
            post { searchBarView.collapse(true) }
            return true
        }

        return event.keyCode == KeyEvent.KEYCODE_ENTER ||
            super.dispatchKeyEventPreIme(event)
    }

    // Redirects focus requested by child views to the focus fixer
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean = searchBarView.focusFixer?.requestFocus() ?: true
}
