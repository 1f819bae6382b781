/*
 * When an expand animation ends, resets the view's animationStart to -1, switches soft input to
 * adjust-pan, focuses the search field and hides the collapsed view while it keeps its space.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.view.View
import android.view.WindowManager
import com.ralnotor.troposphere.utils.AnimUtils

class ExpandAnimationEndCallback(val searchBarView: SearchBarView) : AnimUtils.AnimationCallback() {
    override fun onAnimationEnd() {
        searchBarView.animationStart = -1
        searchBarView.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        searchBarView.searchView.requestFocus()
        searchBarView.mCollapsed.visibility = View.INVISIBLE
    }
}
