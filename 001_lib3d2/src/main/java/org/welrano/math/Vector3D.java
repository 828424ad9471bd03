package org.welrano.math;

import java.util.Arrays;

/**
 * 3D double vector, used where float precision is not enough (world coordinates, cameras).
 * Conventions as in {@link Vector3Df}: add, sub and mul without out return a new vector, an out
 * argument may be this or the argument, and the ...Eq methods change this vector.
 */
public class Vector3D {

	public final double[] c = new double[3];

	public Vector3D() {
	}

	public Vector3D(final double x, final double y, final double z) {
		set(x, y, z);
	}

	public Vector3D(final float x, final float y, final float z) {
		set(x, y, z);
	}

	public Vector3D(final Vector3D v) {
		set(v);
	}

	public Vector3D(final Vector3Df v) {
		set(v);
	}

	public double x() {
		return c[0];
	}

	public double y() {
		return c[1];
	}

	public double z() {
		return c[2];
	}

	public void x(final float x) {
		c[0] = x;
	}

	public void y(final float y) {
		c[1] = y;
	}

	public void z(final float z) {
		c[2] = z;
	}

	public void set(final double x, final double y, final double z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
	}

	public void set(final float x, final float y, final float z) {
		set((double) x, (double) y, (double) z);
	}

	public void set(final Vector3D v) {
		set(v.c[0], v.c[1], v.c[2]);
	}

	public void set(final Vector3Df v) {
		set(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df toVector3Df() {
		return new Vector3Df(this);
	}

	public Vector3D add(final Vector3D v) {
		return add(v, null);
	}

	public Vector3D add(final Vector3D v, Vector3D out) {
		if (out == null)
			out = new Vector3D();
		out.set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
		return out;
	}

	public Vector3D addEq(final Vector3D v) {
		return add(v, this);
	}

	public void addEq(final double x, final double y, final double z) {
		set(c[0] + x, c[1] + y, c[2] + z);
	}

	public Vector3D sub(final Vector3D v) {
		final Vector3D out = new Vector3D();
		sub(v, out);
		return out;
	}

	public void sub(final Vector3D v, final Vector3D out) {
		out.set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public Vector3D subEq(final Vector3D v) {
		sub(v, this);
		return this;
	}

	public Vector3D mul(final double s) {
		return mul(s, null);
	}

	public Vector3D mul(final double s, Vector3D out) {
		if (out == null)
			out = new Vector3D();
		out.set(c[0] * s, c[1] * s, c[2] * s);
		return out;
	}

	public Vector3D mulEq(final double s) {
		return mul(s, this);
	}

	public void divEq(final double s) {
		set(c[0] / s, c[1] / s, c[2] / s);
	}

	public void negate(final Vector3D out) {
		mul(-1, out);
	}

	public double dot(final Vector3D v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	/**
	 * Writes this x v to out.
	 */
	public void cross(final Vector3D v, final Vector3D out) {
		out.set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public double length() {
		return Math.sqrt(lengthSquared());
	}

	public double lengthSquared() {
		return dot(this);
	}

	public double distance(final Vector3D v) {
		final double dx = c[0] - v.c[0], dy = c[1] - v.c[1], dz = c[2] - v.c[2];
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Scales this vector to unit length. The zero vector stays zero.
	 */
	public void normalize() {
		final double l = length();
		if (l > 0)
			mulEq(1 / l);
	}

	/**
	 * Exact component comparison (by bits, as Arrays.equals does).
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Vector3D && Arrays.equals(c, ((Vector3D) obj).c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}
}
