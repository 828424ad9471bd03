package org.welrano.caf;

import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the adaptable properties and their choices. They are translated through
 * OSGI-INF/l10n/I18N.properties of the bundle holding these classes, with the text itself as key;
 * a text without translation stays as it is.
 */
public class I18Ncaf {

	private static final ResourceBundle BUNDLE = load();

	private static ResourceBundle load() {
		try {
			return ResourceBundle.getBundle("OSGI-INF/l10n/I18N", Locale.getDefault(), I18Ncaf.class.getClassLoader());
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * The translation of text.
	 */
	public static String t(String text) {
		return BUNDLE != null && BUNDLE.containsKey(text) ? BUNDLE.getString(text) : text;
	}

	/**
	 * The text whose translation is translated, the inverse of {@link #t(String)}.
	 */
	public static String ti(String translated) {
		if (BUNDLE != null) {
			for (Enumeration<String> keys = BUNDLE.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				if (BUNDLE.getString(key).equals(translated))
					return key;
			}
		}
		return translated;
	}

	/**
	 * Stands in for the text of a key that has none: the key between exclamation marks, so the
	 * gap shows, e.g. "!GRID_COLOR!".
	 */
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
