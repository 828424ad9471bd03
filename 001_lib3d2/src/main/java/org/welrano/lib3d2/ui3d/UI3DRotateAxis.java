/*
 * Holds per-axis constants for the rotate handles: the rotation axis, normal and wireframe colors,
 * a radius step and two reference vectors.
 */
package org.welrano.lib3d2.ui3d;

import org.welrano.lib3d2.C3DColor;
import org.welrano.math.Vector3Df;

/**
 * Static data for {@link UI3DRotateComponent}/{@link UI3DRotateHandle}.
 *
 */
public enum UI3DRotateAxis  {
	/**
	 * Only X has no rotateFromX vector; all three share deltaRadius .16f.
	 */
	X(Vector3Df.X, C3DColor.RED, 		new C3DColor(.6f,0,0), 		.16f, null, Vector3Df.Y),
	Y(Vector3Df.Y, C3DColor.GREEN, 		new C3DColor(0,.6f,0), 		.16f, Vector3Df.Z, Vector3Df._X),
	Z(Vector3Df.Z, C3DColor.BLUE, 		new C3DColor(0,0,.6f), 		.16f, Vector3Df._Y, Vector3Df.Y);

	UI3DRotateAxis(Vector3Df axis, C3DColor color, C3DColor wireframeColor, 
			float deltaRadius,  Vector3Df rotateFromX, Vector3Df direction0) {
		this.axis = axis;
		this.color = color;
		this.wireframeColor = wireframeColor;
		this.deltaRadius = deltaRadius;
		this.rotateFromX = rotateFromX;
		this.direction0 = direction0;
	}
	final Vector3Df axis;
	public final C3DColor color;
	final C3DColor wireframeColor;
	final float deltaRadius;
	final Vector3Df rotateFromX, direction0;
}
