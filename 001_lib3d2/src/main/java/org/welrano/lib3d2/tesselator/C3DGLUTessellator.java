/*
 * Triangulates one polygon face, given as a run of a shared vertex index array plus optional hole
 * runs, by feeding its contours to a single static GLU-style tessellator and gathering the output
 * in TessellateCallback. The static tessellator, callback and tmpFace are shared by every call:
 * each tessellate call resets them through Face.set and start before feeding vertices, and then
 * reads them back through getResult. Output indices refer to the caller's vertex array when they
 * are non-negative. Vertices the tessellator creates at intersections get negative indices, and
 * getTessData resolves them against Result.addVertices and Result.addTexCoords.
 */
package org.welrano.lib3d2.tesselator;

import java.util.Arrays;

import javax.media.opengl.glu.GLUtessellatorCallbackAdapter;

import org.welrano.collections.FloatList;
import org.welrano.collections.IntList;
import org.welrano.lib3d2.Activator;
import org.welrano.rcp.Log;
import org.welrano.util.ArrayUtilities;

public class C3DGLUTessellator {

	private static final Log log = Activator.getDefault().log;

	static GLUtessellator tessellator;

	static TessellateCallback tessellateCallback;

	static {
		tessellator = GLUtessellator.gluNewTess();
		tessellateCallback = new TessellateCallback();
		tessellator.gluTessCallback(100100, tessellateCallback); /* GLU_TESS_BEGIN */
		tessellator.gluTessCallback(100101, tessellateCallback); /* GLU_TESS_VERTEX */
		tessellator.gluTessCallback(100102, tessellateCallback); /* GLU_TESS_END */
		tessellator.gluTessCallback(100105, tessellateCallback); /* GLU_TESS_COMBINE */
	}

	public static Result tessellate(float[] vertices) {
		return tessellate(vertices, NULL_DIR);
	}

	public static Result tessellate(float[] vertices, float[] normal) {
		return tessellate(vertices, ArrayUtilities.countUp(vertices.length / 3), null, normal);
	}

	/**
	 * When holes has at least two entries, the outer contour stops where the first hole starts
	 * (holes[0]); otherwise it spans the whole indices array.
	 */
	public static Result tessellate(float[] vertices, int[] indices, int[] holes, float[] normal) {
		return tessellate(vertices, indices, 0, holes != null && holes.length > 1 ? holes[0] : indices.length, holes,
				normal);
	}

	public static Result tessellate(float[] vertices, int[] indices, int from, int to, int[] holes) {
		return tessellate(vertices, indices, from, to, holes, NULL_DIR);
	}

	public static Result tessellate(float[] vertices, int[] indices, int from, int to, int[] holes, float[] normal) {
		return tessellate(vertices, indices, from, to, holes, normal, null, null);
	}

	public static Result tessellate(float[] vertices, int[] indices, int from, int to, int[] holes,
			float[] texCoords, int[] texCoordIndices) {
		return tessellate(vertices, indices, from, to, holes, NULL_DIR, texCoords, texCoordIndices);
	}

	public static Result tessellate(float[] vertices, int[] indices, int from, int to, int[] holes, float[] normal,
			float[] texCoords, int[] texCoordIndices) {

		try {
			tmpFace.set(vertices, indices, from, to, texCoords, texCoordIndices);
			tessellateCallback.start(tmpFace);

			tessellator.gluTessBeginPolygon(null);

			tessellator.gluTessBeginContour();
			// A zero normal, as in NULL_DIR, leaves the GLU tessellator to compute the plane
			// normal itself.
			tessellator.gluTessNormal(normal[0], normal[1], normal[2]);

			for (int k = from; k < to; k++) {

				int index = 3 * indices[k];
				// The position k within indices, not the vertex number, is passed as the vertex
				// data, so that the callback can also look up texCoordIndices at the same
				// position.
				tessellator.gluTessVertex(vertices[index], vertices[index + 1], vertices[index + 2], k);

			}
			tessellator.gluTessEndContour();

			if (holes != null) {
				// holes holds (from, to) index pairs; each hole is walked in reverse order
				for (int k = 0; k < holes.length / 2; k++) {

					tessellator.gluTessBeginContour();

					int min = holes[k * 2];

					for (int i = holes[k * 2 + 1] - 1; i >= min; i--) {

						int index = 3 * indices[i];

						tessellator.gluTessVertex(vertices[index], vertices[index + 1], vertices[index + 2], i);

					}

					tessellator.gluTessEndContour();

				}
			}

			tessellator.gluTessEndPolygon();

			return tessellateCallback.getResult();
		} catch (Throwable t) {
			log.warning(t);
			// On any failure this face's [from,to) indices are returned without triangulation, and
			// no vertices are added.
			return new Result(Arrays.copyOfRange(indices, from, to), null,
					texCoordIndices == null ? null : Arrays.copyOfRange(texCoordIndices, from, to), null);
		}

	}

	public static float[] getTessVertex(int index, float[] source, float[] addedSource, float[] tmp) {
		return getTessData(index, source, addedSource, 3, tmp);
	}

	public static float[] getTessTexCoord(int index, float[] source, float[] addedSource, float[] tmp) {
		return getTessData(index, source, addedSource, 2, tmp);
	}

	public static float[] getTessData(int index, float[] source, float[] addedSource, int ncomp, float[] tmp) {
		if (tmp == null || tmp.length < ncomp) {
			tmp = new float[ncomp];
		}
		// negative indices refer to data added by the tessellator
		float[] data = index >= 0 ? source : addedSource;
		// Added data is numbered from -1, matching combine: -1 reads slot 0, and -2 reads offset
		// ncomp (3 for positions, 2 for texture coordinates).
		int d = index >= 0 ? ncomp * index : ncomp * (-index - 1);
		for (int k = 0; k < ncomp; k++) {
			tmp[k] = data[d + k];
		}
		return tmp;
	}

	/**
	 * Collects triangles as flat index triples into indices, with texture indices in parallel, and
	 * holds the vertices created by combine; start must run before each polygon.
	 */
	static class TessellateCallback extends GLUtessellatorCallbackAdapter {

		private Face face;

		private IntList indices = new IntList();

		private FloatList addVertices = new FloatList();

		private IntList indicesTexCoords = new IntList();

		private FloatList addTexCoords = new FloatList();

		private int type;

		private IntList tmp = new IntList();

		private static final float[] tmpTexCoord = new float[2];

		public void start(Face face) {
			this.face = face;
			indices.clear();
			addVertices.clear();
			indicesTexCoords.clear();
			addTexCoords.clear();
		}

		public Result getResult() {
			// Only the index list is always an array; each empty added-data list becomes null.
			return new Result(//
					indices.toSimpleArray(), //
					addVertices.isEmpty() ? null : addVertices.toSimpleArray(), //
					indicesTexCoords.isEmpty() ? null : indicesTexCoords.toSimpleArray(), //
					addTexCoords.isEmpty() ? null : addTexCoords.toSimpleArray()//
			);
		}

		@Override
		public void begin(int type) {

			this.type = type;
			tmp.clear();

		}

		@Override
		public void end() {

			// The vertex positions buffered in tmp since begin are expanded into separate
			// triangles according to the primitive type.
			if (type == 4 /* GL_TRIANGLES */) {

				int l = tmp.size();

				for (int k = 0; k < l; k++) {
					addIndices(k);
				}

			}

			else if (type == 5 /* GL_TRIANGLE_STRIP */) {

				int l = tmp.size() - 2;

				for (int k = 0; k < l; k++) {

					// Odd triangles swap their first two vertices to keep the strip's winding
					// consistent; for 5 strip vertices this gives (0,1,2), (2,1,3), (2,3,4).
					if (k % 2 == 0) {
						addIndices(k);
						addIndices(k + 1);
					} else {
						addIndices(k + 1);
						addIndices(k);
					}

					addIndices(k + 2);

				}

			} else if (type == 6 /* GL_TRIANGLE_FAN */) {

				int l = tmp.size() - 2;

				// With 5 fan vertices, l is 3, giving (0,1,2), (0,2,3) and (0,3,4).
				for (int k = 1; k <= l; k++) {

					addIndices(0);
					addIndices(k);
					addIndices(k + 1);

				}

			}

		}

		private void addIndices(int index) {
			// Non-negative entries are positions within the face and are mapped through
			// face.indices to vertex numbers; negative entries already name added vertices and are
			// kept as they are.
			index = tmp.get(index);
			if (index >= 0) {
				indices.add(face.indices[index]);
				if (hasTexCoords()) {
					indicesTexCoords.add(face.texCoordIndices[index]);
				}
			} else {
				indices.add(index);
				if (hasTexCoords()) {
					// An added vertex uses the same negative index for its texture coordinate,
					// because combine appends one texture pair for each added vertex.
					indicesTexCoords.add(index);
				}
			}
		}

		private boolean hasTexCoords() {
			return face.texCoordIndices != null;
		}

		@Override
		public void vertex(Object data) {
			int index = (Integer) data;
			tmp.add(index);
		}

		@Override
		public void combine(double[] coords, Object[] data, float[] weight, Object[] outData) {

			// The new vertex is numbered before its coordinates are appended, so the first added
			// vertex is -1 and the second is -2.
			outData[0] = -1 - addVertices.size() / 3;

			addVertices.add((float) coords[0]);
			addVertices.add((float) coords[1]);
			addVertices.add((float) coords[2]);

			if (!hasTexCoords()) {
				return;
			}

			float s = 0;
			float t = 0;

			// The texture coordinate of the new vertex is the weighted sum over up to four source
			// vertices, skipping zero weights; a source can itself be an earlier added vertex,
			// which is read from addTexCoords.
			for (int k = 0; k < 4; k++) {
				if (weight[k] != 0) {
					int index = (Integer) data[k];
					index = index >= 0 ? face.texCoordIndices[index] : index;
					getTessTexCoord(index, face.texCoords, addTexCoords._getArray(), tmpTexCoord);
					s += weight[k] * tmpTexCoord[0];
					t += weight[k] * tmpTexCoord[1];
				}
			}

			addTexCoords.add(s);
			addTexCoords.add(t);

		}

	}

	public static class Result {

		public Result(int[] indices, float[] addVertices, int[] indicesTexCoords, float[] addTexCoords) {
			this.indices = indices;
			this.addVertices = addVertices;
			this.indicesTexCoords = indicesTexCoords;
			this.addTexCoords = addTexCoords;
		}

		public int[] indices;

		public float[] addVertices;

		public int[] indicesTexCoords;

		public float[] addTexCoords;

	}

	public static class Face {

		void set(float[] vertices, int[] indices, int from, int to, float[] texCoords, int[] texCoordIndices) {
			this.vertices = vertices;
			this.indices = indices;
			this.from = from;
			this.to = to;
			this.texCoords = texCoords;
			this.texCoordIndices = texCoordIndices;
		}

		public float[] vertices;

		public int[] indices;

		public int from;

		public int to;

		public float[] texCoords;

		public int[] texCoordIndices;

	}

	/**
	 * This all-zero normal is the default for the overloads that take no normal.
	 */
	private static final float[] NULL_DIR = new float[3];

	private static final Face tmpFace = new Face();

}
