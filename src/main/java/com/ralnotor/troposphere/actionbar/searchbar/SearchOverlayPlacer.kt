/*
 * Runnable that places the search bar's overview below the navbar, offset by the bar's measured
 * height minus overlayMargin; e.g. a 120 px bar with an 8 px margin gives 112.
 */
package com.ralnotor.troposphere.actionbar.searchbar

import android.view.View
import com.ralnotor.troposphere.core.LayoutManager

class SearchOverlayPlacer(val anchorView: View, val searchBarView: SearchBarView) : Runnable {
    override fun run() {
        searchBarView.controller.manager.layoutManager.setOverlay(
            searchBarView.overview,
            LayoutManager.OVERLAY_POSITION.BELOW_NAVBAR,
            false,
            searchBarView.view.measuredHeight - searchBarView.overlayMargin
        )
    }
}
