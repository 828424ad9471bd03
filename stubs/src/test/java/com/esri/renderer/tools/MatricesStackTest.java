package com.esri.renderer.tools;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class MatricesStackTest {

	private static final double EPS = 1e-12;

	@Test
	public void translateThenRotateAppliesRotationFirstAndPopRestores() {
		MatricesStack ms = new MatricesStack();
		ms.getMv().translate(1, 0, 0);
		ms.getMv().pushMatrix();
		ms.getMv().rotate(90, 0, 0, 1);
		// column-first: the x axis maps to y, the translation sits in elements 12..14
		assertArrayEquals(new double[] { 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1 }, ms.getMvCurrent(null), EPS);
		float[] p = { 1, 0, 0, 1 };
		ms.getMv().getCurrentMatrix().multiply(p, p);
		assertArrayEquals(new float[] { 1, 1, 0, 1 }, p, 1e-6f);
		ms.getMv().popMatrix();
		assertArrayEquals(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1 }, ms.getMvCurrent(null), EPS);
		// the projection stack is separate
		assertArrayEquals(new double[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, ms.getProjCurrent(null), EPS);
	}

	@Test
	public void orthoMapsTheBoxToClipSpace() {
		MatricesStack ms = new MatricesStack();
		// viewport-style: y runs down, so (0, 0) is the top left corner
		ms.getProj().ortho(0, 200, 100, 0, -100, 100);
		double[] m = new double[16];
		ms.getProj().getMatrixColumnFirst(m);
		assertArrayEquals(new double[] { 0.01, 0, 0, 0, 0, -0.02, 0, 0, 0, 0, -0.01, 0, -1, 1, 0, 1 }, m, EPS);
		float[] corner = { 200, 100, 100, 1 };
		ms.getProj().getCurrentMatrix().multiply(corner, corner);
		assertArrayEquals(new float[] { 1, -1, -1, 1 }, corner, 1e-6f);
	}
}
