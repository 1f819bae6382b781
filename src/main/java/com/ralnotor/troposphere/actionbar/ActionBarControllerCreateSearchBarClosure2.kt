package com.ralnotor.troposphere.actionbar

import android.graphics.drawable.Drawable

import com.ralnotor.troposphere.actionbar.interfaces.SearchBar

internal class ActionBarControllerCreateSearchBarClosure2(private val searchBarView: SearchBar) : (Drawable?) -> Unit {

    override fun invoke(drawable: Drawable?) {
        searchBarView.setSearchIcon(drawable)
    }
}
