package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a controller: the mime types it handles, its caching, preferences and modality (read by BaseController)
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface TroposphereController {
	public String mimeType() default "";
	public String[] mimeTypes() default {};
	public boolean cacheEnabled() default false;
	public String preferences() default "";
	public boolean isModal() default false;
}
