/*
 * Callback told that values changed, with the source as a plain Object.
 */
package org.welrano.lib3d2.state;

public interface IC3DStateListener {
	public void valuesChanged(Object source);
}
