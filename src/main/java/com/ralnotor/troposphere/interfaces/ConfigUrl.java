/*
 * Runtime field annotation naming a configuration path for a URL. isOptional defaults to false.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface ConfigUrl {
	public String path();
	public boolean isOptional() default false;
}
