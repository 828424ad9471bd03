/*
 * Builds the standard three-axis set, with each axis colored at the given intensity (1.0 by
 * default).
 */
package org.welrano.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

/**
 * A bunch of axes and optionally additional labels
 */
public class C3DAxes extends C3DAbstractAxes<C3DAxis> {

	public C3DAxes(final float lineWidth) {
		super(lineWidth, createInitAxes(1.0f));
	}

	public C3DAxes(final float lineWidth, final float colorIntensity) {
		super(lineWidth, createInitAxes(colorIntensity));
	}

	public static List<C3DAxis> createInitAxes(final float colorIntensity) {
		// The order is Z, Y, X, so index 2, which setBAxisSign in the base class changes, is the X
		// axis.
		List<C3DAxis> ret = new ArrayList<C3DAxis>(3);
		ret.add(new C3DAxis(C3DAxis.AX.Z, colorIntensity));
		ret.add(new C3DAxis(C3DAxis.AX.Y, colorIntensity));
		ret.add(new C3DAxis(C3DAxis.AX.X, colorIntensity));
		return ret;
	}
}
