package org.welrano.math;

/**
 * 3x3 double matrix, set column by column.
 */
public class Matrix3x3 {

	/**
	 * Column first: index k is row k % 3, column k / 3.
	 */
	private final double[] m = new double[9];

	/**
	 * Sets the columns (a0, a1, a2), (b0, b1, b2) and (c0, c1, c2).
	 */
	public void setColumnFirst(final double a0, final double a1, final double a2, final double b0, final double b1,
			final double b2, final double c0, final double c1, final double c2) {
		m[0] = a0; m[1] = a1; m[2] = a2;
		m[3] = b0; m[4] = b1; m[5] = b2;
		m[6] = c0; m[7] = c1; m[8] = c2;
	}

	/**
	 * The determinant, a · (b x c) for the columns a, b, c.
	 */
	public double determinant() {
		return m[0] * (m[4] * m[8] - m[5] * m[7]) - m[3] * (m[1] * m[8] - m[2] * m[7])
				+ m[6] * (m[1] * m[5] - m[2] * m[4]);
	}
}
