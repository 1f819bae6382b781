/*
 * Fills an object's fields from configuration by reflection. initConfigValues checks each field's
 * annotation and picks a setter. The setter reads the value at a path resolved through the
 * controller, converts it if needed, and writes it with Field.setValue. Struct and Mod fields get
 * a nested object, either the one already held or a newly built one. That object is then filled by
 * calling initConfigValues again on its own declared fields, so nesting can go to any depth.
 */
@file:JvmName("ConfigUtils")

package com.ralnotor.troposphere.utils

import android.view.View
import androidx.databinding.ObservableField
import com.ralnotor.troposphere.core.Controller
import com.ralnotor.troposphere.interfaces.ConfigArray
import com.ralnotor.troposphere.interfaces.ConfigBoolean
import com.ralnotor.troposphere.interfaces.ConfigColor
import com.ralnotor.troposphere.interfaces.ConfigFont
import com.ralnotor.troposphere.interfaces.ConfigInteger
import com.ralnotor.troposphere.interfaces.ConfigJSON
import com.ralnotor.troposphere.interfaces.ConfigSize
import com.ralnotor.troposphere.interfaces.ConfigString
import com.ralnotor.troposphere.interfaces.ConfigStruct
import com.ralnotor.troposphere.interfaces.ConfigUrl
import com.ralnotor.troposphere.interfaces.Mod
import java.lang.reflect.Field
import kotlin.reflect.KClass
import kotlin.reflect.jvm.javaField
import kotlin.reflect.jvm.kotlinProperty
import org.jsonmap.JSONArray
import org.jsonmap.JSONObject

/**
 * Annotations are tested in a fixed order, and only the first one present on a field is used; a
 * field carrying none of them is left untouched.
 */
fun initConfigValues(controller: Controller<out View>, parent: Any, fields: Array<Field>) {
    fields.forEach { field ->
        if (field.isAnnotationPresent(ConfigBoolean::class.java)) {
            val cb = field.getAnnotation(ConfigBoolean::class.java)
            cb?.let {
                setFieldValue(controller, parent, field, it.path, it.isOptional, it.defaultValue)
            }
        } else if (field.isAnnotationPresent(ConfigInteger::class.java)) {
            val ci = field.getAnnotation(ConfigInteger::class.java)
            ci?.let {
                setIntFieldValue(controller, parent, field, it.path, it.isOptional, it.defaultValue, it.multiplier)
            }
        } else if (field.isAnnotationPresent(ConfigString::class.java)) {
            val cs = field.getAnnotation(ConfigString::class.java)
            cs?.let {
                // With nullIfMissing the fallback becomes null instead of defaultValue. This is
                // also the only kind whose path can be used as given, without going through the
                // controller's address.
                setFieldValue(controller, parent, field, it.path, it.isOptional,
                        if (it.nullIfMissing) null else it.defaultValue, it.isPathAbsolute)
            }
        } else if (field.isAnnotationPresent(ConfigColor::class.java)) {
            val cc = field.getAnnotation(ConfigColor::class.java)
            cc?.let {
                // The transformer runs on whatever was read, including the default, so the default
                // also goes through toString and string2color.
                setFieldValue(controller, parent, field, it.path, it.isOptional, it.defaultValue) { value ->
                    Utils.string2color(value.toString())
                }
            }
        } else if (field.isAnnotationPresent(ConfigSize::class.java)) {
            val cs = field.getAnnotation(ConfigSize::class.java)
            cs?.let {
                setFieldValue(controller, parent, field, it.path, it.isOptional, it.defaultValue) { value ->
                    Utils.dpxString2px(value.toString())
                }
            }
        } else if (field.isAnnotationPresent(ConfigJSON::class.java)) {
            val cj = field.getAnnotation(ConfigJSON::class.java)
            cj?.let {
                // JSON fields have no default of their own and pass null as the fallback.
                setFieldValue(controller, parent, field, it.path, it.isOptional, null)
            }
        } else if (field.isAnnotationPresent(ConfigArray::class.java)) {
            val ca = field.getAnnotation(ConfigArray::class.java)
            ca?.let {
                setArrayFieldValue(controller, parent, field, it.path, it.isOptional, it.type, it.classType)
            }
        } else if (field.isAnnotationPresent(ConfigUrl::class.java)) {
            val cu = field.getAnnotation(ConfigUrl::class.java)
            cu?.let {
                setUrlFieldValue(controller, parent, field, it.path, it.isOptional)
            }
        } else if (field.isAnnotationPresent(ConfigStruct::class.java)) {
            val cs = field.getAnnotation(ConfigStruct::class.java)
            cs?.let {
                fillStruct(controller, parent, field, it)
            }
        } else if (field.isAnnotationPresent(Mod::class.java)) {
            fillMod(controller, parent, field)
        } else if (field.isAnnotationPresent(ConfigFont::class.java)) {
            val cf = field.getAnnotation(ConfigFont::class.java)
            cf?.let {
                setFontFieldValue(controller, parent, field, it.path, it.isOptional)
            }
        }
    }
}

/**
 * Resolves the full path and reads it with Config.opt (falling back to default) when optional, or
 * Config.get otherwise. The result passes through transformer before it is stored, and the default
 * identity transformer stores the raw value.
 */
private fun setFieldValue(controller: Controller<out View>, parent: Any, field: Field,
                          path: String, optional: Boolean, default: Any?, isPathAbsolute: Boolean = false,
                          transformer: (Any?) -> Any? = { it }) {
    field.isAccessible = true
    val fullPath = if (isPathAbsolute) path else controller.getAddress(path)
    field.setValue(parent, transformer(when {
        optional -> Config.opt<Any?>(fullPath, default)
        else -> Config.get<Any?>(fullPath)
    }))
}

private fun setIntFieldValue(controller: Controller<out View>, parent: Any, field: Field, path: String, optional: Boolean,
                             default: Int?, multiplier: Int) {
    field.isAccessible = true
    when {
        // The number is truncated to Int before scaling, so 2.7 with multiplier 10 gives 20, not
        // 27.
        optional -> field.setValue(parent, Config.opt<Number>(controller.getAddress(path), default).toInt() * multiplier)
        else -> field.setValue(parent, Config.get<Number>(controller.getAddress(path)).toInt() * multiplier)
    }
}

private fun fillStruct(controller: Controller<out View>, parent: Any, field: Field, structAnnotation: ConfigStruct) {
    // An optional struct whose object is absent is skipped, leaving the field as it was; otherwise
    // the object is read with Config.get before the field is touched.
    if (structAnnotation.isOptional && Config.opt<JSONObject>(controller.getAddress(structAnnotation.path)) == null) {
        return
    }
    Config.get<JSONObject>(controller.getAddress(structAnnotation.path))
    field.isAccessible = true
    // An instance already held by the field is reused. Only when it is null is one built,
    // preferring a constructor whose parameter is exactly the controller's runtime class.
    val obj = field.getValue(parent) {
        try {
            return@getValue field.type.getDeclaredConstructor(controller.javaClass).newInstance(controller)
        } catch (e: Exception) {
            // no constructor taking the controller, use the no-arg one
        }
        return@getValue field.type.getDeclaredConstructor().newInstance()
    }
    field.setValue(parent, obj)
    // Recursion covers only obj's own declared fields, not inherited ones, and uses the same
    // controller, so nested paths resolve against the same controller address.
    initConfigValues(controller, obj, obj.javaClass.declaredFields)
}

private fun setUrlFieldValue(controller: Controller<out View>, parent: Any, field: Field, path: String, optional: Boolean) {
    val url = if (optional) {
        Config.opt<String?>(controller.getAddress(path))
    } else {
        Config.get<String?>(controller.getAddress(path))
    }
    // The alternative URL is computed before the null check but stored only when a URL was found.
    // A missing key leaves the field unchanged, with an error shown only for required keys.
    val value = Utils.getAlternativeResourceUrl(url)
    if (url == null) {
        if (optional) {
            return
        }
        Config.showConfigError(IllegalStateException("Key '$path' was not found in ${controller.javaClass.simpleName}"))
        return
    }
    field.setValue(parent, value)
}

@Throws(IllegalAccessException::class, ClassNotFoundException::class, java.lang.NoSuchMethodException::class, InstantiationException::class)
private fun fillMod(controller: Controller<out View>, parent: Any, field: Field) {
    // The Mod class is looked up by name in the controller's own package, so a class named Mod
    // must exist there; a non-null field value skips this lookup entirely.
    val obj = field.getValue(parent) {
        val pkg = controller.javaClass.`package`
        val classMod = Class.forName(pkg!!.name + ".Mod")
        val obj: Any = try {
            classMod.getDeclaredConstructor(controller.javaClass).newInstance(controller)
        } catch (e: Exception) {
            classMod.getDeclaredConstructor().newInstance()
        }
        obj
    }
    field.setValue(parent, obj)
    initConfigValues(controller, obj, obj.javaClass.declaredFields)
}

/**
 * Reads the field through its Kotlin property and calls creator only when the stored value is
 * null. For a field with no Kotlin property, such as one declared in Java, the read yields null
 * and creator is always called.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> Field.getValue(parent: Any, creator: () -> T): T {
    val f = this.kotlinProperty?.javaField
    if (f != null) {
        f.isAccessible = true
    }
    var value =
            this.kotlinProperty?.javaField?.get(parent)
    if (value == null) {
        value = creator()
    }
    return value as T
}

private fun setFontFieldValue(controller: Controller<out View>, parent: Any, field: Field, path: String, optional: Boolean) {
    val jo = if (optional) {
        Config.opt<JSONObject>(controller.getAddress(path))
    } else {
        Config.get<JSONObject>(controller.getAddress(path))
    }
    if (jo == null) {
        if (optional) {
            return
        }
        Config.showConfigError(IllegalStateException("Key '$path' was not found in ${controller.javaClass.simpleName}"))
        return
    }
    // The Font is built from the whole JSON object found at the path.
    field.setValue(parent, Font(jo))
}

private fun setArrayFieldValue(controller: Controller<out View>, parent: Any, field: Field, path: String,
                               optional: Boolean, type: String, clazz: KClass<*>) {
    val ja = if (optional) {
        Config.opt<JSONArray>(controller.getAddress(path))
    } else {
        Config.get<JSONArray>(controller.getAddress(path))
    }
    if (ja == null) {
        if (optional) {
            return
        }
        Config.showConfigError(IllegalStateException("Key '$path' was not found in ${controller.javaClass.simpleName}"))
        return
    }
    when {
        // The checks run in order, so type "string" wins even when classType is set; otherwise a
        // classType of Any stores the array wrapped in a new JSONArray.
        type == "string" -> field.setValue(parent, ja.map { it.toString() })
        clazz == Any::class -> field.setValue(parent, JSONArray(ja))
        else -> {
            // Each element from toJSONList is passed to the first constructor of clazz with
            // exactly one parameter; if there is none, first throws NoSuchElementException.
            val constructor = clazz.constructors.first { it.parameters.size == 1 }
            field.setValue(parent, ja.toJSONList()
                    .map {
                        constructor.call(it)
                    })
        }
    }
}

/**
 * ObservableField fields are not replaced: set is invoked on the instance the field already holds,
 * so that instance must exist. Any other type gets a plain reflective assignment.
 */
fun Field.setValue(parent: Any, value: Any?) {
    isAccessible = true
    if (type == ObservableField::class.java) {
        type.getDeclaredMethod("set", Any::class.java).invoke(get(parent), value)
    } else {
        set(parent, value)
    }
}
