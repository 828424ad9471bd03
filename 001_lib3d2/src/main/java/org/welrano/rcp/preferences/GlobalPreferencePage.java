package org.welrano.rcp.preferences;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.welrano.rcp.IDUtilities;

/**
 * Access to the global preferences of this plug-in.
 */
public class GlobalPreferencePage {
	private static IPreferenceStore store;

	/**
	 * @return the workspace preferences of this plug-in (the same node as the plug-in's own
	 *         preference store), or an in-memory store when no platform is running
	 */
	public static synchronized IPreferenceStore getPrefsStore() {
		if (store == null)
			store = Platform.isRunning() ? new ScopedPreferenceStore(InstanceScope.INSTANCE, IDUtilities.id(GlobalPreferencePage.class))
					: new MemoryPreferencesStore();
		return store;
	}
}
