/*
 * Returns handles as float arrays and updates them from a flat array at an offset.
 */
package org.welrano.lib3d2;

public interface IC3DHandleObject {

	float[][] getHandles();

	void updateHandles(float[] dataSet, int offset);

}
