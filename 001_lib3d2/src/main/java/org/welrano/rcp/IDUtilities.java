package org.welrano.rcp;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/**
 * Plug-in ids of classes.
 */
public class IDUtilities {
	/**
	 * In OSGi this is the symbolic name of the bundle that loaded the class. Outside OSGi it is the
	 * nearest enclosing package holding an Activator class, e.g. "org.welrano.lib3d2" for
	 * org.welrano.lib3d2.frameio.TextureIOFrameSource; without one it is the class's own package.
	 */
	public static String id(Class<?> c) {
		Bundle bundle = FrameworkUtil.getBundle(c);
		if (bundle != null)
			return bundle.getSymbolicName();
		String pkg = c.getPackageName();
		for (String p = pkg; !p.isEmpty(); p = p.substring(0, Math.max(0, p.lastIndexOf('.')))) {
			try {
				Class.forName(p + ".Activator", false, c.getClassLoader());
				return p;
			} catch (ClassNotFoundException e) {
				// not this package, try the enclosing one
			}
		}
		return pkg;
	}
}
