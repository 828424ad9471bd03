package org.welrano.ui.preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;
import org.welrano.util.TextUtilities;

/**
 * Typed access to preference stores. Enums are stored by ordinal, colours as "r,g,b" (as JFace's
 * colour field editor does) and string lists packed into one string by TextUtilities.pack.
 * <p>
 * The setDefault methods with a clear flag set the default and, when clear is true, drop a value
 * that equals the new default, so that the key follows its default from then on.
 */
public class PreferencesUtilities {
	public static boolean getBoolean(IPreferenceStore store, String key) {
		return store.getBoolean(key);
	}

	/**
	 * @return the stored or default value, or def if the store has neither
	 */
	public static boolean getBoolean(IPreferenceStore store, String key, boolean def) {
		return store.contains(key) ? store.getBoolean(key) : def;
	}

	public static int getInt(IPreferenceStore store, String key) {
		return store.getInt(key);
	}

	public static int getInt(IPreferenceStore store, String key, int def) {
		return store.contains(key) ? store.getInt(key) : def;
	}

	public static float getFloat(IPreferenceStore store, String key) {
		return store.getFloat(key);
	}

	public static float getFloat(IPreferenceStore store, String key, float def) {
		return store.contains(key) ? store.getFloat(key) : def;
	}

	public static String getString(IPreferenceStore store, String key) {
		return store.getString(key);
	}

	/**
	 * @return the colour, black if the key has none
	 */
	public static RGB getRGB(IPreferenceStore store, String key) {
		return PreferenceConverter.getColor(store, key);
	}

	/**
	 * @return the constant of the stored ordinal, or def if the key has none or the ordinal is out
	 *         of range
	 */
	public static <E extends Enum<E>> E getEnum(IPreferenceStore store, String key, E def, Class<E> type) {
		if (!store.contains(key))
			return def;
		int ordinal = store.getInt(key);
		E[] values = type.getEnumConstants();
		return ordinal >= 0 && ordinal < values.length ? values[ordinal] : def;
	}

	/**
	 * @return the list, empty if the key has none
	 */
	public static String[] getStringlist(IPreferenceStore store, String key) {
		String packed = store.getString(key);
		return packed.isEmpty() ? new String[0] : TextUtilities.unpack(packed);
	}

	public static void set(IPreferenceStore store, String key, boolean value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, int value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, float value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, double value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, String value) {
		store.setValue(key, value);
	}

	public static void set(IPreferenceStore store, String key, Enum<?> value) {
		store.setValue(key, value.ordinal());
	}

	public static void set(IPreferenceStore store, String key, RGB value) {
		PreferenceConverter.setValue(store, key, value);
	}

	public static void set(IPreferenceStore store, String key, String[] value) {
		store.setValue(key, TextUtilities.pack(value));
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, boolean value) {
		store.setDefault(key, value);
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, int value) {
		store.setDefault(key, value);
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, float value) {
		store.setDefault(key, value);
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, String value) {
		store.setDefault(key, value);
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, Enum<?> value) {
		store.setDefault(key, value.ordinal());
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, boolean clear, String key, RGB value) {
		PreferenceConverter.setDefault(store, key, value);
		clearIfDefault(store, clear, key);
	}

	public static void setDefault(IPreferenceStore store, String key, String[] value) {
		store.setDefault(key, TextUtilities.pack(value));
	}

	/**
	 * Sets the default and, when clear is true, drops the value whatever it is, so the key shows
	 * the new default.
	 */
	public static void setDefaultAndClearValue(IPreferenceStore store, boolean clear, String key, RGB value) {
		PreferenceConverter.setDefault(store, key, value);
		if (clear)
			store.setToDefault(key);
	}

	private static void clearIfDefault(IPreferenceStore store, boolean clear, String key) {
		if (clear && !store.isDefault(key) && store.getString(key).equals(store.getDefaultString(key)))
			store.setToDefault(key);
	}
}
