/*
 * Holds an indexed 3D mesh that is built step by step: vertex, normal and texture tables store
 * three floats per entry, and faces, lines and points keep lists of indexes into them. All tables
 * and element lists are 1-based, with slot 0 left unused. Callers first reserve an element
 * (newFace, newLine) and then append indexes to it, and the next element's index is always the
 * current count plus one. Groups split the face, line and point numbering into half-open ranges,
 * and materials record the face at which they start. Each Group can produce compact 0-based copies
 * of its own faces for rendering.
 */
package org.welrano.lib3d2.misc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;

import org.welrano.collections.IntList;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.math.Utilities3D;
import org.welrano.util.ArrayUtilities;

public class C3DMesh {

	/**
	 * The front of the deque is the open group, because group() pushes new groups to the front, so
	 * iteration runs from newest to oldest.
	 */
	private Deque<Group> groups = new ArrayDeque<>();

	/**
	 * Vertex n occupies floats 3n to 3n+2, and capacity can exceed numVertices after growing.
	 */
	private float[] vertices = new float[3];

	/**
	 * Equals the highest valid 1-based vertex index.
	 */
	private int numVertices;

	private float[] normals = new float[3];

	private int numNormals;

	/**
	 * Stores u, v, w for every texture entry, whatever its dimension; textureDim holds the
	 * dimension for the same index.
	 */
	private float[] textures = new float[3];

	private int[] textureDim = new int[1];

	private int numTextures;

	/**
	 * Stays true until the first group() call, which renames the initial group instead of opening
	 * a second one.
	 */
	private boolean defaultGroup = true;

	private int[] faceCounts = new int[1]; // 1-based array

	// face vertex indexes (1-based)
	private int[][] faceVertices = new int[1][];

	// complex tesselated face vertex indexes (1-based only for complex faces)
	private int[][] tessFaceVertices = new int[1][];

	/**
	 * For each tessellated face, maps a position in its tessellated index list to the position of
	 * the same vertex in faceVertices.
	 */
	private int[][] tess2stdIndex = new int[1][];

	// face texture indexes (1-based only for faces with texture coords)
	private int[][] faceTextures = new int[1][];

	// face normals indexes (1-based only for faces with normals)
	private int[][] faceNormals = new int[1][];

	int numFaces = 0;

	int numLines = 0;

	private int[][] lineVertices = new int[1][];

	private int[][] lineTextures = new int[1][];

	int numPoints = 0;

	/**
	 * Maps each 1-based point index to a 1-based vertex index.
	 */
	private int[] points = new int[1];

	// ----------------------- material ----------------------------------------

	private String materialLibrary;

	private ArrayList<String> materials = new ArrayList<String>();

	/**
	 * Runs parallel to materials: entry k is the first face, 1-based, that uses materials[k].
	 */
	private IntList materialStartFaceIndices = new IntList();

	/**
	 * Computed on the first getLocalBoundingBox call and kept after that.
	 */
	private C3DBoundingBox boundingBox;

	/**
	 * The initial group starts at face, line and point 1 and stays open until group() is called.
	 */
	public C3DMesh(String name) {
		// start the regular group
		groups.add(new Group(name, 1, 1, 1));
	}

	/**
	 * Rebuilds a standalone mesh from the group's compacted 0-based data, without tessellation.
	 */
	public C3DMesh(Group group) {
		this(group.getName(), group.getFacesVertices(), group.getFacesIndexes(), group.getFacesCounts(), group
				.getFacesNormals(), null);
	}

	/**
	 * faceIndices are 0-based and flat, and each face takes the next faceCounts[i] entries; e.g.
	 * counts {3,4} give face 1 entries 0..2 and face 2 entries 3..6, each shifted by one to become
	 * 1-based.
	 */
	public C3DMesh(String name, float[] vertices, int[] faceIndices, int[] faceCounts, float[][] faceNormals,
			int[][] tessFaceIndices) {

		// start the regular group
		groups.add(new Group(name, 1, 1, 1));

		// vertices
		this.faceCounts = ArrayUtilities.cat(this.faceCounts, faceCounts);
		float[] cleaned = Utilities3D.cleanup(vertices);
		// Stored from slot 1 on, so slot 0 stays unused like in the other tables.
		this.vertices = new float[cleaned.length + 3];
		System.arraycopy(cleaned, 0, this.vertices, 3, cleaned.length);
		// Each array gets one extra slot so that face i+1 can be stored at index i+1.
		faceVertices = new int[faceCounts.length + 1][];
		tessFaceVertices = new int[faceCounts.length + 1][];
		tess2stdIndex = new int[faceCounts.length + 1][];
		faceTextures = new int[faceCounts.length + 1][];
		for (int faceVertexIndex = 0, i = 0; i < faceCounts.length; i++) {
			faceVertices[i + 1] = new int[faceCounts[i]];
			System.arraycopy(faceIndices, faceVertexIndex, faceVertices[i + 1], 0, faceCounts[i]);
			for (int k = 0; k < faceCounts[i]; k++) {
				faceVertices[i + 1][k]++;
			}
			faceVertexIndex += faceCounts[i];
			if (tessFaceIndices != null) {
				// A null entry marks a face without tessellation, so isConcave returns false for
				// it.
				tessFaceVertices[i + 1] = tessFaceIndices[i] == null ? null : tessFaceIndices[i].clone();
				if (tessFaceVertices[i + 1] != null) {
					tess2stdIndex[i + 1] = new int[tessFaceVertices[i + 1].length];
					for (int t = 0; t < tessFaceVertices[i + 1].length; t++) {
						// Shifted to 1-based first so that it can be compared with faceVertices,
						// which are already shifted.
						tessFaceVertices[i + 1][t]++;
						// Linear search for the first matching corner; e.g. face {5,6,7,8} and
						// tessellated index 7 give position 2. With no match the entry stays 0.
						for (int s = 0; s < faceVertices[i + 1].length; s++) {
							if (faceVertices[i + 1][s] == tessFaceVertices[i + 1][t]) {
								tess2stdIndex[i + 1][t] = s;
								break;
							}
						}
					}
				}
			}
		}
		this.numVertices = vertices.length / 3;
		this.numFaces = faceCounts.length;

		// One normal per face, stored from slot 0, and every corner of face i+1 references normal
		// i. Here the normal indexes are 0-based, unlike the ones from addNormal, and
		// compactNormals reads them as index*3.
		if (faceNormals != null) {
			// normals
			this.normals = new float[3 * faceCounts.length];
			for (int i = 0; i < faceCounts.length; i++) {
				for (int j = 0; j < 3; j++) {
					this.normals[3 * i + j] = faceNormals[i][j];
				}
			}

			// the normal usage arrays
			this.faceNormals = new int[faceCounts.length + 1][];
			for (int i = 0; i < faceCounts.length; i++) {
				this.faceNormals[i + 1] = new int[faceCounts[i]];
				for (int j = 0; j < faceCounts[i]; j++) {
					this.faceNormals[i + 1][j] = i;
				}
			}
		} else {
			// Every entry stays null, so compactNormals yields null for this mesh.
			this.faceNormals = new int[faceCounts.length + 1][];
		}
	}

	/**
	 * Shares every array and list with the source. The Group objects are inner instances of the
	 * source mesh, so their lazy end lookups read the source's counts. The bounding box is not
	 * carried over.
	 */
	public C3DMesh(C3DMesh mesh) {
		this.groups = new ArrayDeque<>(mesh.groups);

		this.vertices = mesh.vertices;
		this.numVertices = mesh.numVertices;
		this.normals = mesh.normals;
		this.numNormals = mesh.numNormals;
		this.textures = mesh.textures;
		this.textureDim = mesh.textureDim;
		this.numTextures = mesh.numTextures;
		this.defaultGroup = mesh.defaultGroup;

		this.faceCounts = mesh.faceCounts;
		this.faceVertices = mesh.faceVertices;
		this.tessFaceVertices = mesh.tessFaceVertices;
		this.tess2stdIndex = mesh.tess2stdIndex;
		this.faceTextures = mesh.faceTextures;
		this.faceNormals = mesh.faceNormals;
		this.numFaces = mesh.numFaces;
		this.numLines = mesh.numLines;

		this.lineVertices = mesh.lineVertices;
		this.lineTextures = mesh.lineTextures;
		this.numPoints = mesh.numPoints;
		this.points = mesh.points;

		this.materialLibrary = mesh.materialLibrary;
		this.materials = mesh.materials;
		this.materialStartFaceIndices = mesh.materialStartFaceIndices;

	}

	/**
	 * Returns the live deque, not a copy.
	 */
	public Collection<Group> getGroups() {
		return groups;
	}

	/**
	 * End indexes are exclusive; e.g. after 4 faces the previous group closes at lastFace 5 and
	 * the new group starts at face 5.
	 */
	public void group(String name) {
		// initial group
		if (defaultGroup) {
			groups.peek().setName(name);
			defaultGroup = false;
		} else {
			// close the previous group
			groups.peek().close(numFaces + 1, numLines + 1, numPoints + 1);
			// push a new one
			groups.push(new Group(name, numFaces + 1, numLines + 1, numPoints + 1));
		}
	}

	/**
	 * Grows every per-face array together so index numFaces is valid in each of them. The new
	 * face's lists stay null until indexes are added.
	 */
	public int newFace() {
		numFaces++;
		faceCounts = grow(faceCounts, numFaces + 1);
		faceVertices = grow(faceVertices, numFaces + 1);
		tessFaceVertices = grow(tessFaceVertices, numFaces + 1);
		tess2stdIndex = grow(tess2stdIndex, numFaces + 1);
		faceTextures = grow(faceTextures, numFaces + 1);
		faceNormals = grow(faceNormals, numFaces + 1);
		return numFaces;
	}

	/**
	 * Always creates a new vertex, even when the coordinates repeat an existing one.
	 */
	public void addVertex(int faceIndex, float[] coords) {
		int vertexIndex = addVertex(coords[0], coords[1], coords[2]);
		faceVertices[faceIndex] = faceVertices[faceIndex] == null ? new int[] { vertexIndex } : ArrayUtilities.append(
				faceVertices[faceIndex], vertexIndex);
	}

	public void addVertex(int faceIndex, float v1, float v2, float v3) {
		int vertexIndex = addVertex(v1, v2, v3);
		faceVertices[faceIndex] = faceVertices[faceIndex] == null ? new int[] { vertexIndex } : ArrayUtilities.append(
				faceVertices[faceIndex], vertexIndex);
	}

	/**
	 * indexes holds vertex, texture and normal indexes in that order, and trailing parts may be
	 * left out. The texture and normal lists only get entries when those parts are given.
	 */
	public void addFaceIndexes(int faceIndex, int[] indexes) {
		if (indexes.length > 0) {
			faceVertices[faceIndex] = faceVertices[faceIndex] == null ? new int[] { adj(indexes[0], numVertices) }
					: ArrayUtilities.append(faceVertices[faceIndex], adj(indexes[0], numVertices));
		}
		if (indexes.length > 1) {
			faceTextures[faceIndex] = faceTextures[faceIndex] == null ? new int[] { adj(indexes[1], numTextures) }
					: ArrayUtilities.append(faceTextures[faceIndex], adj(indexes[1], numTextures));
		}
		if (indexes.length > 2) {
			faceNormals[faceIndex] = faceNormals[faceIndex] == null ? new int[] { adj(indexes[2], numNormals) }
					: ArrayUtilities.append(faceNormals[faceIndex], adj(indexes[2], numNormals));
		}
	}

	// negative indexes are relative to the current end
	private static int adj(int index, int numObjects) {
		// Zero and positive indexes pass through unchanged; with 10 objects, -1 gives 10 and -3
		// gives 8.
		return index >= 0 ? index : numObjects + 1 + index;
	}

	/**
	 * Adds a new vertex and a point that refers to it.
	 */
	public int newPoint(float x, float y, float z) {
		numPoints++;
		points = grow(points, numPoints + 1);
		points[numPoints] = addVertex(x, y, z);
		return numPoints;
	}

	/**
	 * Reserves an empty line; its indexes are then filled in with addLineIndexes.
	 */
	public int newLine() {
		numLines++;
		lineVertices = grow(lineVertices, numLines + 1);
		lineTextures = grow(lineTextures, numLines + 1);
		return numLines;
	}

	/**
	 * indexes holds a vertex index and an optional texture index, and negative values count back
	 * from the current end.
	 */
	public void addLineIndexes(int lineIndex, int... indexes) {
		if (indexes.length > 0) {
			lineVertices[lineIndex] = lineVertices[lineIndex] == null ? new int[] { adj(indexes[0], numVertices) } : ArrayUtilities
					.append(lineVertices[lineIndex], adj(indexes[0], numVertices));
		}
		if (indexes.length > 1) {
			lineTextures[lineIndex] = lineTextures[lineIndex] == null ? new int[] { adj(indexes[1], numTextures) } : ArrayUtilities
					.append(lineTextures[lineIndex], adj(indexes[1], numTextures));
		}
	}

	/**
	 * Creates two new vertices for the end points and no texture indexes.
	 */
	public int newLine(float x1, float y1, int z1, float x2, float y2, int z2) {
		numLines++;
		lineVertices = grow(lineVertices, numLines + 1);
		lineTextures = grow(lineTextures, numLines + 1);
		lineVertices[numLines] = new int[] { addVertex(x1, y1, z1), addVertex(x2, y2, z2) };
		return numLines;
	}

	public int addNormal(float x, float y, float z) {
		numNormals++;
		// Growing to (n+1)*3 ensures that floats 3n..3n+2 fit, since grow returns an array longer
		// than the requested size.
		normals = grow(normals, (numNormals + 1) * 3);
		normals[numNormals * 3 + 0] = x;
		normals[numNormals * 3 + 1] = y;
		normals[numNormals * 3 + 2] = z;
		return numNormals;
	}

	public int addTexture(float u, float v, float w, int dimensions) {
		numTextures++;
		textures = grow(textures, (numTextures + 1) * 3);
		textureDim = grow(textureDim, numTextures + 1);
		textures[numTextures * 3 + 0] = u;
		textures[numTextures * 3 + 1] = v;
		textures[numTextures * 3 + 2] = w;
		textureDim[numTextures] = dimensions;
		return numTextures;
	}

	/**
	 * Example: the third vertex fills floats 9..11, and grow(array, 12) leaves at least 13 floats.
	 */
	public int addVertex(float x, float y, float z) {
		numVertices++;
		vertices = grow(vertices, (numVertices + 1) * 3);
		vertices[numVertices * 3 + 0] = x;
		vertices[numVertices * 3 + 1] = y;
		vertices[numVertices * 3 + 2] = z;
		return numVertices;
	}

	/**
	 * Stores an existing vertex index, resolving negative values against the current vertex count.
	 */
	public int addPointIndex(int index) {
		numPoints++;
		points = grow(points, numPoints + 1);
		points[numPoints] = adj(index, numVertices);
		return numPoints;
	}

	public int getPointVertex(int pointIndex) {
		return points[pointIndex];
	}

	public int[] getLineVertices(int lineIndex) {
		return lineVertices[lineIndex];
	}

	public int[] getLineTexture(int lineIndex) {
		return lineTextures[lineIndex];
	}

	public int[] getFaceVertices(int faceIndex) {
		return faceVertices[faceIndex];
	}

	/**
	 * True exactly when the face has tessellated indexes.
	 */
	public boolean isConcave(int faceIndex) {
		if (tessFaceVertices[faceIndex] != null)
			return true;
		else
			return false;
	}

	public int[] getConcaveFaceVertices(int faceIndex) {
		return tessFaceVertices[faceIndex];
	}

	/**
	 * Maps an index into the tesselated face vertices to the matching index
	 * into the standard face vertices
	 */
	public int mapTess2StdIndex(int faceIndex, int tessIndex) {
		// Valid only for faces where isConcave is true, because other faces have no mapping row.
		return tess2stdIndex[faceIndex][tessIndex];
	}

	public int[] getFaceTexture(int faceIndex) {
		return faceTextures[faceIndex];
	}

	public int[] getFaceNormal(int faceIndex) {
		return faceNormals[faceIndex];
	}

	public int getTextureDimension(int textureIndex) {
		return textureDim[textureIndex];
	}

	public int getNumVertices() {
		return numVertices;
	}

	public float[] getNormals() {
		return normals;
	}

	public float[] getTextures() {
		return textures;
	}

	public int getNumTextures() {
		return numTextures;
	}

	public float[] getVertices() {
		return vertices;
	}

	public int getNumFaces() {
		return numFaces;
	}

	public String getMaterialLibrary() {
		return materialLibrary;
	}

	public void setMaterialLibrary(String materialLibrary) {
		this.materialLibrary = materialLibrary;
	}

	/**
	 * internal: set the material <b>name</b> for the faces that follow
	 */
	public void setMaterial(String materialName) {
		if (materialName == null) {
			return;
		}
		// replace the last material if no face was added since
		int materialsSize = materialStartFaceIndices.size();
		if (materialsSize > 0 && materialStartFaceIndices.get(materialsSize - 1) == numFaces + 1) {
			materials.set(materialsSize - 1, materialName);
		} else {
			materials.add(materialName);
			materialStartFaceIndices.add(numFaces + 1);
		}
	}

	public ArrayList<String> getMaterials() {
		return materials;
	}

	public IntList getMaterialStartIndices() {
		return materialStartFaceIndices;
	}

	/**
	 * Returns the same array if it is already longer than size; otherwise it copies to double the
	 * length, e.g. length 4 and size 4 give length 8.
	 */
	private static int[] grow(int[] array, int size) {
		return array.length <= size ? java.util.Arrays.copyOf(array, Math.max(size, array.length) * 2) : array;
	}

	private static int[][] grow(int[][] array, int size) {
		return array.length <= size ? java.util.Arrays.copyOf(array, Math.max(size, array.length) * 2) : array;
	}

	private static float[] grow(float[] array, int size) {
		return array.length <= size ? Arrays.copyOf(array, Math.max(size, array.length) * 2) : array;
	}

	public C3DMesh normalize() {
		return normalize(true);
	}

	/**
	 * Scales in place by the largest extent, so the longest side becomes 1; center also moves the
	 * box center to the origin. Example: x in [2,6], y in [0,2], z in [0,1] gives s=0.25 and x=6
	 * becomes 0.5. Vertices not used by any face are changed too.
	 */
	public C3DMesh normalize(boolean center) {
		if (numVertices <= 0)
			return this;

		float minx, maxx, miny, maxy, minz, maxz;
		// Vertex 1 at floats 3..5 seeds the min and max.
		minx = maxx = vertices[3];
		miny = maxy = vertices[4];
		minz = maxz = vertices[5];

		for (int i = 2; i <= numVertices; i++) {
			float f = vertices[i * 3 + 0];
			if (f < minx)
				minx = f;
			if (f > maxx)
				maxx = f;
			f = vertices[i * 3 + 1];
			if (f < miny)
				miny = f;
			if (f > maxy)
				maxy = f;
			f = vertices[i * 3 + 2];
			if (f < minz)
				minz = f;
			if (f > maxz)
				maxz = f;
		}
		final float sx = maxx - minx;
		final float sy = maxy - miny;
		final float sz = maxz - minz;
		final float extent = Math.max(sx, Math.max(sy, sz));
		// A zero extent (all vertices equal) falls back to a scale of 1.
		final float s = extent > 0 ? 1f / extent : 1f;
		for (int i = 1; i <= numVertices; i++) {
			if (center) {
				vertices[i * 3 + 0] = s * (vertices[i * 3 + 0] - minx - sx / 2);
				vertices[i * 3 + 1] = s * (vertices[i * 3 + 1] - miny - sy / 2);
				vertices[i * 3 + 2] = s * (vertices[i * 3 + 2] - minz - sz / 2);
			} else {
				vertices[i * 3 + 0] = s * (vertices[i * 3 + 0]);
				vertices[i * 3 + 1] = s * (vertices[i * 3 + 1]);
				vertices[i * 3 + 2] = s * (vertices[i * 3 + 2]);
			}
		}
		return this;
	}

	/**
	 * Includes only vertices used by faces in the groups; line and point vertices do not count.
	 */
	public C3DBoundingBox getLocalBoundingBox() {
		if (boundingBox == null) {
			float[] vertices = getVertices();
			boundingBox = new C3DBoundingBox();
			for (C3DMesh.Group group : getGroups()) {
				int lf = group.getLastFace();
				for (int fi = group.getFirstFace(); fi < lf; fi++) {
					for (int i : getFaceVertices(fi)) {
						boundingBox.add(vertices[i * 3 + 0], vertices[i * 3 + 1], vertices[i * 3 + 2]);
					}
				}
			}
		}
		return boundingBox;
	}

	// ---------------------------- public class Group ----------------------------------

	public final class Group {

		private String name;

		private int firstFace;

		private int lastFace = -1;

		private int firstLine;

		private int lastLine = -1;

		private int firstPoint;

		private int lastPoint = -1;

		/**
		 * The compacted data below is built on first request and not rebuilt later.
		 */
		private float[] vertices;

		private float[] textureCoords;

		private int[][] tcIndices;

		private float[][] normals;

		private int indexes[];

		private int counts[];

		private String material;

		public Group(String name, int firstFace, int firstLine, int firstPoint) {
			set(name, firstFace, firstLine, firstPoint);
		}

		public void setName(String name) {
			this.name = name;
		}

		public void set(String name, int firstFace, int firstLine, int firstPoint) {
			this.name = name;
			this.firstFace = firstFace;
			this.firstLine = firstLine;
			this.firstPoint = firstPoint;
		}

		public void close(int lastFace, int lastLine, int lastPoint) {
			this.lastFace = lastFace;
			this.lastLine = lastLine;
			this.lastPoint = lastPoint;
		}

		public String getName() {
			return name;
		}

		public int getFirstFace() {
			return firstFace;
		}

		/**
		 * For an open group this stores the current end, so faces added after the first call fall
		 * outside its range.
		 */
		public int getLastFace() {
			if (lastFace < 0)
				lastFace = numFaces + 1;
			return lastFace;
		}

		public int getFirstLine() {
			return firstLine;
		}

		public int getLastLine() {
			if (lastLine < 0)
				lastLine = numLines + 1;
			return lastLine;
		}

		public int getFirstPoint() {
			return firstPoint;
		}

		public int getLastPoint() {
			if (lastPoint < 0)
				lastPoint = numPoints + 1;
			return lastPoint;
		}

		/**
		 * compact fills vertices, indexes and counts together.
		 */
		public float[] getFacesVertices() {
			if (vertices == null)
				compact();
			return vertices;
		}

		public float[] getTexCoords() {
			if (textureCoords == null) {
				compactTC();
			}
			return textureCoords;
		}

		/**
		 * textureCoords triggers the compaction because compactTC sets it and tcIndices together.
		 */
		public int[][] getFacesTCIndices() {
			if (textureCoords == null) {
				compactTC();
			}
			return tcIndices;
		}

		public float[][] getFacesNormals() {
			if (normals == null) {
				compactNormals();
			}
			return normals;
		}

		public int[] getFacesCounts() {
			if (counts == null)
				compact();
			return counts;
		}

		public int[] getFacesIndexes() {
			if (indexes == null)
				compact();
			return indexes;
		}

		public void setMaterial(String material) {
			this.material = material;
		}

		public String getMaterial() {
			return material;
		}

		/**
		 * The array is sized by the mesh's face count, not the group's. It is null when any face of
		 * the group has no normal indices.
		 */
		private void compactNormals() {
			int last = getLastFace();
			normals = new float[getNumFaces()][];

			int i = 0;
			float[] mesh_normals = getNormals();
			for (int fi = getFirstFace(); fi < last; fi++) {
				int[] faceVertices = getFaceVertices(fi);
				// normals
				normals[i] = new float[faceVertices.length * 3];
				int[] thisFaceNormals = getFaceNormal(fi);
				if (thisFaceNormals == null) {
					normals = null;
					return;
				}
				for (int vi = 0; vi < faceVertices.length; vi++) {
					// Each stored normal index points at three floats in the mesh normal table.
					normals[i][vi * 3 + 0] = mesh_normals[thisFaceNormals[vi] * 3 + 0];
					normals[i][vi * 3 + 1] = mesh_normals[thisFaceNormals[vi] * 3 + 1];
					normals[i][vi * 3 + 2] = mesh_normals[thisFaceNormals[vi] * 3 + 2];
				}
				i++;
			}
		}

		/**
		 * textureCoords is the mesh's whole texture table, not a compacted copy, and tcIndices
		 * keep the mesh's 1-based texture indexes.
		 */
		private void compactTC() {
			int last = getLastFace();
			textureCoords = getTextures();
			// A length of 3 is just the unused slot 0, which means no texture was added.
			if (textureCoords.length == 3) {
				tcIndices = new int[0][];
				return;
			}
			tcIndices = new int[last - getFirstFace()][];

			int i = 0;
			for (int fi = getFirstFace(); fi < last; fi++) {
				int[] thisFaceTCIndices = getFaceTexture(fi);
				// A single face without texture indexes gives an empty result for the whole group.
				if (thisFaceTCIndices == null) {
					tcIndices = new int[0][];
					return;
				}
				tcIndices[i] = thisFaceTCIndices;
				i++;
			}
		}

		/**
		 * Renumbers vertices 0-based in order of first use. Example: faces {4,7,9} and {7,9,12}
		 * map 4,7,9,12 to 0,1,2,3, which gives indexes {0,1,2,1,2,3}, counts {3,3} and four vertex
		 * triples.
		 */
		private void compact() {
			// Sized numVertices+1 because face indexes are 1-based.
			int[] mapping = new int[getNumVertices() + 1];
			Arrays.fill(mapping, -1);

			int[] lengths = new int[getLastFace() - getFirstFace()];
			int lastFace = getLastFace();
			int numIndexes = 0;
			int faceCount = 0;
			for (int fi = getFirstFace(); fi < lastFace; fi++) {
				int[] av = getFaceVertices(fi);
				lengths[faceCount++] = av.length;
				numIndexes += av.length;
			}
			counts = lengths;

			int nextFreeIndex = 0;
			for (int fi = getFirstFace(); fi < lastFace; fi++) {
				int[] av = getFaceVertices(fi);
				for (int vi = 0; vi < av.length; vi++) {
					int generalIndex = av[vi];
					if (mapping[generalIndex] < 0) {
						mapping[generalIndex] = nextFreeIndex++;
					}
				}
			}

			int[] precompiled_coords = new int[numIndexes];
			float[] precompiled_vertices = new float[nextFreeIndex * 3];
			int mapIndex = 0;
			int precompiledCoordsIndex = 0;
			float[] geom_coords = getVertices();
			for (int fi = getFirstFace(); fi < lastFace; fi++) {
				int[] av = getFaceVertices(fi);
				for (int vi = 0; vi < av.length; vi++) {
					int generalIndex = av[vi];
					mapIndex = mapping[generalIndex];
					precompiled_coords[precompiledCoordsIndex++] = mapping[generalIndex];
					// Shared vertices are written again with the same values, which leaves the
					// result unchanged.
					precompiled_vertices[mapIndex * 3 + 0] = geom_coords[generalIndex * 3 + 0];
					precompiled_vertices[mapIndex * 3 + 1] = geom_coords[generalIndex * 3 + 1];
					precompiled_vertices[mapIndex * 3 + 2] = geom_coords[generalIndex * 3 + 2];
				}
			}
			indexes = precompiled_coords;
			vertices = precompiled_vertices;
		}
	}

}
