/*
 * Mutable 2D double vector stored in c; out-writing methods compute both components before calling
 * set, so out may be this or the argument, and the ...Eq forms pass this as out.
 */
package org.welrano.math;

/**
 * 2D double vector. An out argument may be this or the argument.
 */
public class Vector2D {

	public final double[] c = new double[2];

	public Vector2D() {
	}

	public Vector2D(final double x, final double y) {
		set(x, y);
	}

	public Vector2D(final Vector2D v) {
		set(v);
	}

	public void set(final double x, final double y) {
		c[0] = x;
		c[1] = y;
	}

	public void set(final Vector2D v) {
		set(v.c[0], v.c[1]);
	}

	public Vector2D add(final Vector2D v, final Vector2D out) {
		out.set(c[0] + v.c[0], c[1] + v.c[1]);
		return out;
	}

	public void addEq(final Vector2D v) {
		add(v, this);
	}

	public Vector2D sub(final Vector2D v, final Vector2D out) {
		out.set(c[0] - v.c[0], c[1] - v.c[1]);
		return out;
	}

	public void mul(final double s, final Vector2D out) {
		out.set(c[0] * s, c[1] * s);
	}

	public void mulEq(final double s) {
		mul(s, this);
	}

	public double dot(final Vector2D v) {
		return c[0] * v.c[0] + c[1] * v.c[1];
	}

	/**
	 * Skips the square root, e.g. (0,0) to (3,4) gives 25; enough for comparing distances.
	 */
	public double distanceSquared(final Vector2D v) {
		final double dx = c[0] - v.c[0], dy = c[1] - v.c[1];
		return dx * dx + dy * dy;
	}

	/**
	 * Scales this vector to unit length. The zero vector stays zero.
	 */
	public void normalize() {
		// Length from dot with itself, e.g. (3,4) gives 5, scaled by 0.2 to (0.6,0.8).
		final double l = Math.sqrt(dot(this));
		if (l > 0)
			mulEq(1 / l);
	}
}
