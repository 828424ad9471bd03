package org.welrano.math;

/**
 * 4D double vector, e.g. a homogeneous point (x, y, z, w).
 */
public class Vector4D {

	public final double[] c = new double[4];

	public Vector4D() {
	}

	public Vector4D(final double x, final double y, final double z, final double w) {
		set(x, y, z, w);
	}

	public void set(final double x, final double y, final double z, final double w) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
		c[3] = w;
	}

	public double x() {
		return c[0];
	}

	public double y() {
		return c[1];
	}
}
