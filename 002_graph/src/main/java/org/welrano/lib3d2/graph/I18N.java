/*
 * Enum keys whose texts come from a resource bundle for the default locale, loaded once when the
 * class is initialised. When the bundle failed to load or lacks the key, the text comes from
 * I18Ncaf.flagText for the key name instead.
 */
package org.welrano.lib3d2.graph;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {
	GRAPH;

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		RESOURCE_BUNDLE = getBundle();
	}

	static ResourceBundle getBundle() {
		try {
			// For base name "I18N" and locale de, the standard name "I18N_de" becomes
			// "/OSGI-INF/l10n/I18N_de".
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					String bundleName = super.toBundleName(baseName, locale);
					return new StringBuilder("/OSGI-INF/l10n/").append(bundleName).toString();
				}
			});
		} catch (Throwable t) {
			// Any failure, a missing bundle included, is only printed; the null result sends every
			// lookup to the fallback.
			t.printStackTrace();
			return null;
		}
	}

	public String value() {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString()))
			return RESOURCE_BUNDLE.getString(toString());
		else
			return I18Ncaf.flagText(toString());
	}

	public String value(Object... args) {
		if (RESOURCE_BUNDLE != null && RESOURCE_BUNDLE.containsKey(toString()))
			return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), args);
		else
			return I18Ncaf.flagText(toString());
	}

}
