package org.welrano.math;

/**
 * Scalar helpers: clamping, ranges, angle conversion and angle forms for interpolation.
 */
public class MathUtilities {

	/**
	 * value limited to [min, max]. Note the argument order: the bounds come first.
	 */
	public static double clamp(final double min, final double max, final double value) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp(final float min, final float max, final float value) {
		return Math.max(min, Math.min(max, value));
	}

	public static int clamp(final int min, final int max, final int value) {
		return Math.max(min, Math.min(max, value));
	}

	public static float clamp01(final float value) {
		return clamp(0f, 1f, value);
	}

	/**
	 * Where value lies between low (0) and high (1), clamped to [0, 1]; e.g. 1024 between 512 and
	 * 2048 gives 1/3.
	 */
	public static double mapTo01(final double low, final double high, final double value) {
		return clamp(0.0, 1.0, (value - low) / (high - low));
	}

	public static float max(final float a, final float b, final float c) {
		return Math.max(a, Math.max(b, c));
	}

	/**
	 * Whether the closed ranges [min0, max0] and [min1, max1] share a point.
	 */
	public static boolean rangeOverlap(final float min0, final float max0, final float min1, final float max1) {
		return min0 <= max1 && min1 <= max0;
	}

	/**
	 * a modulo n in [0, n) for negative a as well, e.g. -1 modulo 4 is 3.
	 */
	public static int moduloSymmetric(final int a, final int n) {
		return (a % n + n) % n;
	}

	/**
	 * The decimal exponent of |value|: floor(log10 |value|), e.g. 250 gives 2 and 0.05 gives -2.
	 */
	public static int orderOfMagnitude(final double value) {
		return (int) Math.floor(Math.log10(Math.abs(value)));
	}

	public static float deg2rad(final float deg) {
		return (float) Math.toRadians(deg);
	}

	public static double deg2rad(final double deg) {
		return Math.toRadians(deg);
	}

	public static float rad2deg(final float rad) {
		return (float) Math.toDegrees(rad);
	}

	public static double rad2deg(final double rad) {
		return Math.toDegrees(rad);
	}

	/**
	 * The angle in degrees equivalent to target (target plus a multiple of 360) that lies nearest
	 * to current, so that animating from current turns the short way; e.g. current 350 and target
	 * 10 give 370.
	 */
	public static float minRot(final float current, final float target) {
		final float d = target - current;
		return current + d - 360f * Math.round(d / 360f);
	}

	/**
	 * Maps a field of view angle in degrees to tan(angle / 2), the half width of the view at
	 * distance 1. Interpolating in this form changes the visible width linearly, so a zoom
	 * animation runs at an even pace. {@link #angleUnwrap(float)} is its inverse.
	 */
	public static float angleWrap(final float angle) {
		return (float) Math.tan(Math.toRadians(angle) / 2);
	}

	/**
	 * The field of view angle in degrees for a value of {@link #angleWrap(float)}.
	 */
	public static float angleUnwrap(final float wrapped) {
		return (float) Math.toDegrees(2 * Math.atan(wrapped));
	}
}
