/*
 * Runtime annotation for fields or types. Unlike its sibling annotations, path has a default, so
 * it may be left out.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.TYPE})
public @interface ConfigStruct {
	public String path() default "";
	public boolean isOptional() default false;
}
