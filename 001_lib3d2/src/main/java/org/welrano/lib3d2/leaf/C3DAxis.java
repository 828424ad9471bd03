/*
 * A line from the origin to the unit point of one coordinate axis, colored red, green or blue for
 * X, Y or Z and labeled with the axis name by default.
 */
package org.welrano.lib3d2.leaf;

import java.util.ArrayList;
import java.util.List;

import org.welrano.lib3d2.C3DColor;
import org.welrano.math.Matrix4x4f;

public class C3DAxis extends C3DLine {

	public static enum AX {
	// @formatter:off
		X, Y, Z, O;
		
		/**
		 * Endpoints are homogeneous with w = 1, and O maps to the origin. The list is rebuilt on
		 * every call, so each caller gets fresh arrays.
		 */
		static float[] getAxe(final AX ax) {
			final List<float[]> axisList = new ArrayList<float[]>(3);
			axisList.add(new float[] { 1, 0, 0, 1 });
			axisList.add(new float[] { 0, 1, 0, 1 });
			axisList.add(new float[] { 0, 0, 1, 1 });
			axisList.add(new float[] { 0, 0, 0, 1 }); // origin
			return axisList.get(ax.ordinal());
		}
		
		/**
		 * Only X, Y and Z have colors; passing O indexes past the three entries and throws.
		 */
		static C3DColor getColor(final AX ax, final float intensity) {
			final List<C3DColor> axisList = new ArrayList<C3DColor>(3);
			axisList.add(new C3DColor(C3DColor.RED, intensity));
			axisList.add(new C3DColor(C3DColor.GREEN, intensity));
			axisList.add(new C3DColor(C3DColor.BLUE, intensity));
			return axisList.get(ax.ordinal());
		}
	}
	// @formatter:on

	public final AX ax;
	private String label;

	public C3DAxis(final AX ax) {
		this(ax, 1f);
	}

	public C3DAxis(final AX ax, final float colorIntensity) {
		super(new float[] { 0, 0, 0 }/* O */, AX.getAxe(ax), AX.getColor(ax, colorIntensity));
		this.ax = ax;
		label = ax.name();
	}

	public void setBAxisSign(boolean pos) {
		// The start point is kept. For a current end point (x, y, -2) and pos true, the end
		// becomes (x, y, 2).
		float v = pos ? 1 : -1;
		// Same rule as in the axes class: the sign of the current Z is set.
		float pointXYZ[] = { getX(1), getY(1), v * Math.abs(getZ(1)) };
		set(get(0), pointXYZ);
	}

	/**
	 * Both endpoints are computed from the fixed origin and unit point for this axis, not from the
	 * current points, so repeated calls replace the transform instead of stacking it.
	 */
	public void multiply(final Matrix4x4f mat) {
		mat.multiply3(AX.getAxe(AX.O), get(0));
		mat.multiply3(AX.getAxe(ax), get(1));
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

}
