/*
 * Launches a suspend block on the main or IO dispatcher, each call in a new scope with its own
 * Job, so callers get no handle to cancel it.
 */
package com.ralnotor.troposphere.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun onMain(block: suspend () -> Unit) {
  CoroutineScope(Job() + Dispatchers.Main).launch {
    block()
  }
}

fun onIO(block: suspend () -> Unit) {
  CoroutineScope(Job() + Dispatchers.IO).launch {
    block()
  }
}
