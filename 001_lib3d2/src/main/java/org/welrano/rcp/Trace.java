package org.welrano.rcp;

import java.util.Arrays;

/**
 * Method tracing behind per-class debug switches.
 */
public class Trace {
	/**
	 * When on, prints the calling class and method with the given arguments to standard out, e.g.
	 * "org.welrano.lib3d2.graph.C3DGraph.setInput([model])". When off, does nothing.
	 */
	public static void m(boolean on, Object... args) {
		if (!on)
			return;
		StackTraceElement caller = new Throwable().getStackTrace()[1];
		System.out.println(caller.getClassName() + "." + caller.getMethodName() + "(" + Arrays.toString(args) + ")");
	}
}
