/*
 * Passes each selected section to the controller's search bar as its current section, and does
 * nothing while that bar is null.
 */
package com.ralnotor.troposphere.actionbar

import com.ralnotor.troposphere.actionbar.sectionfilter.OnSectionSelectedListener

class CurrentSectionSetter internal constructor(private val controller: ActionBarController) : OnSectionSelectedListener {

    override fun onSectionSelected(section: SearchSection) {
        controller.searchBar?.setCurrentSection(section)
    }
}
