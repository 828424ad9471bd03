package org.welrano.ui.preferences;

/**
 * Resets preferences to their defaults and brings their users up to date.
 */
public interface IPreferenceResetter {
	void resetPreferences();
}
