package com.ralnotor.troposphere.views

import android.view.View

class ScrollRestorer(private val view: View, private val owner: DrugMonographView, private val scroll: Int) : Runnable {

    override fun run() {
        owner.scrollTo(0, scroll)
    }

}
