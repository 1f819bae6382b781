/*
 * Callback through which the chosen SearchSection is handed back to the caller.
 */
package com.ralnotor.troposphere.actionbar.sectionfilter

import com.ralnotor.troposphere.actionbar.SearchSection

interface OnSectionSelectedListener {
    fun onSectionSelected(section: SearchSection)
}
