package org.welrano.adapters;

/**
 * Where adaptable objects are stored: texts under keys.
 */
public interface IAdaptableObjectStore {

	/**
	 * The text stored under key, null if there is none.
	 */
	String get(String key);

	void set(String key, String value);
}
