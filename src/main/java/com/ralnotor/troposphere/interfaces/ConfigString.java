package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to a string value at a path in the JSON configuration
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigString {
	// GatingController binds its gaters URL through this with isOptional left false.
	public String path();
	public String defaultValue() default "";
	public boolean isOptional() default false;
	public boolean isPathAbsolute() default false;
	public boolean nullIfMissing() default false;
}
