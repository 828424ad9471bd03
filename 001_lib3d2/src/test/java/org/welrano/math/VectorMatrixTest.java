package org.welrano.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.geom.NoninvertibleTransformException;

import org.junit.Test;

public class VectorMatrixTest {

	private static final float EPS = 1e-5f;

	private static void assertVec(final float x, final float y, final float z, final Vector3Df v) {
		assertArrayEquals(new float[] { x, y, z }, v.c, EPS);
	}

	@Test
	public void matrixOrderAndTransform() {
		// T(1,2,3) * Rz(90): points are rotated first, then translated.
		final Matrix4x4f m = new Matrix4x4f();
		m.setTranslate(1, 2, 3);
		m.rotate(Math.PI / 2, 0, 0, 1, new Matrix4x4f());
		assertVec(1, 3, 3, m.multiply4v(new Vector3Df(1, 0, 0), null));
		assertVec(0, 1, 0, m.multiply3v(new Vector3Df(1, 0, 0), null));
		final float[] p = { 1, 0, 0 };
		m.multiply3(p, p);
		assertArrayEquals(new float[] { 1, 3, 3 }, p, EPS);
		// mRC is row R, column C; GL arrays are column first with the translation at 12..14
		assertEquals(1f, m.m03, EPS);
		assertEquals(-1f, m.m01, EPS);
		final float[] a = m.toArrayColumnFirst(null);
		assertArrayEquals(new float[] { 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 1, 2, 3, 1 }, a, EPS);
		assertArrayEquals(a, new Matrix4x4f(a).toArrayColumnFirst(null), 0f);
		assertArrayEquals(a, new Matrix4x4f(0, -1, 0, 1, 1, 0, 0, 2, 0, 0, 1, 3, 0, 0, 0, 1).toArrayColumnFirst(null), EPS);
		// getRowVec(3) is the origin, getColumnVec(i) the rows that map a direction
		assertVec(1, 2, 3, m.getRowVec(3));
		assertVec(0, 1, 0, m.getRowVec(0));
		assertEquals(-1f, m.getColumnVec(0).dot(new Vector3Df(0, 1, 0)), EPS);

		// multiply is this = this * arg, also for the double matrix
		final Matrix4x4 d = new Matrix4x4();
		d.translate(1, 2, 3);
		d.multiply(new Matrix4x4(new Matrix4x4f(2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 0, 0, 1)));
		final Vector3D v = new Vector3D(1, 1, 1);
		d.multiply4v(v, v);
		assertArrayEquals(new double[] { 3, 4, 5 }, v.c, 1e-12);
		final float[] w = { 1, 1, 1, 0 };
		d.multiply(w, w);
		assertArrayEquals(new float[] { 2, 2, 2, 0 }, w, EPS);
	}

	@Test
	public void inverse() throws NoninvertibleTransformException {
		// (T(1,2,3) * S(2,4,8))^-1 = S(1/2,1/4,1/8) * T(-1,-2,-3)
		final Matrix4x4f m = new Matrix4x4f();
		m.setTranslate(1, 2, 3);
		m.scale(2, 4, 8, new Matrix4x4f());
		assertArrayEquals(new float[] { 0.5f, 0, 0, 0, 0, 0.25f, 0, 0, 0, 0, 0.125f, 0, -0.5f, -0.5f, -0.375f, 1 },
				m.createInverse(null).toArrayColumnFirst(null), EPS);
		assertArrayEquals(new float[] { 0.5f, 0, 0, -0.5f, 0, 0.25f, 0, -0.5f, 0, 0, 0.125f, -0.375f, 0, 0, 0, 1 },
				m.getInverseTranspose(null).toArrayColumnFirst(null), EPS);

		// a full projective matrix, inverted in place: M * M^-1 = I
		final double[] full = { 2, 1, 3, 3, -1, 3, 1, 2, 1, 2, 4, 1, 1, -1, -2, 5 };
		final Matrix4x4 a = new Matrix4x4();
		a.setColumnFirst(full);
		final Matrix4x4 inv = new Matrix4x4();
		inv.set(a);
		inv.createInverse(inv);
		assertArrayEquals(Matrix4x4.identity, a.multiply(inv).toArrayColumnFirst(null), 1e-12);

		assertEquals(6, det3(1, 0, 0, 0, 2, 0, 1, 1, 3), 1e-12);
	}

	private static double det3(final double... m) {
		final Matrix3x3 mat = new Matrix3x3();
		mat.setColumnFirst(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8]);
		return mat.determinant();
	}

	@Test
	public void singularInverseThrowsAndKeepsTarget() {
		final Matrix4x4f m = new Matrix4x4f();
		m.setScale(1, 0, 1);
		final Matrix4x4f dst = new Matrix4x4f();
		dst.setTranslate(5, 6, 7);
		try {
			m.createInverse(dst);
			fail("singular matrix inverted");
		} catch (final NoninvertibleTransformException e) {
			assertVec(5, 6, 7, dst.getRowVec(3));
		}
		final Matrix4x4 d = new Matrix4x4();
		d.setColumnFirst(new double[] { 1, 2, 3, 4, 2, 4, 6, 8, 0, 1, 0, 0, 0, 0, 1, 0 });
		try {
			d.createInverse(null);
			fail("singular matrix inverted");
		} catch (final NoninvertibleTransformException e) {
			// expected
		}
	}

	@Test
	public void projectionsMapNearAndFarToClipRange() {
		// perspective and frustum agree; the near plane maps to depth -1, the far plane to +1
		final Matrix4x4 p = Matrix4x4.perspective(90, 2, 1, 100);
		final float[] f = Matrix4x4f.frustum(-2, 2, -1, 1, 1, 100).toArrayColumnFirst(null);
		final double[] pa = p.toArrayColumnFirst(null);
		for (int i = 0; i < 16; i++)
			assertEquals(pa[i], f[i], 1e-5);
		final Vector4D v = new Vector4D(2, 1, -1, 1);
		p.multiply4v(v, v);
		assertArrayEquals(new double[] { 1, 1, -1 }, new double[] { v.c[0] / v.c[3], v.c[1] / v.c[3], v.c[2] / v.c[3] }, 1e-12);
		final Vector3Df far = Matrix4x4f.ortho(-1, 1, -1, 1, 1, 100).multiply4v(new Vector3Df(0, 0, -100), null);
		assertVec(0, 0, 1, far);

		// lookAt: eye at the origin looking along +x with y up; +z is to the right
		final Matrix4x4 view = new Matrix4x4();
		Matrix4x4.lookAt(new Vector3D(1, 0, 0), new Vector3D(2, 0, 0), new Vector3D(0, 1, 0), view);
		final Vector3D q = new Vector3D(6, 0, 1);
		view.multiply4v(q, q);
		assertArrayEquals(new double[] { 1, 0, -5 }, q.c, 1e-12);
	}

	@Test
	public void quaternionAlignsVectorsAsXYZRotations() {
		assertVec(0, 0, 90, Quaternion.alignTwoVectors(Vector3Df.X, new Vector3Df(0, 2, 0)).toXYZRotations());
		assertNull(Quaternion.alignTwoVectors(Vector3Df.Y, Vector3Df._Y));
		assertNull(Quaternion.alignTwoVectors(Vector3Df.ZERO, Vector3Df.Y));

		// the angles applied as the transforms do (x, then y, then z) turn from into to
		final Vector3Df from = new Vector3Df(0.3f, -0.5f, 0.8f).normalize();
		final Vector3Df to = new Vector3Df(-0.6f, 0.2f, 0.4f).normalize();
		final Vector3Df r = Quaternion.alignTwoVectors(from, to).toXYZRotations();
		final Matrix4x4f m = Matrix4x4f.identity(), tmp = new Matrix4x4f();
		m.rotate(Math.toRadians(r.c[0]), 1, 0, 0, tmp);
		m.rotate(Math.toRadians(r.c[1]), 0, 1, 0, tmp);
		m.rotate(Math.toRadians(r.c[2]), 0, 0, 1, tmp);
		assertArrayEquals(to.c, m.multiply3v(from, null).c, EPS);
	}

	@Test
	public void vectorOutputsMayAliasInputs() {
		final Vector3Df a = new Vector3Df(1, 2, 3), b = new Vector3Df(4, 5, 6);
		assertVec(-3, 6, -3, a.cross(b, a));
		assertVec(-3, 6, -3, new Vector3Df(1, 2, 3).cross(b, b));
		final Vector3D d = new Vector3D(1, 0, 0);
		d.cross(new Vector3D(0, 1, 0), d);
		assertArrayEquals(new double[] { 0, 0, 1 }, d.c, 0);
		// add/sub/mul without out leave the receiver alone; the Eq forms change it
		final Vector3Df c = new Vector3Df(1, 1, 1);
		assertVec(2, 2, 2, c.add(c));
		assertVec(1, 1, 1, c);
		assertVec(3, 3, 3, c.mulEq(2).addEq(Vector3Df.ONE));
		// the zero vector stays zero when normalized
		assertVec(0, 0, 0, new Vector3Df().normalize());
		// angleRefplane turns counter-clockwise about the normal, 0 to 2 PI
		assertEquals(Math.PI / 2, Vector3Df.X.angleRefplane(Vector3Df.Y, Vector3Df.Z), EPS);
		assertEquals(3 * Math.PI / 2, Vector3Df.Y.angleRefplane(Vector3Df.X, Vector3Df.Z), EPS);
	}

	@Test
	public void scalarRules() {
		// bounds first, value last
		assertEquals(1f, MathUtilities.clamp(0f, 1f, 5f), 0f);
		assertEquals(370f, MathUtilities.minRot(350f, 10f), EPS);
		assertEquals(-20f, MathUtilities.minRot(10f, 340f), EPS);
		assertEquals(3, MathUtilities.moduloSymmetric(-1, 4));
		assertEquals(1f, MathUtilities.angleWrap(90f), EPS);
		assertEquals(60f, MathUtilities.angleUnwrap(MathUtilities.angleWrap(60f)), 1e-4f);
		assertEquals(-2, MathUtilities.orderOfMagnitude(0.05));
	}
}
