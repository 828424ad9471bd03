package org.welrano.caf;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public field, or a getter and its setter, as a property inspectors can show and edit.
 * A getter and a setter of one property carry the same name; their other values are merged.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD, ElementType.METHOD })
public @interface AdaptableField {

	/**
	 * The property's name, unique in its class. It is also the text key of its label.
	 */
	String name();

	/**
	 * Sort key: properties are listed in the order of their prefixes.
	 */
	String prefix() default "";

	String tooltip() default "";

	/**
	 * Range of a numeric property; none when min is not below max.
	 */
	double min() default 0d;

	double max() default 0d;

	Flags.Flag[] flags() default {};
}
