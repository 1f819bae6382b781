/*
 * A base controller that holds an injected mod object and can reload config values into itself. It
 * takes its config fields from the direct superclass's declared fields, refreshMod reapplies them,
 * and postDelayed runs a block on the controller's handler.
 */
package com.ralnotor.troposphere.core.controllers

import android.view.View

import com.ralnotor.troposphere.core.BaseController
import com.ralnotor.troposphere.core.NavigationManager
import com.ralnotor.troposphere.interfaces.Mod
import com.ralnotor.troposphere.utils.initConfigValues

import java.lang.reflect.Field

open class ModController<T : View, E: Any>(manager: NavigationManager) : BaseController<T>(manager) {

    @Mod
    lateinit var mod: E

    override fun getConfigFields(): Array<Field> {
        return javaClass.superclass!!.declaredFields
    }

    @Throws(Exception::class)
    fun refreshMod() {
        initConfigValues(this, this, getConfigFields())
    }

    fun postDelayed(delay: Long, action:()->Unit) {
        mHandler.postDelayed({ action() }, delay)
    }
}
