/*
 * Stand-in for the renderer library com.esri.renderer, which is not available here. The matrix
 * stacks are real, since the project reads the matrices back for picking and projection.
 */
package com.esri.renderer.tools;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * The model-view and projection matrix stacks, in double precision. Matrices are 4x4, stored and
 * read back column-first, and every operation multiplies onto the current matrix from the right,
 * as in OpenGL.
 */
public class MatricesStack {

	private final MatrixStack mv = new MatrixStack();
	private final MatrixStack proj = new MatrixStack();

	public MatrixStack getMv() {
		return mv;
	}

	public MatrixStack getProj() {
		return proj;
	}

	/** Copies the current model-view matrix, column-first, into back (a new array if null) and returns it. */
	public double[] getMvCurrent(double[] back) {
		return mv.copy(back);
	}

	/** Copies the current projection matrix, column-first, into back (a new array if null) and returns it. */
	public double[] getProjCurrent(double[] back) {
		return proj.copy(back);
	}

	private static double[] identity() {
		return new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
	}

	/** One push/pop stack with its current matrix. */
	public static final class MatrixStack {
		private final Deque<double[]> saved = new ArrayDeque<>();
		private double[] current = identity();

		public void pushMatrix() {
			saved.push(current.clone());
		}

		public void popMatrix() {
			current = saved.pop();
		}

		public void loadIdentity() {
			current = identity();
		}

		public void loadMatrix(double[] m) {
			current = Arrays.copyOf(m, 16);
		}

		public void loadMatrix(float[] m) {
			current = toDouble(m);
		}

		public void multMatrix(float[] m) {
			mult(toDouble(m));
		}

		public void translate(float x, float y, float z) {
			mult(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, x, y, z, 1 });
		}

		public void scale(float x, float y, float z) {
			mult(new double[] { x, 0, 0, 0, 0, y, 0, 0, 0, 0, z, 0, 0, 0, 0, 1 });
		}

		/** Rotates by angle degrees about the axis (x, y, z); a zero axis leaves the matrix unchanged. */
		public void rotate(double angle, float x, float y, float z) {
			double len = Math.sqrt((double) x * x + (double) y * y + (double) z * z);
			if (len == 0)
				return;
			double ax = x / len, ay = y / len, az = z / len;
			double c = Math.cos(Math.toRadians(angle)), s = Math.sin(Math.toRadians(angle)), t = 1 - c;
			mult(new double[] {
					ax * ax * t + c, ay * ax * t + az * s, ax * az * t - ay * s, 0,
					ax * ay * t - az * s, ay * ay * t + c, ay * az * t + ax * s, 0,
					ax * az * t + ay * s, ay * az * t - ax * s, az * az * t + c, 0,
					0, 0, 0, 1 });
		}

		/** Multiplies by a parallel projection, as glOrtho. */
		public void ortho(float left, float right, float bottom, float top, float near, float far) {
			double w = right - left, h = top - bottom, d = far - near;
			mult(new double[] {
					2 / w, 0, 0, 0,
					0, 2 / h, 0, 0,
					0, 0, -2 / d, 0,
					-(right + left) / w, -(top + bottom) / h, -(far + near) / d, 1 });
		}

		/** Copies the current matrix, column-first, into back. */
		public void getMatrixColumnFirst(double[] back) {
			System.arraycopy(current, 0, back, 0, 16);
		}

		/** A copy of the current matrix. */
		public Matrix4x4 getCurrentMatrix() {
			return new Matrix4x4(current.clone());
		}

		double[] copy(double[] back) {
			if (back == null)
				back = new double[16];
			getMatrixColumnFirst(back);
			return back;
		}

		private void mult(double[] m) {
			double[] r = new double[16];
			for (int col = 0; col < 4; col++)
				for (int row = 0; row < 4; row++)
					for (int k = 0; k < 4; k++)
						r[col * 4 + row] += current[k * 4 + row] * m[col * 4 + k];
			current = r;
		}

		private static double[] toDouble(float[] m) {
			double[] d = new double[16];
			for (int i = 0; i < 16; i++)
				d[i] = m[i];
			return d;
		}
	}

	/** A 4x4 matrix, column-first. */
	public static final class Matrix4x4 {
		private final double[] m;

		private Matrix4x4(double[] m) {
			this.m = m;
		}

		/** Writes this matrix times the 4-vector v into back; back may be v. */
		public void multiply(float[] v, float[] back) {
			double x = v[0], y = v[1], z = v[2], w = v[3];
			for (int row = 0; row < 4; row++)
				back[row] = (float) (m[row] * x + m[4 + row] * y + m[8 + row] * z + m[12 + row] * w);
		}
	}
}
