package com.ralnotor.troposphere.utils

import kotlin.concurrent.thread
import kotlin.reflect.jvm.kotlinProperty

// Touches Kotlin reflection once on a background thread.
fun initKotlinProperty() {
  thread {
    // The lookup's result is discarded; only performing it matters.
    String.Companion::class.java.declaredFields.first().run { kotlinProperty }
  }
}
