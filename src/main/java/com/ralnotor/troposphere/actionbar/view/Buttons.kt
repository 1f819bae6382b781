package com.ralnotor.troposphere.actionbar.view

import androidx.databinding.ObservableField

fun ObservableField<Int>.increase() {
    set((get() ?: 0) + 1)
}
