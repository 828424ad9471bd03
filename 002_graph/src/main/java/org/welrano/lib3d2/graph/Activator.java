/*
 * Keeps one process-wide Activator: each constructed instance registers itself as the shared one,
 * and getDefault creates one on first use if none exists yet.
 */
package org.welrano.lib3d2.graph;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public class Activator extends Plugin {

	public static final String ID = IDUtilities.id(Activator.class);
	
	/**
	 * logging object specific for this instance
	 */
	public Log log = Log.get(this);


	public Activator() {
		setPlugin(this);
	}

	private static Activator plugin;

	private static void setPlugin(Activator _plugin) {
		plugin = _plugin;
	}

	/**
	 * If this is called before any instance was constructed, it warns on standard error and builds
	 * one, so the result is never null.
	 */
	public static Activator getDefault() {
		if (plugin == null) {
			System.err.println(Activator.class.getName()
					+ ".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}

		return plugin;
	}
}
