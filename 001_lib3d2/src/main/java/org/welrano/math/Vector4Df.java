package org.welrano.math;

/**
 * 4D float vector, e.g. a plane (nx, ny, nz, d).
 */
public class Vector4Df {

	public final float[] c = new float[4];
}
