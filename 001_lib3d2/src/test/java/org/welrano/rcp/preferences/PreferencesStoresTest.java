/*
 * Tests two PreferenceStore subclasses with a listener that records each change as "key=newValue".
 * The in-memory store keeps defaults apart from values, fires an event on set and on reset, and
 * can be saved. The store backed by a java.util.prefs node writes values to the node, removes them
 * on reset to default, and never writes defaults there.
 */
package org.welrano.rcp.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import org.eclipse.jface.preference.PreferenceStore;
import org.junit.Test;

public class PreferencesStoresTest {
	private static List<String> record(PreferenceStore store) {
		List<String> events = new ArrayList<String>();
		store.addPropertyChangeListener(e -> events.add(e.getProperty() + "=" + e.getNewValue()));
		return events;
	}

	@Test
	public void memoryStoreFiresChangesKeepsDefaultsApartAndSavesNothing() throws Exception {
		PreferenceStore store = new TransientPreferencesStore();
		List<String> events = record(store);
		store.setDefault("k", 3);
		store.setValue("k", 5);
		assertEquals(3, store.getDefaultInt("k"));
		store.setToDefault("k");
		assertEquals(3, store.getInt("k"));
		assertEquals(Arrays.asList("k=5", "k=3"), events);
		store.save();
	}

	@Test
	public void javaStorePersistsValuesButNotDefaults() throws Exception {
		// The System.nanoTime suffix gives each run its own node, and removeNode in finally
		// deletes it.
		Preferences node = Preferences.userRoot().node("org/welrano/rcp/preferences/test" + System.nanoTime());
		try {
			JavaPreferencesStore store = new JavaPreferencesStore(node);
			List<String> events = record(store);
			store.setDefault("a", 1);
			store.setValue("b", "x");
			store.setValue("a", 2);
			assertEquals("2", node.get("a", null));
			store.setToDefault("a");
			assertNull(node.get("a", null));
			// setDefault fires no event; only setValue and setToDefault appear, in call order.
			assertEquals(Arrays.asList("b=x", "a=2", "a=1"), events);
			// a new store on the node gets the values, not the defaults
			JavaPreferencesStore reread = new JavaPreferencesStore(node);
			assertEquals("x", reread.getString("b"));
			// The default of "a" was set only on the first store and its value was removed, so the
			// new store does not contain "a".
			assertFalse(reread.contains("a"));
			store.save();
		} finally {
			node.removeNode();
		}
	}
}
