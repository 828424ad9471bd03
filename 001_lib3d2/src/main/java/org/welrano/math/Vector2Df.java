package org.welrano.math;

/**
 * 2D float vector. add returns a new vector; an out argument may be this or the argument (a null
 * out gets a new vector).
 */
public class Vector2Df {

	public final float[] c = new float[2];

	public Vector2Df(final float x, final float y) {
		c[0] = x;
		c[1] = y;
	}

	public float x() {
		return c[0];
	}

	public float y() {
		return c[1];
	}

	/**
	 * A copy of this vector.
	 */
	public Vector2Df vec() {
		return new Vector2Df(c[0], c[1]);
	}

	public Vector2Df add(final Vector2Df v) {
		return new Vector2Df(c[0] + v.c[0], c[1] + v.c[1]);
	}

	public Vector2Df sub(final Vector2Df v, Vector2Df out) {
		if (out == null)
			out = new Vector2Df(0f, 0f);
		out.c[0] = c[0] - v.c[0];
		out.c[1] = c[1] - v.c[1];
		return out;
	}

	public Vector2Df mul(final float s, Vector2Df out) {
		if (out == null)
			out = new Vector2Df(0f, 0f);
		out.c[0] = c[0] * s;
		out.c[1] = c[1] * s;
		return out;
	}

	public Vector2Df mulEq(final float s) {
		return mul(s, this);
	}

	public void negate(final Vector2Df out) {
		mul(-1f, out);
	}

	public float distance(final Vector2Df v) {
		final float dx = c[0] - v.c[0], dy = c[1] - v.c[1];
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Unsigned angle to v in radians, 0 to PI.
	 */
	public float angle(final Vector2Df v) {
		return (float) Math.abs(Math.atan2(c[0] * v.c[1] - c[1] * v.c[0], c[0] * v.c[0] + c[1] * v.c[1]));
	}

	/**
	 * Scales this vector to unit length and returns it. The zero vector stays zero.
	 */
	public Vector2Df normalize() {
		final float l = (float) Math.sqrt(c[0] * c[0] + c[1] * c[1]);
		return l > 0f ? mulEq(1f / l) : this;
	}
}
