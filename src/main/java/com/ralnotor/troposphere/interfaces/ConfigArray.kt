package com.ralnotor.troposphere.interfaces

import kotlin.reflect.KClass

/**
 * Binds a field to an array at a path in the JSON configuration: a list of strings when type is "string",
 * items built through classType's one-argument constructor, or the JSONArray itself
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class ConfigArray(
    val path: String,
    val isOptional: Boolean = false,
    val type: String = "",
    val classType: KClass<*> = Any::class
)
