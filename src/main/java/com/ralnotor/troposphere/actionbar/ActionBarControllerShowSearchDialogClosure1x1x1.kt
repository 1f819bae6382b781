package com.ralnotor.troposphere.actionbar

import com.ralnotor.troposphere.actionbar.sectionfilter.OnSectionSelectedListener

class ActionBarControllerShowSearchDialogClosure1x1x1 internal constructor(private val controller: ActionBarController) : OnSectionSelectedListener {

    override fun onSectionSelected(section: SearchSection) {
        controller.searchBar?.setCurrentSection(section)
    }
}
