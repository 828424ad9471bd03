package org.welrano.math;

import java.util.Arrays;

import org.welrano.util.UnorderedPair;

/**
 * Static helpers for flat xyz vertex arrays.
 */
public class Utilities3D {

	/**
	 * Transforms every xyz triple of vertices by the column-first matrix (see
	 * {@link #applyMatrix(float[], float[], int, float[])}), one new float[3] per vertex. A null
	 * array gives null.
	 */
	public static float[][] applyMatrix(final float[] matrix, final float[] vertices) {
		if (vertices == null)
			return null;
		final float[][] result = new float[vertices.length / 3][3];
		for (int i = 0; i < result.length; i++)
			applyMatrix(matrix, vertices, 3 * i, result[i]);
		return result;
	}

	/**
	 * Transforms the point at src[offset..offset+2] by the column-first 4x4 matrix, divides by the
	 * resulting w and writes x, y, z to dst. dst may be src when offset is 0.
	 */
	public static void applyMatrix(final float[] m, final float[] src, final int offset, final float[] dst) {
		final float x = src[offset], y = src[offset + 1], z = src[offset + 2];
		final float w = m[3] * x + m[7] * y + m[11] * z + m[15];
		dst[0] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
		dst[1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
		dst[2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
	}

	/**
	 * A copy of the vertex array with NaN and infinite coordinates set to 0.
	 */
	public static float[] cleanup(final float[] vertices) {
		final float[] result = new float[vertices.length];
		for (int i = 0; i < vertices.length; i++)
			result[i] = Float.isFinite(vertices[i]) ? vertices[i] : 0f;
		return result;
	}

	/**
	 * Drops the xyz triples no index refers to and renumbers indices in place to the compacted
	 * array, which is returned cleaned as by {@link #cleanup(float[])}. Kept vertices keep their
	 * order.
	 */
	public static float[] cleanup(final float[] vertices, final int[] indices) {
		final int[] newIndex = new int[vertices.length / 3];
		for (final int index : indices)
			newIndex[index] = 1;
		int count = 0;
		for (int i = 0; i < newIndex.length; i++)
			newIndex[i] = newIndex[i] == 0 ? -1 : count++;
		final float[] result = new float[3 * count];
		for (int i = 0; i < newIndex.length; i++)
			if (newIndex[i] >= 0)
				for (int k = 0; k < 3; k++) {
					final float v = vertices[3 * i + k];
					result[3 * newIndex[i] + k] = Float.isFinite(v) ? v : 0f;
				}
		for (int i = 0; i < indices.length; i++)
			indices[i] = newIndex[indices[i]];
		return result;
	}

	/**
	 * Indices and face counts for a vertex array read as a list of triangles: left holds the
	 * indices 0, 1, 2, ... (int[]), right the count 3 for each triangle (int[]).
	 */
	public static UnorderedPair createFaceIndicesAndCounts(final float[] vertices) {
		final int[] indices = new int[vertices.length / 9 * 3];
		for (int i = 0; i < indices.length; i++)
			indices[i] = i;
		final int[] counts = new int[indices.length / 3];
		Arrays.fill(counts, 3);
		return new UnorderedPair(indices, counts);
	}
}
