package org.welrano.rcp.preferences;

import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.eclipse.jface.preference.PreferenceStore;

/**
 * A preference store on a java.util.prefs node. The node's entries are the store's values and each
 * value change is written to the node at once, so the values persist without save, which only
 * flushes the node. Defaults stay in memory and are never written.
 */
public class JavaPreferencesStore extends PreferenceStore {
	private final Preferences node;

	public JavaPreferencesStore(Preferences node) {
		this.node = node;
		try {
			for (String key : node.keys())
				putValue(key, node.get(key, ""));
		} catch (BackingStoreException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Every value change passes here (setValue and setToDefault call it), so this is where the
	 * node is updated: an explicit value is put, a value back at its default is removed.
	 */
	@Override
	public void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
		if (contains(name) && !isDefault(name))
			node.put(name, getString(name));
		else
			node.remove(name);
		super.firePropertyChangeEvent(name, oldValue, newValue);
	}

	@Override
	public void save() throws IOException {
		try {
			node.flush();
		} catch (BackingStoreException e) {
			throw new IOException(e);
		}
	}
}
