/*
 * Keeps every store in memory: one transient store per node name, each forwarding its changes to
 * this object's listeners.
 */
package org.welrano.lib3d2.preferences;

import java.util.HashMap;
import java.util.Map;

import org.welrano.rcp.preferences.TransientPreferencesStore;

public class C3DDefaultPreferences extends C3DAbstractPreferences<TransientPreferencesStore> {

	private Map<String,TransientPreferencesStore> stores = new HashMap<String, TransientPreferencesStore>();
	
	public C3DDefaultPreferences(String key) {
		super(key);
	}

	@Override
	protected TransientPreferencesStore allocStore(String node) {
		// Cached by node, so the same name yields the same store and the forwarding listener is
		// added only once.
		TransientPreferencesStore result = stores.get(node);
		if (result == null) {
			result = new TransientPreferencesStore();
			// forwarded as the other sources do, so the views on these preferences take changes
			result.addPropertyChangeListener(this::firePropertyChangeEvent);
			stores.put(node, result);
		}
		return result;
	}
}
