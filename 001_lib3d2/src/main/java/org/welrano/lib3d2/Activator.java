package org.welrano.lib3d2;

import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.rcp.preferences.MemoryPreferencesStore;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String ID = IDUtilities.id(Activator.class);

	// The shared instance
	private static Activator plugin;
	private static IPreferenceStore store;

	public Log log = Log.get(this);


	/**
	 * The constructor
	 */
	public Activator() {
		// The last constructed instance becomes the shared one.
		setPlugin(this);
	}

	private static void setPlugin(Activator instance) {
		plugin = instance;
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// When called before the framework creates the plug-in, this logs and builds an instance
		// itself.
		if (plugin == null) {
			System.err.println(Activator.class.getName() +
					".getDefault called before plugin initialization.");
			setPlugin(new Activator());
		}
		return plugin;
	}

	@Override
	public synchronized IPreferenceStore getPreferenceStore() {
		// If the base store cannot be obtained, one in-memory store is created and shared. Its
		// values are not persisted.
		try {
			return super.getPreferenceStore();
		} catch (Exception e) {
			if (store == null)
				store = new MemoryPreferencesStore();
			return store;
		}
	}
}
