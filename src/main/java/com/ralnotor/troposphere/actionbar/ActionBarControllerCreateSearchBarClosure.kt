package com.ralnotor.troposphere.actionbar

import android.graphics.drawable.Drawable

import com.ralnotor.troposphere.actionbar.interfaces.SearchBar

internal class ActionBarControllerCreateSearchBarClosure(private val searchBarView: SearchBar) : (Drawable?) -> Unit {

    override fun invoke(drawable: Drawable?) {
        searchBarView.setLogoIcon(drawable)
    }
}
