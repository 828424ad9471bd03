package org.welrano.rcp;

/**
 * An object holding resources that must be freed explicitly.
 */
public interface IDisposable {
	/**
	 * Frees the resources. Later calls of isDisposed return true.
	 */
	void dispose();

	boolean isDisposed();
}
