package org.welrano.math;

import java.awt.geom.NoninvertibleTransformException;

/**
 * 4x4 float matrix acting on column vectors, as OpenGL does. Field mRC is row R, column C, so the
 * translation is m03, m13, m23. Arrays handed to and from GL are column first: index k is row
 * k % 4, column k / 4. multiply, rotate, scale and translate multiply from the right (this = this *
 * M), like glMultMatrix, glRotate, glScale and glTranslate; the setX methods replace the matrix.
 */
public class Matrix4x4f {

	public float m00, m01, m02, m03;
	public float m10, m11, m12, m13;
	public float m20, m21, m22, m23;
	public float m30, m31, m32, m33;

	/**
	 * The identity.
	 */
	public Matrix4x4f() {
		setRowFirst(1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
	}

	/**
	 * The elements given row first: m00, m01, m02, m03, m10, ...
	 */
	public Matrix4x4f(final float m00, final float m01, final float m02, final float m03, final float m10,
			final float m11, final float m12, final float m13, final float m20, final float m21, final float m22,
			final float m23, final float m30, final float m31, final float m32, final float m33) {
		setRowFirst(m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33);
	}

	/**
	 * Reads a column-first (OpenGL) array.
	 */
	public Matrix4x4f(final float[] a) {
		setRowFirst(a[0], a[4], a[8], a[12], a[1], a[5], a[9], a[13], a[2], a[6], a[10], a[14], a[3], a[7], a[11],
				a[15]);
	}

	public Matrix4x4f(final Matrix4x4 m) {
		setRowFirst((float) m.m00, (float) m.m01, (float) m.m02, (float) m.m03, (float) m.m10, (float) m.m11,
				(float) m.m12, (float) m.m13, (float) m.m20, (float) m.m21, (float) m.m22, (float) m.m23,
				(float) m.m30, (float) m.m31, (float) m.m32, (float) m.m33);
	}

	public Matrix4x4f(final Matrix4x4f m) {
		set(m);
	}

	public static Matrix4x4f identity() {
		return new Matrix4x4f();
	}

	/**
	 * The matrix of glFrustum.
	 */
	public static Matrix4x4f frustum(final float left, final float right, final float bottom, final float top,
			final float near, final float far) {
		return new Matrix4x4f(2 * near / (right - left), 0, (right + left) / (right - left), 0, //
				0, 2 * near / (top - bottom), (top + bottom) / (top - bottom), 0, //
				0, 0, -(far + near) / (far - near), -2 * far * near / (far - near), //
				0, 0, -1, 0);
	}

	/**
	 * The matrix of glOrtho.
	 */
	public static Matrix4x4f ortho(final float left, final float right, final float bottom, final float top,
			final float near, final float far) {
		return new Matrix4x4f(2 / (right - left), 0, 0, -(right + left) / (right - left), //
				0, 2 / (top - bottom), 0, -(top + bottom) / (top - bottom), //
				0, 0, -2 / (far - near), -(far + near) / (far - near), //
				0, 0, 0, 1);
	}

	public Matrix4x4f copy() {
		return new Matrix4x4f(this);
	}

	public void set(final Matrix4x4f m) {
		setRowFirst(m.m00, m.m01, m.m02, m.m03, m.m10, m.m11, m.m12, m.m13, m.m20, m.m21, m.m22, m.m23, m.m30, m.m31,
				m.m32, m.m33);
	}

	public void setTranslate(final float x, final float y, final float z) {
		setRowFirst(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1);
	}

	public void setScale(final float x, final float y, final float z) {
		setRowFirst(x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1);
	}

	/**
	 * Sets the rotation of angle radians about the axis (x, y, z), counter-clockwise seen from the
	 * axis tip, like glRotate. The axis need not be of unit length.
	 */
	public void setRotate(final double angle, final float x, final float y, final float z) {
		final double l = Math.sqrt(x * x + y * y + z * z), ux = x / l, uy = y / l, uz = z / l;
		final double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
		setRowFirst((float) (t * ux * ux + c), (float) (t * ux * uy - s * uz), (float) (t * ux * uz + s * uy), 0,
				(float) (t * ux * uy + s * uz), (float) (t * uy * uy + c), (float) (t * uy * uz - s * ux), 0,
				(float) (t * ux * uz - s * uy), (float) (t * uy * uz + s * ux), (float) (t * uz * uz + c), 0, //
				0, 0, 0, 1);
	}

	/**
	 * this = this * m; returns this. m may be this.
	 */
	public Matrix4x4f multiply(final Matrix4x4f m) {
		setRowFirst(m00 * m.m00 + m01 * m.m10 + m02 * m.m20 + m03 * m.m30,
				m00 * m.m01 + m01 * m.m11 + m02 * m.m21 + m03 * m.m31,
				m00 * m.m02 + m01 * m.m12 + m02 * m.m22 + m03 * m.m32,
				m00 * m.m03 + m01 * m.m13 + m02 * m.m23 + m03 * m.m33,
				m10 * m.m00 + m11 * m.m10 + m12 * m.m20 + m13 * m.m30,
				m10 * m.m01 + m11 * m.m11 + m12 * m.m21 + m13 * m.m31,
				m10 * m.m02 + m11 * m.m12 + m12 * m.m22 + m13 * m.m32,
				m10 * m.m03 + m11 * m.m13 + m12 * m.m23 + m13 * m.m33,
				m20 * m.m00 + m21 * m.m10 + m22 * m.m20 + m23 * m.m30,
				m20 * m.m01 + m21 * m.m11 + m22 * m.m21 + m23 * m.m31,
				m20 * m.m02 + m21 * m.m12 + m22 * m.m22 + m23 * m.m32,
				m20 * m.m03 + m21 * m.m13 + m22 * m.m23 + m23 * m.m33,
				m30 * m.m00 + m31 * m.m10 + m32 * m.m20 + m33 * m.m30,
				m30 * m.m01 + m31 * m.m11 + m32 * m.m21 + m33 * m.m31,
				m30 * m.m02 + m31 * m.m12 + m32 * m.m22 + m33 * m.m32,
				m30 * m.m03 + m31 * m.m13 + m32 * m.m23 + m33 * m.m33);
		return this;
	}

	/**
	 * Multiplies by the rotation of {@link #setRotate(double, float, float, float)}; tmp is
	 * scratch.
	 */
	public void rotate(final double angle, final double x, final double y, final double z, final Matrix4x4f tmp) {
		tmp.setRotate(angle, (float) x, (float) y, (float) z);
		multiply(tmp);
	}

	/**
	 * Multiplies by a scale; tmp is scratch.
	 */
	public void scale(final float x, final float y, final float z, final Matrix4x4f tmp) {
		tmp.setScale(x, y, z);
		multiply(tmp);
	}

	/**
	 * Multiplies by a translation; tmp is scratch.
	 */
	public void translate(final float x, final float y, final float z, final Matrix4x4f tmp) {
		tmp.setTranslate(x, y, z);
		multiply(tmp);
	}

	/**
	 * Transposes this matrix in place and returns it.
	 */
	public Matrix4x4f transpose() {
		setRowFirst(m00, m10, m20, m30, m01, m11, m21, m31, m02, m12, m22, m32, m03, m13, m23, m33);
		return this;
	}

	/**
	 * Writes the inverse to dst (a new matrix if null; dst may be this) and returns it. It is
	 * computed in double precision.
	 *
	 * @throws NoninvertibleTransformException
	 *           if the determinant is 0; dst is then unchanged
	 */
	public Matrix4x4f createInverse(final Matrix4x4f dst) throws NoninvertibleTransformException {
		final Matrix4x4f inv = new Matrix4x4f(new Matrix4x4(this).createInverse(null));
		if (dst == null)
			return inv;
		dst.set(inv);
		return dst;
	}

	/**
	 * The transposed inverse (the matrix for normals) in dst, or a new matrix if dst is null.
	 *
	 * @throws IllegalStateException
	 *           if this matrix is not invertible
	 */
	public Matrix4x4f getInverseTranspose(final Matrix4x4f dst) {
		try {
			return createInverse(dst).transpose();
		} catch (final NoninvertibleTransformException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Writes the matrix column first (OpenGL order) to out, or to a new array if out is null.
	 */
	public float[] toArrayColumnFirst(float[] out) {
		if (out == null)
			out = new float[16];
		out[0] = m00; out[1] = m10; out[2] = m20; out[3] = m30;
		out[4] = m01; out[5] = m11; out[6] = m21; out[7] = m31;
		out[8] = m02; out[9] = m12; out[10] = m22; out[11] = m32;
		out[12] = m03; out[13] = m13; out[14] = m23; out[15] = m33;
		return out;
	}

	/**
	 * Row i of the column-first array: the upper three entries of column i (m0i, m1i, m2i). For a
	 * basis this is the image of axis i; row 3 is the translation.
	 */
	public Vector3Df getRowVec(final int i) {
		switch (i) {
		case 0:
			return new Vector3Df(m00, m10, m20);
		case 1:
			return new Vector3Df(m01, m11, m21);
		case 2:
			return new Vector3Df(m02, m12, m22);
		default:
			return new Vector3Df(m03, m13, m23);
		}
	}

	/**
	 * Column i of the column-first array: the first three entries of row i (mi0, mi1, mi2), so that
	 * getColumnVec(i).dot(v) is component i of the direction v transformed.
	 */
	public Vector3Df getColumnVec(final int i) {
		switch (i) {
		case 0:
			return new Vector3Df(m00, m01, m02);
		case 1:
			return new Vector3Df(m10, m11, m12);
		case 2:
			return new Vector3Df(m20, m21, m22);
		default:
			return new Vector3Df(m30, m31, m32);
		}
	}

	/**
	 * Transforms the point (x, y, z, 1) and writes its x, y, z to out[0..2]. The w row is not used.
	 */
	public void multiply3(final float x, final float y, final float z, final float[] out) {
		out[0] = m00 * x + m01 * y + m02 * z + m03;
		out[1] = m10 * x + m11 * y + m12 * z + m13;
		out[2] = m20 * x + m21 * y + m22 * z + m23;
	}

	/**
	 * Transforms the point in[0..2] into out[0..2] as {@link #multiply3(float, float, float, float[])};
	 * out may be in.
	 */
	public void multiply3(final float[] in, final float[] out) {
		multiply3(in[0], in[1], in[2], out);
	}

	/**
	 * Transforms the direction in by the upper 3x3 (no translation) into out (a new vector if
	 * null; out may be in) and returns out.
	 */
	public Vector3Df multiply3v(final Vector3Df in, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		final float x = in.c[0], y = in.c[1], z = in.c[2];
		return out.set(m00 * x + m01 * y + m02 * z, m10 * x + m11 * y + m12 * z, m20 * x + m21 * y + m22 * z);
	}

	/**
	 * Transforms the point in (w = 1) into out (a new vector if null; out may be in) and returns
	 * out. The w row is not used, so this is meant for affine matrices.
	 */
	public Vector3Df multiply4v(final Vector3Df in, Vector3Df out) {
		if (out == null)
			out = new Vector3Df();
		multiply3(in.c[0], in.c[1], in.c[2], out.c);
		return out;
	}

	private void setRowFirst(final float a00, final float a01, final float a02, final float a03, final float a10,
			final float a11, final float a12, final float a13, final float a20, final float a21, final float a22,
			final float a23, final float a30, final float a31, final float a32, final float a33) {
		m00 = a00; m01 = a01; m02 = a02; m03 = a03;
		m10 = a10; m11 = a11; m12 = a12; m13 = a13;
		m20 = a20; m21 = a21; m22 = a22; m23 = a23;
		m30 = a30; m31 = a31; m32 = a32; m33 = a33;
	}
}
