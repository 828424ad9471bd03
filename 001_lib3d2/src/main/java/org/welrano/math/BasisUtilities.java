package org.welrano.math;

/**
 * Builds basis matrices (basis vectors as columns, taking local to world coordinates) and plane
 * transformations (taking world coordinates into a plane's frame, the plane becoming y = 0).
 */
public class BasisUtilities {

	/** The identity basis. */
	public static final Matrix4x4f CARTESIAN_BASIS = Matrix4x4f.identity();

	/**
	 * Basis with x along dir. y is the world y made perpendicular to dir (world z when dir runs
	 * along y), and z = x × y.
	 */
	public static Matrix4x4f createBasis(final Vector3Df dir) {
		final float[] x = unit(dir.c);
		return createBasis(dir, Math.abs(x[1]) < 0.9999f ? new Vector3Df(0, 1, 0) : new Vector3Df(0, 0, 1));
	}

	/**
	 * Basis with x along dir and y toward up (made perpendicular to dir); z = x × y.
	 */
	public static Matrix4x4f createBasis(final Vector3Df dir, final Vector3Df up) {
		final float[] x = unit(dir.c);
		final float[] z = unit(cross(x, up.c));
		return columns(x, cross(z, x), z);
	}

	/**
	 * Basis with the given x, y and z axes, taken as they are.
	 */
	public static Matrix4x4f createBasis(final Vector3Df x, final Vector3Df y, final Vector3Df z) {
		return columns(x.c, y.c, z.c);
	}

	/**
	 * Basis with z along dir (as for a cylinder along z). x is perpendicular to dir and world y
	 * (to world x when dir runs along y), and y = z × x.
	 */
	public static Matrix4x4f createBasisZUp(final Vector3Df dir) {
		final float[] z = unit(dir.c);
		final float[] x = unit(cross(Math.abs(z[1]) < 0.9999f ? new float[] { 0, 1, 0 } : new float[] { 1, 0, 0 }, z));
		return columns(x, cross(z, x), z);
	}

	/**
	 * Transformation taking world coordinates into the frame of the plane through point with the
	 * given normal: point goes to the origin, the normal to +y, so the plane becomes y = 0. For
	 * normal +y the axes stay as they are.
	 */
	public static Matrix4x4f createPlaneTransformation(final Vector3Df normal, final Vector3Df point) {
		final double[] m = planeTransformation(new double[] { normal.c[0], normal.c[1], normal.c[2] },
				new double[] { point.c[0], point.c[1], point.c[2] });
		final float[] f = new float[16];
		for (int i = 0; i < 16; i++)
			f[i] = (float) m[i];
		return new Matrix4x4f(f[0], f[4], f[8], f[12], f[1], f[5], f[9], f[13], f[2], f[6], f[10], f[14], f[3], f[7],
				f[11], f[15]);
	}

	/**
	 * Double precision version of {@link #createPlaneTransformation(Vector3Df, Vector3Df)}.
	 */
	public static Matrix4x4 createPlaneTransformationD(final Vector3D normal, final Vector3D point) {
		final Matrix4x4 result = new Matrix4x4();
		result.setColumnFirst(planeTransformation(normal.c, point.c));
		return result;
	}

	/** Column-first plane transformation; its rows are e1, n, e2 = e1 × n. */
	private static double[] planeTransformation(final double[] normal, final double[] point) {
		final double len = Math.sqrt(normal[0] * normal[0] + normal[1] * normal[1] + normal[2] * normal[2]);
		final double[] n = { normal[0] / len, normal[1] / len, normal[2] / len };
		// e1 = n × z, or n × x when n runs along z
		double[] e1 = Math.abs(n[2]) < 0.9999 ? new double[] { n[1], -n[0], 0 } : new double[] { 0, n[2], -n[1] };
		final double l1 = Math.sqrt(e1[0] * e1[0] + e1[1] * e1[1] + e1[2] * e1[2]);
		e1 = new double[] { e1[0] / l1, e1[1] / l1, e1[2] / l1 };
		final double[] e2 = { e1[1] * n[2] - e1[2] * n[1], e1[2] * n[0] - e1[0] * n[2], e1[0] * n[1] - e1[1] * n[0] };
		final double[][] rows = { e1, n, e2 };
		final double[] m = new double[16];
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < 3; c++)
				m[c * 4 + r] = rows[r][c];
			m[12 + r] = -(rows[r][0] * point[0] + rows[r][1] * point[1] + rows[r][2] * point[2]);
		}
		m[15] = 1;
		return m;
	}

	private static Matrix4x4f columns(final float[] x, final float[] y, final float[] z) {
		return new Matrix4x4f(x[0], y[0], z[0], 0, x[1], y[1], z[1], 0, x[2], y[2], z[2], 0, 0, 0, 0, 1);
	}

	private static float[] cross(final float[] a, final float[] b) {
		return new float[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static float[] unit(final float[] v) {
		final float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
		return new float[] { v[0] / len, v[1] / len, v[2] / len };
	}
}
