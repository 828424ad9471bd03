package org.welrano.lib3d2.buffers;

import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collection;

import org.welrano.io.IOUtilities;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;

/**
 * Container for geometry data
 */
public final class C3DGeometryData<M extends IC3DMaterial> implements
		IC3DGeometryContainer {

	private float[][] vertexAttr; // vertices first, then optional texture
									// coordinates
	private int[][] indices; // vertex indices first, then optional texture
								// indices
	private int[][] faces; // face counts first, then material starts, then
							// optional hole counts

	private M materials[];

	/**
	 * Keeps the given arrays by reference, so later changes by the caller show up here.
	 */
	public C3DGeometryData(float[][] vertexAttr, int[][] indices,
			int[][] faces, M[] materials) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = materials;
	}

	/** parameters may be null */
	public C3DGeometryData(float[] vertices, int[] vertexIndices,
			int[] faceCounts, int[] holeCounts) {
		// materials stays null with this constructor. The material starts come from countUp(1).
		vertexAttr = new float[1][];
		vertexAttr[0] = vertices;
		indices = new int[1][];
		indices[0] = vertexIndices;
		faces = new int[3][];
		faces[0] = faceCounts;
		faces[1] = ArrayUtilities.countUp(1);
		faces[2] = holeCounts;
	}

	public C3DGeometryData(float[] vertices, int[] vertexIndices,
			int[] faceCounts, int[] holeCounts, M[] materials) {
		vertexAttr = new float[][] { vertices };
		indices = new int[][] { vertexIndices };
		faces = new int[][] { faceCounts, ArrayUtilities.countUp(1), holeCounts };
		this.materials = materials;
	}

	/**
	 * Shares the source arrays. The unchecked cast only fails later, when an element is used as M.
	 */
	public C3DGeometryData(IC3DGeometryContainer source) {
		@SuppressWarnings("unchecked")
		M[] mats = (M[]) source.getMaterials();
		this.vertexAttr = source.getVertexAttr();
		this.indices = source.getIndices();
		this.faces = source.getFaces();
		this.materials = mats;
	}

	public C3DGeometryData(float[] vertices, // .x, .y, .z
			float[] textureCoords, // .s, .t
			int[] vertexIndices, // one index per vertex of polygons
			int[] textureIndices, // same in size as vertexIndices
			int[] faceCounts, // size is number of faces, every entry is the
								// number of vertices for this face (starting
								// from the corresponding index in
								// vertexIndices)
			int[] holeCounts, // may be null
			int[] textureFaceCounts, // start face of every material,
										// may be null
			M[] materials
	) {

		// The texture slot is added only when texture data is given, so vertexAttr and indices
		// hold either one slot or two.
		if (textureCoords != null) {
			vertexAttr = new float[][] { vertices, textureCoords };
		} else {
			vertexAttr = new float[][] { vertices };
		}

		if (textureIndices != null) {
			indices = new int[][] { vertexIndices, textureIndices };
		} else {
			indices = new int[][] { vertexIndices };
		}

		// faces holds two slots without holes and three with holes. Missing material starts are
		// replaced by countUp(1).
		if (holeCounts == null) {
			if (textureFaceCounts == null) {
				faces = new int[][] { faceCounts, ArrayUtilities.countUp(1) };
			} else {
				faces = new int[][] { faceCounts, textureFaceCounts };
			}
		} else {
			if (textureFaceCounts == null) {
				faces = new int[][] { faceCounts, ArrayUtilities.countUp(1), holeCounts };
			} else {
				faces = new int[][] { faceCounts, textureFaceCounts, holeCounts };
			}
		}
		this.materials = materials;

	}

	/** will return as is */
	public void set(float[][] vertexAttr, int[][] indices, int[][] faces,
			M[] mats) {
		this.vertexAttr = vertexAttr;
		this.indices = indices;
		this.faces = faces;
		this.materials = mats;
	}

	// Basic deep clone
	public void deepCopyArrays() {
		// Copies the outer and inner arrays so later edits stop affecting the sources. Null slots
		// are allowed only in faces. Materials are not copied.
		float newVertexAttr[][] = new float[vertexAttr.length][];
		int newIndices[][] = new int[indices.length][];
		int newFaces[][] = new int[faces.length][];

		for (int i = 0; i < vertexAttr.length; ++i)
			newVertexAttr[i] = Arrays.copyOf(vertexAttr[i], vertexAttr[i].length);
		for (int i = 0; i < indices.length; ++i)
			newIndices[i] = Arrays.copyOf(indices[i], indices[i].length);
		for (int i = 0; i < faces.length; ++i)
			if (faces[i] != null) // Might not be initialized
				newFaces[i] = Arrays.copyOf(faces[i], faces[i].length);
			else
				newFaces[i] = null;

		vertexAttr = newVertexAttr;
		indices = newIndices;
		faces = newFaces;
	}

	// Insert an array of zero-length holes if there are none
	public void createHoleArray() {
		// Keeps faces[0] and faces[1] and adds an empty hole array so that faces[2] exists. An
		// existing third slot is left untouched.
		if (faces.length < 3) {
			int newFaces[][] = new int[3][];
			newFaces[0] = faces[0];
			newFaces[1] = faces[1];
			newFaces[2] = new int[0];
			faces = newFaces;
		}
	}

	/**
	 * materials must be non-null here.
	 */
	public String[] getTexturePaths() {
		String[] paths = new String[materials.length];
		for (int i = 0; i < materials.length; ++i) {
			paths[i] = materials[i].getWSTexturePathShortened();
		}
		return paths;
	}

	@Override
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	@Override
	public int[][] getIndices() {
		return indices;
	}

	@Override
	public int[][] getFaces() {
		return faces;
	}

	@Override
	public M[] getMaterials() {
		return materials;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public void update() {
	}

	@Override
	public void refresh() {
	}

	@Override
	public boolean allFacesAreConvex() {
		return false;
	}

	@Override
	public void updateVertices(float[] src, int offset) {
	}

	@Override
	public int getVertexCount() {
		return 0;
	}

	@Override
	public void copyVertices(float[] dst, int pos) {
	}

	@Override
	public void copyVertices(double[] dst, int pos, C3DOrigin<?> convertToOrigin) {
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return null;
	}

	@Override
	public Matrix4x4f getBasisTransformation() {
		return null;
	}

	@Override
	public boolean getIntersection(C3DContext context,
			float[] modelMatrixF_Rotation, IntersectionMode mode,
			Collection<IC3DIntersectableObject> result) {
		return false;
	}

	@Override
	public boolean getRayIntersection(C3DContext context,
			float[] modelMatrixF_Rotation, IntersectionModeRay mode,
			Vector3Df posToIntersection, Vector3Df dst,
			RayIntersectionResult asRay) {
		return false;
	}

	@Override
	public boolean intersectsRay(Vector3Df start, Vector3Df end) {
		return false;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return null;
	}

	@Override
	public int getFaceCount() {
		// in agreement with C3DBufferGeometry.getFaceCount()
		return getFaces()[0].length;
	}

	@Override
	public void updateSubComponent(Object originalvalue) {
	}

	/**
	 * Writes Wavefront OBJ, and an .mtl file beside it when textured. Errors are printed, not
	 * thrown.
	 */
	public void writeObj(String path) {
		FileWriter fstream = null;
		FileWriter matstream = null;
		try {
			fstream = new FileWriter(path);

			float[] vertexData = getVertexAttr()[0];
			int[] vertexIndices = getIndices()[0];
			int[] vertexFaceCounts = getFaces()[0];

			// Textures present?
			boolean hasTextures = getVertexAttr().length > 1
					&& getIndices().length > 1 && materials != null
					&& getIndices()[1] != null && getIndices()[1].length > 0;

			float[] textureData = hasTextures ? getVertexAttr()[1] : null;
			int[] textureIndices = hasTextures ? getIndices()[1] : null;
			int[] textureFaceCounts = hasTextures ? getFaces()[1] : null;

			// Write vertices
			for (int i = 0; i < vertexData.length / 3; ++i) {
				fstream.write("v " + vertexData[i * 3 + 0] + " "
						+ vertexData[i * 3 + 1] + " " + vertexData[i * 3 + 2]
						+ "\r\n");
			}

			// Write texture coordinates
			if (hasTextures) {
				assert textureData != null;

				for (int i = 0; i < textureData.length / 2; ++i) {
					fstream.write("vt " + textureData[i * 2 + 0] + " "
							+ textureData[i * 2 + 1] + "\r\n");
				}

				// Material file
				matstream = new FileWriter(path + ".mtl");

				// Write materials
				for (int i = 0; i < materials.length; ++i) {
					// The name mat<i> must match the usemtl lines written for the faces.
					matstream.write("newmtl mat" + i + "\r\n");

					// Use only texture name, relying on mtl and obj files to be
					// in the same folder
					String texPath = materials[i].getWSTexturePathShortened();

					matstream
							.write("Kd 1 1 1 Ka 0 0 0 d 1 Tf 1.0 1.0 1.0 Ni 1.0 illum 3 Ks 0 0 0 Ns 0 \r\n");
					if (texPath != null)
						matstream.write("map_Kd "
								+ texPath.substring(texPath.lastIndexOf("/") + 1)
								+ "\r\n");
				}

				// Write material reference
				if (hasTextures) {
					// Only the file name after the last path separator is referenced, so the .mtl
					// is looked up beside the .obj.
					fstream.write("mtllib "
							+ path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1)
							+ ".mtl" + "\r\n");
				}

				matstream.close();
			}

			// Write faces
			int faceCountOffset = 0;
			for (int i = 0; i < vertexFaceCounts.length; ++i) {
				if (hasTextures) {
					// The material comes from the material starts, and a usemtl line precedes
					// every face.
					int material = C3DMaterialUtilities.getMaterialIndex(
							textureFaceCounts, i);

					// Write material name
					fstream.write("usemtl mat" + material + "\r\n");
				}

				// Write face
				fstream.write("f ");
				for (int j = 0; j < vertexFaceCounts[i]; ++j) {
					if (textureIndices == null) {
						// OBJ indices start at 1, while stored indices start at 0.
						fstream.write(Integer
								.toString(vertexIndices[faceCountOffset + j] + 1)
								+ " ");
					} else {
						fstream.write(Integer
								.toString(vertexIndices[faceCountOffset + j] + 1)
								+ "/"
								+ Integer
										.toString(textureIndices[faceCountOffset
												+ j] + 1) + " ");
					}
				}

				// End
				fstream.write("\r\n");

				// Running start of each face's indices: counts {3, 4} put face 1 at index 3.
				faceCountOffset += vertexFaceCounts[i];
			}

			// Close stream
			fstream.close();
		} catch (Exception e) {// Catch exception if any
			System.err.println("Error: " + e.getMessage());
		} finally {
			IOUtilities.closeWithoutException(matstream);
			IOUtilities.closeWithoutException(fstream);
		}
	}

	@Override
	public final boolean hasTextures() {
		if (vertexAttr.length > 1)
			return true;
		return false;
	}

	@Override
	public final boolean hasHoles() {
		// Holes exist only when the third slot is present, non-null and non-empty.
		if (faces.length > 2 && faces[2] != null && faces[2].length != 0)
			return true;
		return false;
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		// Only positions move, in float precision. The position array length must be a multiple of
		// 3, because each pass reads x, y and z.
		final float x = (float) dx;
		final float y = (float) dy;
		final float z = (float) dz;
		float[] v = vertexAttr[0];
		for (int i = 0; i < v.length;) {
			v[i++] += x;
			v[i++] += y;
			v[i++] += z;
		}
	}

	/**
	 * @param materials
	 *            may be null
	 * */
	public void setMaterialsAndFaces(int[] newMatFaces, M[] materials) {
		// faces must already have a second slot. The hole slot is kept.
		this.faces[1] = newMatFaces;
		this.materials = materials;
	}

	/**
	 * @param newTextureCoords
	 *            may be null
	 * */
	public void setTextureCoords(float[] newTextureCoords) {
		// Requires an existing texture slot, otherwise the index is out of bounds.
		this.vertexAttr[1] = newTextureCoords;
	}

	public void setTopology(IC3DGeometryContainer source, int newMatFacesNeeded) {
		// Takes the source's arrays by reference. Positions, holes and materials stay as they are.
		// A texture index slot is added when only the source has one.
		this.indices[0] = source.getIndices()[0];
		if (source.getIndices().length > 1) {
			if (this.indices.length < 2)
				this.indices = Arrays.copyOf(this.indices, 2);
			this.indices[1] = source.getIndices()[1];
		}
		this.faces[0] = source.getFaces()[0];
		this.faces[1] = source.getFaces()[1];
	}

	public void set(IC3DGeometryContainer source) {
		// Replaces every array with the source's own references, without copying.
		this.faces = source.getFaces();
		this.indices = source.getIndices();
		@SuppressWarnings("unchecked")
		M[] mats = (M[]) source.getMaterials();
		this.materials = mats;
		this.vertexAttr = source.getVertexAttr();
	}
}
