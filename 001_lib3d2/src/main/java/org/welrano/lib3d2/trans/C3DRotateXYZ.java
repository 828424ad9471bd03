/*
 * Rotation node whose x, y, z angle fields are turned into one matrix by setupMatrix.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;

/**
 * Performs rotation in order x,y,z, rotation values are in degrees
 */
public class C3DRotateXYZ extends C3DTransform {

	public C3DRotateXYZ() {
		super("rotateXYZ");
	}

	public C3DRotateXYZ(float x, float y, float z) {
		super("rotateXYZ", x, y, z);
	}

	public C3DRotateXYZ(float rotx, float roty, float rotz, C3DNode... nodes) {
		super("rotateXYZ", rotx, roty, rotz, nodes);
	}

	public C3DRotateXYZ(C3DRotateXYZ copy) {
		super(copy);
	}

	@Override
	public void setupMatrix() {
		// setRotate starts fresh from x, then y and z go through the tmpm scratch matrix; 90
		// degrees becomes about 1.5708 radians.
		transform.setRotate(Math.PI * x / 180.0, 1, 0, 0);
		transform.rotate(Math.PI * y / 180.0, 0, 1, 0, tmpm);
		transform.rotate(Math.PI * z / 180.0, 0, 0, 1, tmpm);
	}
}
