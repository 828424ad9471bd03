package org.welrano.math;

import java.util.Arrays;

/**
 * 3D float vector. Methods named plainly (add, sub, mul, cross, negate) return a new vector;
 * their variants with an out argument write into it and return it (a null out gets a new vector),
 * and out may be this or the argument. The ...Eq methods change this vector.
 */
public class Vector3Df {

	public static final Vector3Df ZERO = new Vector3Df(0f, 0f, 0f);
	public static final Vector3Df ONE = new Vector3Df(1f, 1f, 1f);
	public static final Vector3Df X = new Vector3Df(1f, 0f, 0f);
	public static final Vector3Df Y = new Vector3Df(0f, 1f, 0f);
	public static final Vector3Df Z = new Vector3Df(0f, 0f, 1f);
	public static final Vector3Df _X = new Vector3Df(-1f, 0f, 0f);
	public static final Vector3Df _Y = new Vector3Df(0f, -1f, 0f);
	public static final Vector3Df _Z = new Vector3Df(0f, 0f, -1f);

	public final float[] c = new float[3];

	public Vector3Df() {
	}

	public Vector3Df(final float x, final float y, final float z) {
		set(x, y, z);
	}

	public Vector3Df(final double x, final double y, final double z) {
		set((float) x, (float) y, (float) z);
	}

	/**
	 * Copies the first three entries; a longer array (e.g. xyzw) is allowed.
	 */
	public Vector3Df(final float[] v) {
		set(v[0], v[1], v[2]);
	}

	public Vector3Df(final double[] v) {
		this(v[0], v[1], v[2]);
	}

	public Vector3Df(final Vector3Df v) {
		set(v);
	}

	public Vector3Df(final Vector3D v) {
		set(v);
	}

	public float x() {
		return c[0];
	}

	public float y() {
		return c[1];
	}

	public float z() {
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

	public Vector3Df set(final float x, final float y, final float z) {
		c[0] = x;
		c[1] = y;
		c[2] = z;
		return this;
	}

	public void set(final float[] v) {
		set(v, 0);
	}

	/**
	 * Reads v[offset..offset+2].
	 */
	public void set(final float[] v, final int offset) {
		set(v[offset], v[offset + 1], v[offset + 2]);
	}

	public Vector3Df set(final Vector3Df v) {
		return set(v.c[0], v.c[1], v.c[2]);
	}

	public Vector3Df set(final Vector3D v) {
		return set((float) v.c[0], (float) v.c[1], (float) v.c[2]);
	}

	/**
	 * A copy of this vector.
	 */
	public Vector3Df vec() {
		return new Vector3Df(this);
	}

	public Vector3D toVector3D() {
		return new Vector3D(this);
	}

	public Vector3Df add(final Vector3Df v) {
		return add(v, null);
	}

	public Vector3Df add(final Vector3Df v, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		return out.set(c[0] + v.c[0], c[1] + v.c[1], c[2] + v.c[2]);
	}

	public Vector3Df addEq(final Vector3Df v) {
		return add(v, this);
	}

	public Vector3Df sub(final Vector3Df v) {
		return sub(v, null);
	}

	public Vector3Df sub(final Vector3Df v, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		return out.set(c[0] - v.c[0], c[1] - v.c[1], c[2] - v.c[2]);
	}

	public void subEq(final Vector3Df v) {
		sub(v, this);
	}

	public Vector3Df mul(final float s) {
		return mul(s, null);
	}

	public Vector3Df mul(final float s, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		return out.set(c[0] * s, c[1] * s, c[2] * s);
	}

	public Vector3Df mulEq(final float s) {
		return mul(s, this);
	}

	public void divEq(final float s) {
		set(c[0] / s, c[1] / s, c[2] / s);
	}

	public Vector3Df negate() {
		return negate(null);
	}

	public Vector3Df negate(final Vector3Df out) {
		return mul(-1f, out);
	}

	public Vector3Df negateEq() {
		return mul(-1f, this);
	}

	public float dot(final Vector3Df v) {
		return c[0] * v.c[0] + c[1] * v.c[1] + c[2] * v.c[2];
	}

	public Vector3Df cross(final Vector3Df v) {
		return cross(v, null);
	}

	/**
	 * this x v, e.g. X.cross(Y, out) gives Z.
	 */
	public Vector3Df cross(final Vector3Df v, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		return out.set(c[1] * v.c[2] - c[2] * v.c[1], c[2] * v.c[0] - c[0] * v.c[2], c[0] * v.c[1] - c[1] * v.c[0]);
	}

	public float length() {
		return (float) Math.sqrt(lengthSquared());
	}

	public float lengthSquared() {
		return dot(this);
	}

	/**
	 * Length of the 2D vector made of x and the component at index i, e.g. 2 gives the length in
	 * the xz plane.
	 */
	public float length2d(final int i) {
		return (float) Math.sqrt(c[0] * c[0] + c[i] * c[i]);
	}

	public float distance(final Vector3Df v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	public float distanceSquared(final Vector3Df v) {
		final float dx = c[0] - v.c[0], dy = c[1] - v.c[1], dz = c[2] - v.c[2];
		return dx * dx + dy * dy + dz * dz;
	}

	public float distance(final float x, final float y, final float z) {
		final float dx = c[0] - x, dy = c[1] - y, dz = c[2] - z;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Distance between the points a[0..2] and b[0..2].
	 */
	public static float distance(final float[] a, final float[] b) {
		final float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Scales this vector to unit length and returns it. The zero vector stays zero.
	 */
	public Vector3Df normalize() {
		return normalized(this);
	}

	/**
	 * A new vector of unit length in this direction (zero for the zero vector).
	 */
	public Vector3Df normalized() {
		return normalized(null);
	}

	public Vector3Df normalized(final Vector3Df out) {
		final float l = length();
		return mul(l > 0f ? 1f / l : 1f, out);
	}

	/**
	 * Scales this vector to the given length and returns it.
	 */
	public Vector3Df toLength(final float length) {
		return mulEq(length / length());
	}

	public Vector3Df toLengthCopy(final float length) {
		return vec().toLength(length);
	}

	/**
	 * A vector orthogonal to this one (not normalized): the cross product with the axis along
	 * which this vector has its smallest component.
	 */
	public Vector3Df getOrthogonal() {
		final float ax = Math.abs(c[0]), ay = Math.abs(c[1]), az = Math.abs(c[2]);
		return cross(ax <= ay && ax <= az ? X : ay <= az ? Y : Z);
	}

	/**
	 * Unsigned angle to v in radians, 0 to PI.
	 */
	public double angle(final Vector3Df v) {
		return Math.atan2(cross(v).length(), dot(v));
	}

	/**
	 * Angle in radians, 0 to 2 PI, by which this vector turns counter-clockwise about normal
	 * (right-hand rule) to reach the direction of v. Both should lie in the plane of normal.
	 */
	public float angleRefplane(final Vector3Df v, final Vector3Df normal) {
		final double a = Math.atan2(cross(v).dot(normal) / normal.length(), dot(v));
		return (float) (a < 0 ? a + 2 * Math.PI : a);
	}

	/**
	 * Signed length of this vector's projection onto the direction dir.
	 */
	public float directionalComponent(final Vector3Df dir) {
		return dot(dir) / dir.length();
	}

	public boolean isNaNorInf() {
		for (final float f : c)
			if (Float.isNaN(f) || Float.isInfinite(f))
				return true;
		return false;
	}

	/**
	 * Exact component comparison (by bits, as Arrays.equals does).
	 */
	@Override
	public boolean equals(final Object obj) {
		return obj instanceof Vector3Df && Arrays.equals(c, ((Vector3Df) obj).c);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(c);
	}

	@Override
	public String toString() {
		return Arrays.toString(c);
	}
}
