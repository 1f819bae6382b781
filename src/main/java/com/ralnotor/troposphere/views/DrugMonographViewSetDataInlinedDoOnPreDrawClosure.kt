package com.ralnotor.troposphere.views

import android.view.View

class DrugMonographViewSetDataInlinedDoOnPreDrawClosure(private val view: View, private val owner: DrugMonographView, private val scroll: Int) : Runnable {

    override fun run() {
        owner.scrollTo(0, scroll)
    }

}
