/*
 * Offers a static exception reporter whose body does nothing, so calls have no effect.
 */
package com.ralnotor.troposphere.utils

class FabricErrorProvider {

  companion object {
    @JvmStatic
    fun sendException(e: Exception) {
      // Intentionally a no-op.
    }
  }
}
