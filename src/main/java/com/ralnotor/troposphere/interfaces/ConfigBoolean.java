package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a boolean value at a path in the JSON configuration
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigBoolean {
	public String path();
	// Runtime retention keeps these bindings visible to reflection.
	public boolean defaultValue() default false;
	public boolean isOptional() default false;
}
