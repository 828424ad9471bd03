package org.welrano.script;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a parameter of a {@link ScriptMethod}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ScriptArgument {

	/**
	 * Script literals for {@link ScriptArgument#defaultValue()}.
	 */
	public static final class Value {
		public static final String NULL = "null";
		public static final String TRUE = "true";
		public static final String MINUS_1 = "-1";
	}

	String name();

	String description();

	/**
	 * The script literal a script may leave this argument at; empty if it must be given.
	 */
	String defaultValue() default "";
}
