package org.welrano.rcp.preferences;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * A preference store held in memory only. Values and defaults are kept apart and value changes
 * are announced to the property change listeners, but nothing is persisted: save does nothing.
 */
public class MemoryPreferencesStore extends PreferenceStore {
	@Override
	public void save() {
	}
}
