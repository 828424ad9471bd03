package org.welrano.rcp.preferences;

/**
 * A preference store whose values live as long as the store object: in memory, never saved.
 */
public class TransientPreferencesStore extends MemoryPreferencesStore {
}
