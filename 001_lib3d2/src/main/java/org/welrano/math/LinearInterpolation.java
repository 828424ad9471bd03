package org.welrano.math;

/**
 * Linear interpolation: f = 0 gives the first value, f = 1 the second; other f extrapolate.
 */
public class LinearInterpolation {

	public static float interpolate(final float a, final float b, final float f) {
		return a + (b - a) * f;
	}

	/**
	 * Interpolates the matrices element by element into a new matrix.
	 */
	public static Matrix4x4f interpolate(final Matrix4x4f a, final Matrix4x4f b, final float f) {
		final float[] ma = a.toArrayColumnFirst(new float[16]), mb = b.toArrayColumnFirst(new float[16]);
		final float[] m = new float[16];
		for (int i = 0; i < 16; i++)
			m[i] = interpolate(ma[i], mb[i], f);
		return new Matrix4x4f(m[0], m[4], m[8], m[12], m[1], m[5], m[9], m[13], m[2], m[6], m[10], m[14], m[3], m[7],
				m[11], m[15]);
	}
}
