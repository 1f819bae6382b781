/*
 * A function object that hands a drawable, possibly null, to the search bar as its search icon.
 */
package com.ralnotor.troposphere.actionbar

import android.graphics.drawable.Drawable

import com.ralnotor.troposphere.actionbar.interfaces.SearchBar

internal class SearchIconSetter(private val searchBar: SearchBar) : (Drawable?) -> Unit {

    override fun invoke(drawable: Drawable?) {
        searchBar.setSearchIcon(drawable)
    }
}
