/*
 * Reports true only for a present search bar that does not use an icon.
 */
package com.ralnotor.troposphere.actionbar.view

import com.ralnotor.troposphere.actionbar.interfaces.SearchBar

internal object IconsBlockedBySearchBar : (SearchBar?) -> Boolean {
    override fun invoke(searchBar: SearchBar?): Boolean = searchBar != null && !searchBar.usesIcon()
}
