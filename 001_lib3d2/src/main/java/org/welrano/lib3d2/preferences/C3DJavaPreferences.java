/*
 * Backs 3D view preferences with java.util.prefs user preferences. get keeps one instance per key,
 * rooted at a child of this package's user node, and each store is a further child named from the
 * requested node. Store changes go to firePropertyChangeEvent.
 */
package org.welrano.lib3d2.preferences;

import java.util.HashMap;
import java.util.Map;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.welrano.rcp.preferences.JavaPreferencesStore;
import org.welrano.util.TextUtilities;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

public class C3DJavaPreferences extends C3DAbstractPreferences<JavaPreferencesStore> {
	
	/**
	 * Instances by key, so repeated get calls with one key return the same object.
	 */
	private static Map<String,C3DJavaPreferences> prefs = new HashMap<String, C3DJavaPreferences>();

	private Preferences node;
	
	private IPropertyChangeListener listener = new IPropertyChangeListener() {
		@Override
		public void propertyChange(final PropertyChangeEvent event) {
			
			
			firePropertyChangeEvent(event);
		}
	};
	
	@SuppressWarnings("deprecation")
	private C3DJavaPreferences(String key) {
		super(key);
		
		Preferences javaPrefs = Preferences.userNodeForPackage(getClass());

		// migrate the node stored under the legacy key to the new key
		try {
			// Migrates only when the new-key node is missing and the legacy one exists. Every
			// value is copied as a string, the new node is flushed, and then the legacy node is
			// removed.
			if (!javaPrefs.nodeExists(TextUtilities.cleanForPrefsKeyNew(key))) {
				if (javaPrefs.nodeExists(TextUtilities.cleanForPrefsKeyLegacy(key))) {
					Preferences oldPrefs = javaPrefs.node(TextUtilities.cleanForPrefsKeyLegacy(key));
					node = javaPrefs.node(TextUtilities.cleanForPrefsKeyNew(key));
					for (String k : oldPrefs.keys()) {
						String value = oldPrefs.get(k, "");
						node.put(k, value);
					}
					
					node.flush();
					
					oldPrefs.removeNode();
					oldPrefs.flush();
				}
			}
		} catch (BackingStoreException e) {
			// On a backing-store failure the trace is printed and construction continues.
			e.printStackTrace();
		}
		finally {
			// Runs in every case, so node is set to the new-key node even after a failed
			// migration.
			node = javaPrefs.node(TextUtilities.cleanForPrefsKeyNew(key));
		}
	}	
		
	public static C3DJavaPreferences get(String key) {
		C3DJavaPreferences result = prefs.get(key);
		if (result == null) {
			result = new C3DJavaPreferences(key);
			prefs.put(key, result);
		}
		return result;
	}

	public String toString() {
		return "/JavaPrefs/" + node.absolutePath();
	}
	
	protected JavaPreferencesStore allocStore(String node) {
		// Returns a new store on each call; caching is left to the superclass getStore methods.
		JavaPreferencesStore store = new JavaPreferencesStore(this.node.node(TextUtilities.cleanForPrefsKeyNew(node)));
		store.addPropertyChangeListener(listener);
		return store;
	}
}
