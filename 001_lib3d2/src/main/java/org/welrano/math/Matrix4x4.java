package org.welrano.math;

import java.awt.geom.NoninvertibleTransformException;

/**
 * 4x4 double matrix acting on column vectors, as OpenGL does. Field mRC is row R, column C, so the
 * translation is m03, m13, m23. Arrays handed to and from GL are column first: index k is row
 * k % 4, column k / 4. multiply, rotate, scale and translate multiply from the right (this = this *
 * M), like glMultMatrix, glRotate, glScale and glTranslate.
 */
public class Matrix4x4 {

	/**
	 * The identity, column first. Shared: do not write into it.
	 */
	public static final double[] identity = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };

	/**
	 * All zero, column first. Shared: do not write into it.
	 */
	public static final double[] zero = new double[16];

	public double m00, m01, m02, m03;
	public double m10, m11, m12, m13;
	public double m20, m21, m22, m23;
	public double m30, m31, m32, m33;

	/**
	 * The identity.
	 */
	public Matrix4x4() {
		setIdentity();
	}

	public Matrix4x4(final Matrix4x4f m) {
		setRowFirst(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31,
				m.m32, m.m33);
	}

	public static Matrix4x4 identity() {
		return new Matrix4x4();
	}

	/**
	 * The matrix of glOrtho.
	 */
	public static Matrix4x4 ortho(final double left, final double right, final double bottom, final double top,
			final double near, final double far) {
		final Matrix4x4 m = new Matrix4x4();
		m.setRowFirst(2 / (right - left), 0, 0, -(right + left) / (right - left), //
				0, 2 / (top - bottom), 0, -(top + bottom) / (top - bottom), //
				0, 0, -2 / (far - near), -(far + near) / (far - near), //
				0, 0, 0, 1);
		return m;
	}

	/**
	 * The matrix of gluPerspective: vertical field of view in degrees, aspect width / height.
	 */
	public static Matrix4x4 perspective(final double fovY, final double aspect, final double near, final double far) {
		final double f = 1 / Math.tan(Math.toRadians(fovY) / 2);
		final Matrix4x4 m = new Matrix4x4();
		m.setRowFirst(f / aspect, 0, 0, 0, //
				0, f, 0, 0, //
				0, 0, (far + near) / (near - far), 2 * far * near / (near - far), //
				0, 0, -1, 0);
		return m;
	}

	/**
	 * Writes the view matrix of gluLookAt to out: the eye moves to the origin, looking down -z at
	 * center, with up in the y-z plane.
	 */
	public static void lookAt(final Vector3D eye, final Vector3D center, final Vector3D up, final Matrix4x4 out) {
		final Vector3D f = center.sub(eye);
		f.normalize();
		final Vector3D s = new Vector3D();
		f.cross(up, s);
		s.normalize();
		final Vector3D u = new Vector3D();
		s.cross(f, u);
		out.setRowFirst(s.c[0], s.c[1], s.c[2], -s.dot(eye), //
				u.c[0], u.c[1], u.c[2], -u.dot(eye), //
				-f.c[0], -f.c[1], -f.c[2], f.dot(eye), //
				0, 0, 0, 1);
	}

	public void setIdentity() {
		setRowFirst(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	public void set(final Matrix4x4 m) {
		setRowFirst(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31,
				m.m32, m.m33);
	}

	/**
	 * Reads a column-first (OpenGL) array.
	 */
	public void setColumnFirst(final double[] a) {
		setRowFirst(a[0], a[4], a[8], a[12], a[1], a[5], a[9], a[13], a[2], a[6], a[10], a[14], a[3], a[7], a[11],
				a[15]);
	}

	/**
	 * Writes the matrix column first (OpenGL order) to out, or to a new array if out is null.
	 */
	public double[] toArrayColumnFirst(double[] out) {
		if (out == null)
			out = new double[16];
		out[0] = m00; out[1] = m10; out[2] = m20; out[3] = m30;
		out[4] = m01; out[5] = m11; out[6] = m21; out[7] = m31;
		out[8] = m02; out[9] = m12; out[10] = m22; out[11] = m32;
		out[12] = m03; out[13] = m13; out[14] = m23; out[15] = m33;
		return out;
	}

	/**
	 * this = this * m; returns this.
	 */
	public Matrix4x4 multiply(final Matrix4x4 m) {
		postMultiply(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30,
				m.m31, m.m32, m.m33);
		return this;
	}

	/**
	 * Multiplies by the rotation of angle radians about the axis (x, y, z), counter-clockwise seen
	 * from the axis tip, like glRotate.
	 */
	public void rotate(final double angle, final double x, final double y, final double z) {
		final double l = Math.sqrt(x * x + y * y + z * z), ux = x / l, uy = y / l, uz = z / l;
		final double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		postMultiply(t * ux * ux + c, t * ux * uy - s * uz, t * ux * uz + s * uy, 0, //
				t * ux * uy + s * uz, t * uy * uy + c, t * uy * uz - s * ux, 0, //
				t * ux * uz - s * uy, t * uy * uz + s * ux, t * uz * uz + c, 0, //
				0, 0, 0, 1);
	}

	public void scale(final float x, final float y, final float z) {
		postMultiply(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
	}

	public void translate(final double x, final double y, final double z) {
		postMultiply(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
	}

	/**
	 * Writes the inverse to dst (a new matrix if null; dst may be this) and returns it.
	 *
	 * @throws NoninvertibleTransformException
	 *           if the determinant is 0; dst is then unchanged
	 */
	public Matrix4x4 createInverse(Matrix4x4 dst) throws NoninvertibleTransformException {
		// Laplace expansion by 2x2 minors of the upper two and lower two rows.
		final double s0 = m00 * m11 - m10 * m01, s1 = m00 * m12 - m10 * m02, s2 = m00 * m13 - m10 * m03;
		final double s3 = m01 * m12 - m11 * m02, s4 = m01 * m13 - m11 * m03, s5 = m02 * m13 - m12 * m03;
		final double c5 = m22 * m33 - m32 * m23, c4 = m21 * m33 - m31 * m23, c3 = m21 * m32 - m31 * m22;
		final double c2 = m20 * m33 - m30 * m23, c1 = m20 * m32 - m30 * m22, c0 = m20 * m31 - m30 * m21;
		final double det = s0 * c5 - s1 * c4 + s2 * c3 + s3 * c2 - s4 * c1 + s5 * c0;
		if (det == 0)
			throw new NoninvertibleTransformException("Determinant is " + det);
		final double d = 1 / det;
		if (dst == null)
			dst = new Matrix4x4();
		dst.setRowFirst((m11 * c5 - m12 * c4 + m13 * c3) * d, (-m01 * c5 + m02 * c4 - m03 * c3) * d,
				(m31 * s5 - m32 * s4 + m33 * s3) * d, (-m21 * s5 + m22 * s4 - m23 * s3) * d,
				(-m10 * c5 + m12 * c2 - m13 * c1) * d, (m00 * c5 - m02 * c2 + m03 * c1) * d,
				(-m30 * s5 + m32 * s2 - m33 * s1) * d, (m20 * s5 - m22 * s2 + m23 * s1) * d,
				(m10 * c4 - m11 * c2 + m13 * c0) * d, (-m00 * c4 + m01 * c2 - m03 * c0) * d,
				(m30 * s4 - m31 * s2 + m33 * s0) * d, (-m20 * s4 + m21 * s2 - m23 * s0) * d,
				(-m10 * c3 + m11 * c1 - m12 * c0) * d, (m00 * c3 - m01 * c1 + m02 * c0) * d,
				(-m30 * s3 + m31 * s1 - m32 * s0) * d, (m20 * s3 - m21 * s1 + m22 * s0) * d);
		return dst;
	}

	/**
	 * out = this * in for the 4-component vector in; out may be in.
	 */
	public void multiply(final float[] in, final float[] out) {
		final double x = in[0], y = in[1], z = in[2], w = in[3];
		out[0] = (float) (m00 * x + m01 * y + m02 * z + m03 * w);
		out[1] = (float) (m10 * x + m11 * y + m12 * z + m13 * w);
		out[2] = (float) (m20 * x + m21 * y + m22 * z + m23 * w);
		out[3] = (float) (m30 * x + m31 * y + m32 * z + m33 * w);
	}

	/**
	 * Transforms the direction in by the upper 3x3 (no translation) into out (a new vector if
	 * null; out may be in) and returns out.
	 */
	public Vector3D multiply3v(final Vector3D in, Vector3D out) {
		if (out == null)
			out = new Vector3D();
		final double x = in.c[0], y = in.c[1], z = in.c[2];
		out.set(m00 * x + m01 * y + m02 * z, m10 * x + m11 * y + m12 * z, m20 * x + m21 * y + m22 * z);
		return out;
	}

	/**
	 * Transforms the point in (w = 1) into out; out may be in. The w row is not used, so this is
	 * meant for affine matrices.
	 */
	public void multiply4v(final Vector3D in, final Vector3D out) {
		final double x = in.c[0], y = in.c[1], z = in.c[2];
		out.set(m00 * x + m01 * y + m02 * z + m03, m10 * x + m11 * y + m12 * z + m13,
				m20 * x + m21 * y + m22 * z + m23);
	}

	/**
	 * As {@link #multiply4v(Vector3D, Vector3D)}, in double precision.
	 */
	public void multiply4v(final Vector3Df in, final Vector3Df out) {
		final double x = in.c[0], y = in.c[1], z = in.c[2];
		out.set((float) (m00 * x + m01 * y + m02 * z + m03), (float) (m10 * x + m11 * y + m12 * z + m13),
				(float) (m20 * x + m21 * y + m22 * z + m23));
	}

	/**
	 * out = this * in with all four components (no division by w); out may be in.
	 */
	public void multiply4v(final Vector4D in, final Vector4D out) {
		final double x = in.c[0], y = in.c[1], z = in.c[2], w = in.c[3];
		out.set(m00 * x + m01 * y + m02 * z + m03 * w, m10 * x + m11 * y + m12 * z + m13 * w,
				m20 * x + m21 * y + m22 * z + m23 * w, m30 * x + m31 * y + m32 * z + m33 * w);
	}

	private void setRowFirst(final double a00, final double a01, final double a02, final double a03,
			final double a10, final double a11, final double a12, final double a13, final double a20,
			final double a21, final double a22, final double a23, final double a30, final double a31,
			final double a32, final double a33) {
		m00 = a00; m01 = a01; m02 = a02; m03 = a03;
		m10 = a10; m11 = a11; m12 = a12; m13 = a13;
		m20 = a20; m21 = a21; m22 = a22; m23 = a23;
		m30 = a30; m31 = a31; m32 = a32; m33 = a33;
	}

	/**
	 * this = this * B for the matrix B given row first. The arguments are read before any field
	 * changes, so B may be built from this matrix's own fields.
	 */
	private void postMultiply(final double b00, final double b01, final double b02, final double b03,
			final double b10, final double b11, final double b12, final double b13, final double b20,
			final double b21, final double b22, final double b23, final double b30, final double b31,
			final double b32, final double b33) {
		setRowFirst(m00 * b00 + m01 * b10 + m02 * b20 + m03 * b30, m00 * b01 + m01 * b11 + m02 * b21 + m03 * b31,
				m00 * b02 + m01 * b12 + m02 * b22 + m03 * b32, m00 * b03 + m01 * b13 + m02 * b23 + m03 * b33,
				m10 * b00 + m11 * b10 + m12 * b20 + m13 * b30, m10 * b01 + m11 * b11 + m12 * b21 + m13 * b31,
				m10 * b02 + m11 * b12 + m12 * b22 + m13 * b32, m10 * b03 + m11 * b13 + m12 * b23 + m13 * b33,
				m20 * b00 + m21 * b10 + m22 * b20 + m23 * b30, m20 * b01 + m21 * b11 + m22 * b21 + m23 * b31,
				m20 * b02 + m21 * b12 + m22 * b22 + m23 * b32, m20 * b03 + m21 * b13 + m22 * b23 + m23 * b33,
				m30 * b00 + m31 * b10 + m32 * b20 + m33 * b30, m30 * b01 + m31 * b11 + m32 * b21 + m33 * b31,
				m30 * b02 + m31 * b12 + m32 * b22 + m33 * b32, m30 * b03 + m31 * b13 + m32 * b23 + m33 * b33);
	}
}
