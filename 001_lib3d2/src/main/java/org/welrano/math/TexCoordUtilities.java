package org.welrano.math;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.welrano.collections.IntList;

/**
 * Texture coordinate helpers.
 */
public class TexCoordUtilities {

	/**
	 * Texture coordinates (u, v pairs) and one coordinate index per face corner.
	 */
	public static class TextureCoordinates {
		public float[] coords;
		public IntList indices;
	}

	/**
	 * Texture coordinates in world units for indexed polygon faces. Each face is projected along
	 * the world axis nearest its normal, seen from outside (u to the right, v up; on top and bottom
	 * faces v runs toward -z and +z). Faces projected along the same axis therefore continue the
	 * texture across shared corners, which get one shared coordinate.
	 *
	 * @param positions
	 *            xyz triples
	 * @param indices
	 *            position indices, face after face
	 * @param counts
	 *            corners per face
	 */
	public static TextureCoordinates texCoordsStitch(final float[] positions, final int[] indices, final int[] counts) {
		final TextureCoordinates result = new TextureCoordinates();
		result.indices = new IntList();
		final Map<Long, Integer> known = new HashMap<Long, Integer>();
		float[] coords = new float[64];
		int offset = 0;
		for (final int count : counts) {
			// Newell normal of the face
			final float[] n = new float[3];
			for (int i = 0; i < count; i++) {
				final int p = 3 * indices[offset + i], q = 3 * indices[offset + (i + 1) % count];
				for (int k = 0; k < 3; k++)
					n[k] += (positions[p + (k + 1) % 3] - positions[q + (k + 1) % 3])
							* (positions[p + (k + 2) % 3] + positions[q + (k + 2) % 3]);
			}
			final int axis = Math.abs(n[0]) >= Math.abs(n[1]) && Math.abs(n[0]) >= Math.abs(n[2]) ? 0
					: Math.abs(n[1]) >= Math.abs(n[2]) ? 1 : 2;
			final float sign = n[axis] < 0 ? -1 : 1;
			for (int i = 0; i < count; i++) {
				final int p = 3 * indices[offset + i];
				final float x = positions[p], y = positions[p + 1], z = positions[p + 2];
				final float u = axis == 0 ? -sign * z : axis == 1 ? x : sign * x;
				final float v = axis == 1 ? -sign * z : y;
				final long key = ((long) Float.floatToIntBits(u) << 32) | (Float.floatToIntBits(v) & 0xffffffffL);
				Integer index = known.get(key);
				if (index == null) {
					index = known.size();
					known.put(key, index);
					if (coords.length < 2 * (index + 1))
						coords = Arrays.copyOf(coords, 2 * coords.length);
					coords[2 * index] = u;
					coords[2 * index + 1] = v;
				}
				result.indices.add(index);
			}
			offset += count;
		}
		result.coords = Arrays.copyOf(coords, 2 * known.size());
		return result;
	}
}
