/*
 * Gives helpers lazy access to a controller's activity, navigation manager and layout manager;
 * each is read from the controller on first use, asserted non-null, then kept.
 */
package com.ralnotor.troposphere.utils

import com.ralnotor.troposphere.TroposphereActivity
import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.LayoutManager
import com.ralnotor.troposphere.core.NavigationManager

open class ControllerDelegate<T: BaseController<*>>(val controller: T) {

    val activity: TroposphereActivity by lazy {
        controller.activity!!
    }

    val manager: NavigationManager by lazy {
        controller.manager!!
    }

    val layoutManager: LayoutManager by lazy {
        controller.manager.layoutManager!!
    }
}
