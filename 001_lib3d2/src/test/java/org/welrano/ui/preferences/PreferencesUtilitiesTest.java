/*
 * Checks the typed accessors of PreferencesUtilities on an in-memory store: ints, enums kept as
 * ordinals, string lists and RGB colours. Also checks when the setDefault variants drop a stored
 * value.
 */
package org.welrano.ui.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;
import org.junit.Test;
import org.welrano.rcp.preferences.MemoryPreferencesStore;

public class PreferencesUtilitiesTest {
	@Test
	public void typedValuesRoundTrip() {
		IPreferenceStore s = new MemoryPreferencesStore();
		PreferencesUtilities.set(s, "i", 7);
		assertEquals(7, PreferencesUtilities.getInt(s, "i", 0));
		// A missing key yields the given fallback.
		assertEquals(4, PreferencesUtilities.getInt(s, "none", 4));
		PreferencesUtilities.set(s, "e", TimeUnit.SECONDS);
		// Enums are stored as their ordinal int.
		assertEquals(TimeUnit.SECONDS.ordinal(), s.getInt("e"));
		assertEquals(TimeUnit.SECONDS, PreferencesUtilities.getEnum(s, "e", TimeUnit.DAYS, TimeUnit.class));
		// Ordinal 99 matches no TimeUnit constant, so the given fallback DAYS comes back.
		s.setValue("e", 99);
		assertEquals(TimeUnit.DAYS, PreferencesUtilities.getEnum(s, "e", TimeUnit.DAYS, TimeUnit.class));
		PreferencesUtilities.set(s, "l", new String[] { "a", "b c" });
		// Elements with spaces survive the round trip. A missing list reads as an empty array, not
		// null.
		assertArrayEquals(new String[] { "a", "b c" }, PreferencesUtilities.getStringlist(s, "l"));
		assertEquals(0, PreferencesUtilities.getStringlist(s, "none").length);
	}

	@Test
	public void clearDropsOnlyValuesEqualToTheDefaultUnlessClearingTheValue() {
		IPreferenceStore s = new MemoryPreferencesStore();
		RGB def = new RGB(1, 2, 3);
		PreferencesUtilities.set(s, "same", def);
		PreferencesUtilities.set(s, "other", new RGB(9, 9, 9));
		// With false, the value stays stored even though it equals the default.
		PreferencesUtilities.setDefault(s, false, "same", def);
		assertFalse(s.isDefault("same"));
		// With true, only values equal to the default are dropped. "other" differs and keeps
		// 9,9,9.
		PreferencesUtilities.setDefault(s, true, "same", def);
		PreferencesUtilities.setDefault(s, true, "other", def);
		assertTrue(s.isDefault("same"));
		assertEquals(new RGB(9, 9, 9), PreferencesUtilities.getRGB(s, "other"));
		// setDefaultAndClearValue drops the stored value whatever it holds, so the default is read
		// back.
		PreferencesUtilities.setDefaultAndClearValue(s, true, "other", def);
		assertEquals(def, PreferencesUtilities.getRGB(s, "other"));
	}
}
