/*
 * Holds a mesh as parallel arrays and answers bounds, counts, vertex, intersection and
 * buffer-filling requests by forwarding them to a C3DBufferGeometry built over this object. Slot 0
 * of the attribute and index arrays holds positions and vertex indices, and each later slot holds
 * one UV set with its indices. Row 0 of the faces array holds per-face vertex counts and row 1 the
 * first face of each material. Each constructor fills these arrays and the materials first, then
 * creates the buffer geometry and calls refresh. dispose releases the materials.
 */
package org.welrano.lib3d2.buffers;

import java.util.Collection;

import org.welrano.collections.RefList;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.IC3DUIVertexProvider;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector3Df;
import org.welrano.util.UnorderedPair;
import org.eclipse.ui.services.IDisposable;

public class C3DGeometry implements IC3DGeometryContainer, IC3DTexturedBufferObject, IDisposable, IC3DUIVertexProvider {

	/**
	 * Positions only: the index and face-count arrays are derived from the vertex array, and one
	 * untextured default material is used.
	 */
	public C3DGeometry(float[] vertices) {
		this(vertices, null, null);
	}

	public C3DGeometry(float[] vertices, int[] vindicesUInt, int[] faceCounts) {
		this(vertices, vindicesUInt, faceCounts, null, null, null, null);
	}

	public C3DGeometry(float[] vertices, int[] vindicesUInt, int[] faceCounts,
			float[] uvs, int[] uvindices, IC3DMaterial material) {
		// Wraps the single UV set and its indices in one-element arrays; the material-start array
		// new int[1] puts that one material at face 0, so it covers every face.
		this(vertices, vindicesUInt, faceCounts, new float[][] { uvs },
				new int[][] { uvindices }, new int[1],
				new IC3DMaterial[] { material });
	}

	public C3DGeometry(float[] vertices, int[] vindicesUInt, int[] faceCounts,
			float[][] uvs, int[][] uvindices, int[] materialStarts,
			IC3DMaterial[] materials) {

		// Either both UV arrays are null, or there is exactly one index array per UV set.
		assert uvs == null && uvindices == null
				|| uvs.length == uvindices.length;

		// One attribute slot for the positions plus one per UV set; for example, two UV sets give
		// count 3.
		int count = uvs == null ? 1 : 1 + uvs.length;

		this.vertexAttr = new float[count][];
		this.indices = new int[count][];
		// Only two face rows are made, for counts and material starts, so this geometry never
		// carries a hole-count row.
		this.faces = new int[2][];

		if (null == vindicesUInt) {
			// Without indices, the positions are cleaned from the raw array, and the index and
			// face-count arrays are generated from that same raw array, coming back as the left
			// and right of a pair.
			vertexAttr[0] = Utilities3D.cleanup(vertices);
			UnorderedPair generated = Utilities3D
					.createFaceIndicesAndCounts(vertices);
			indices[0] = (int[]) generated.left;
			faces[0] = (int[]) generated.right;

		} else // we have vertex indices
		{
			vertexAttr[0] = Utilities3D.cleanup(vertices, vindicesUInt);
			indices[0] = vindicesUInt;
			faces[0] = faceCounts;
		}
		assert faces[0].length > 0;

		if (count > 1) {
			// UV set i goes to slot 1 + i so that slot 0 keeps the positions.
			for (int i = 0; i < uvs.length; ++i) {
				vertexAttr[1 + i] = uvs[i];
				indices[1 + i] = uvindices[i];
			}
			this.faces[1] = materialStarts;
			this.materials = materials;
		} else {
			// Without UVs, a single material starting at face 0 covers all faces, using a simple
			// material with no texture handle and no alpha.
			this.faces[1] = new int[1];
			this.materials = new IC3DMaterial[] { new C3DMaterialUtilities.C3DSimpleMaterial(
					null, false) };
		}

		// Created only after every array and the materials are assigned, because it is given this
		// object; refresh then brings it up to date.
		geometry = new C3DBufferGeometry(this);
		refresh();
	}

	/**
	 * Takes getUVSetCount() + 1 slots from the compressor, slot 0 being the positions. Materials
	 * fall back to the single default material starting at face 0.
	 */
	public C3DGeometry(GeomCompressor gc) {
		this.vertexAttr = new float[gc.getUVSetCount() + 1][];
		this.indices = new int[gc.getUVSetCount() + 1][];
		this.faces = new int[2][];

		for (int i = 0; i < gc.getUVSetCount() + 1; ++i) {
			this.vertexAttr[i] = gc.getVertices(i);
			this.indices[i] = gc.getIndices(i);
		}

		this.faces[0] = gc.getCounts();
		assert this.faces[0].length > 0;
		this.faces[1] = new int[1];
		this.materials = new IC3DMaterial[] { new C3DMaterialUtilities.C3DSimpleMaterial(
				null, false) };

		geometry = new C3DBufferGeometry(this);
		refresh();
	}

	@Override
	public void dispose() {
		if (null != materials) {
			for (IC3DMaterial m : materials) {
				C3DUtilities.dispose(m);
			}
			materials = null;
		}
	}

	/**
	 * update and refresh both forward to the buffer geometry and then run updateBuffers, which is
	 * empty here.
	 */
	@Override
	public void update() {
		geometry.update();
		updateBuffers();
	}

	/**
	 * Final because the constructors call it, so no subclass override can run on a half-built
	 * object.
	 */
	@Override
	public final void refresh() {
		geometry.refresh();
		updateBuffers();
	}

	private void updateBuffers() {

	}

	private float[][] vertexAttr;
	private int[][] indices;
	private int[][] faces;
	private IC3DMaterial materials[];

	private C3DBufferGeometry geometry;
	private IC3DObject superObject = null;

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
	public IC3DMaterial[] getMaterials() {
		return materials;
	}

	@Override
	public boolean hasTextures() {
		if (vertexAttr.length > 1)
			return true;
		return false;
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return C3DOrigin.ZERO;
	}

	@Override
	public C3DBoundingBox getBoundingBox() {
		return geometry.getBoundingBox();
	}

	@Override
	public int getFaceCount() {
		return geometry.getFaceCount();
	}

	@Override
	public int getVertexCount() {
		return geometry.getVertexCount();
	}

	/**
	 * Allocates a result only when dst is null, so callers can reuse one vector across calls. The
	 * index i goes to the buffer geometry without a check.
	 */
	public Vector3Df getVertex(int i, Vector3Df dst) {
		if (null == dst)
			dst = new Vector3Df();
		geometry.getVertex(i).getPosition(dst);
		return dst;
	}

	@Override
	public void copyVertices(float[] dst, int pos) {
		geometry.copyVertices(dst, pos);
	}

	@Override
	public void copyVertices(double[] dst, int pos, C3DOrigin<?> origin) {
		geometry.copyVertices(dst, pos, origin);
	}

	@Override
	public void updateVertices(float[] src, int offset) {
		geometry.updateVertices(src, offset);
	}

	@Override
	public void relocate(double dx, double dy, double dz) {
		geometry.relocate(dx, dy, dz);
	}

	@Override
	public boolean getIntersection(C3DContext context,
			float[] modelMatrixF_Rotation, IntersectionMode mode,
			Collection<IC3DIntersectableObject> result) {
		return geometry.getIntersection(context, modelMatrixF_Rotation, mode,
				result);
	}

	/** please make final to avoid wrong overriding */
	@Override
	public final boolean getIntersection(C3DIntersectionRaster raster,
			IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		return geometry.getIntersection(raster, mode, result);
	}

	@Override
	public boolean getRayIntersection(C3DContext context,
			float[] modelMatrixF_Rotation, IntersectionModeRay mode,
			Vector3Df posToIntersection, Vector3Df dst,
			RayIntersectionResult asRay) {
		return geometry.getRayIntersection(context, modelMatrixF_Rotation,
				mode, posToIntersection, dst, asRay);
	}

	@Override
	public boolean fillBuffers(C3DContext context,
			C3DBufferObjects[] buffersOfContextAtLOD,
			BuffersToBufferObjectSpan selectedSpan,
			BuffersToTypesSet requestedBuffersWithReplacement,
			RefList<C3DBufferMaterial> materialTracker, IC3DBufferObject.FillType fill,
			BuffersToBufferObjectSpan requiredSpan) {
		return geometry.fillBuffers(context, buffersOfContextAtLOD,
				selectedSpan, requestedBuffersWithReplacement, materialTracker,
				fill, requiredSpan, null /* instance data buffers */);
	}

	@Override
	public void updateBufferWithValue(C3DContext context,
			C3DBufferObjects[] buffersOfContexts,
			BuffersToBufferObjectSpan selectedContextSpan, int offset, C3DBufferObjects.Type type,
			float v) {
		geometry.updateBufferWithValue(context, buffersOfContexts,
				selectedContextSpan, offset, type, v);
	}

	@Override
	public void markUsedBuffers(BuffersToTypesSet target, boolean used) {
		geometry.markUsedBuffers(target, 0xff, used);

	}

	@Override
	public Matrix4x4f getBasisTransformation() {
		return geometry.getBasisTransformation();
	}

	public int getEdgeCount() {
		return geometry.getEdgeCount();
	}

	public Vector3Df[] getNormals() {
		return geometry.getNormals();
	}

	public C3DBufferGeometry.Components getComponents() {
		return geometry.getComponents();
	}

	public C3DBufferGeometry.Face getFace(int index) {
		return geometry.getFace(index);
	}

	public C3DBufferGeometry.Edge getEdge(int p1, int p2) {
		return geometry.getEdge(p1, p2);
	}

	public boolean isValid() {
		return geometry.isValid();
	}

	@Override
	public String getName() {
		// Returns the first non-null shortened texture path among the materials. With only the
		// default simple material every path is null, so the result is "??".
		for (IC3DMaterial m : materials) {
			String p = m.getWSTexturePathShortened();
			if (p != null)
				return p;
		}
		return "??";
	}

	@Override
	public final boolean allFacesAreConvex() {
		// Always false, so callers cannot assume convex faces.
		return false;
	}

	@Override
	public boolean intersectsRay(Vector3Df start, Vector3Df end) {
		return geometry.intersectsRay(start, end);
	}

	public Vector3Df getSamplingPosInXZPlane(IC3DConvexifier convex) {
		return geometry.getSamplingPosInXZPlane(convex);
	}

	@Override
	public boolean hasHoles() {
		// False because the faces array here has no hole-count row.
		return false;
	}

	/**
	 * Only stored for getSuperObject; nothing else in this class reads it.
	 */
	public void setSuperObject(IC3DObject superObject) {
		this.superObject = superObject;
	}

	public IC3DObject getSuperObject() {
		return superObject;
	}

	@Override
	public void updateSubComponent(Object originalvalue) {

	}

}
