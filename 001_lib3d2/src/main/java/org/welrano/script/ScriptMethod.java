package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Offers a public method to scripts under name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ScriptMethod {

	String name();

	String description();

	/**
	 * What the method returns; empty for none.
	 */
	String returnDescription() default "";
}
