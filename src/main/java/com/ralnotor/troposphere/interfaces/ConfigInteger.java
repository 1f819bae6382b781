package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Binds a field to an integer value at a path in the JSON configuration
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigInteger {
	public String path();
	public int defaultValue() default 0;
	// Defaults to 1, so values are left unscaled unless a multiplier is given.
	public int multiplier() default 1;
	public boolean isOptional() default false;
}
