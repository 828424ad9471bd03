/*
 * Reuses the XYZ rotation fields but builds the matrix starting from z, then y, then x.
 */
package org.welrano.lib3d2.trans;

public class C3DRotateZYX extends C3DRotateXYZ {
	@Override
	public void setupMatrix() {
		transform.setRotate(Math.PI * z / 180.0, 0, 0, 1);
		transform.rotate(Math.PI * y / 180.0, 0, 1, 0, tmpm);
		transform.rotate(Math.PI * x / 180.0, 1, 0, 0, tmpm);
	}
}
