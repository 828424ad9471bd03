package org.welrano.video;

import org.welrano.rcp.Log;
import org.eclipse.core.runtime.Plugin;

/**
 * Holds the log of the video classes. They ship inside another bundle, so no framework starts
 * this plug-in: getDefault creates the instance on first use.
 */
public class Activator extends Plugin {

	private static Activator plugin;

	public final Log log = Log.get(this);

	public static synchronized Activator getDefault() {
		if (plugin == null) {
			plugin = new Activator();
		}
		return plugin;
	}
}
