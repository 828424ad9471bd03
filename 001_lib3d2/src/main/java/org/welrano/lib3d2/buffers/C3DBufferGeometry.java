/*
 * Wraps an indexed polygon mesh held by an IC3DGeometryContainer and derives from it what
 * rendering and picking need. Channel 0 of the container holds xyz positions, the corner-to-vertex
 * index list and the corner count of each face; channel 1, when present, holds 2D texture
 * coordinates with their own corner indices, and faces[2] optionally describes holes. Bounding
 * box, face normals, tessellation of concave faces and the xz sampling point are computed lazily
 * and cleared by update(). Face, Edge and Vertex wrappers live in one Components snapshot behind a
 * weak reference, which refresh() drops. fillBuffers writes the face, wireframe and marker buffers
 * in layouts that Components and the updateBufferWithValue methods later address by offset, so all
 * three must stay in step; the scratch vectors are static and shared by all instances.
 */
package org.welrano.lib3d2.buffers;

import com.esri.renderer.IRenderer.Mode;

import java.awt.geom.NoninvertibleTransformException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welrano.caf.IMultiTypeLabelProvider;
import org.welrano.caf.ITypeLabelProvider.ImageSize;
import org.welrano.collections.BooleanList;
import org.welrano.collections.IntList;
import org.welrano.collections.RefList;
import org.welrano.collections.Tuple2;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.IC3DComponentObject;
import org.welrano.lib3d2.IC3DCompositeObject;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.welrano.lib3d2.IC3DIntersectableObject.RayIntersectionResult;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.buffers.C3DBufferObjects.C3DBufferObject;
import org.welrano.lib3d2.buffers.C3DBufferObjects.Type;
import org.welrano.lib3d2.buffers.IC3DBufferObject.FillType;
import org.welrano.lib3d2.buffers.IC3DGeometryContainerUtils.HoleHelper;
import org.welrano.lib3d2.tesselator.C3DGLUTessellator;
import org.welrano.lib3d2.tesselator.C3DGLUTessellator.Result;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DCenterOfMassProvider;
import org.welrano.lib3d2.units.C3DBufferContentUnit;
import org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers;
import org.welrano.lib3d2.units.C3DBufferContentUnit.HighlightColor;
import org.welrano.math.BasisUtilities;
import org.welrano.math.GeometryUtilities;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.IntersectionUtilities.LineLine3DResult;
import org.welrano.math.IntersectionUtilities.RayTriangle3DResult;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.EXE;
import org.welrano.util.ClassUtilities;
import org.eclipse.swt.graphics.Image;

/**
 * As an IC3DCenterOfMassProvider it reports an area-weighted centroid assembled from its faces in
 * getCenterOfMassAndArea.
 */
public final class C3DBufferGeometry implements IC3DCenterOfMassProvider {

	/**
	 * Shared empty array that the convexity pass stores in tessIndices to flag a face as concave
	 * before the tessellator's result replaces it; isConcave tests for a non-null entry, so the
	 * flag works although the array holds nothing.
	 */
	private static final int[] CONCAVE_MARKER = ClassUtilities.EMPTY_intA;

	/**
	 * Bit flags combined into the bufferMask of fillBuffers and markUsedBuffers; compIndexCount
	 * switches on a single flag, so it has to receive exactly one of FACE, EDGE or VERTEX.
	 */
	public static final int BUFFER_MASK_FACE = 1;
	public static final int BUFFER_MASK_EDGE = 2;
	public static final int BUFFER_MASK_VERTEX = 4;
	/**
	 * Sets the three flag bits together with higher bits that the tests here do not look at, so it
	 * selects faces, wireframe and markers at once.
	 */
	public static final int BUFFER_MASK_ALL = 0xff;

	/**
	 * Reference axis for isUpright, which measures the angle between a face normal and +Y.
	 */
	static final Vector3Df yUnitVect = new Vector3Df(0, 1, 0);

	/**
	 * Open interval of normal-to-Y angles, 45 to 135 degrees, for which isUpright calls a face
	 * upright; a normal at exactly 45 degrees does not qualify.
	 */
	private static final double uprightFaceNormalMinAngle = Math.PI/4, uprightFaceNormalMaxAngle = Math.PI * 3/4;

	/**
	 * Source of the mesh arrays read below; they are fetched from it on each call rather than
	 * copied, so in-place position edits show through at once, while the derived caches in this
	 * class need update().
	 */
	IC3DGeometryContainer container;
	/**
	 * Held weakly so the component objects can be reclaimed when no caller holds them;
	 * getComponents then builds a fresh set, so component identity is not stable across calls and
	 * mapToCurrentComponent re-resolves by index.
	 */
	private WeakReference<Components> components;
	/**
	 * Built on first use from faces[2]; refresh() discards it because the hole layout follows the
	 * face arrays.
	 */
	private IC3DGeometryContainerUtils.HoleHelper holeHelper;
	/**
	 * Cached box over the position array; update() and refresh() null it. Component declares its
	 * own bb, which shadows this one inside Vertex, Face and Edge.
	 */
	C3DBoundingBox bb;
	/**
	 * One normal per face from IC3DGeometryContainerUtils.calcNormals, indexed like faces[0].
	 */
	private Vector3Df[] normals;
	/**
	 * Per-face triangle-list indices for concave faces with null entries for convex ones; the
	 * whole array stays null when the container reports all faces convex. A negative entry k
	 * addresses the face's extra vertex at -k-1, as getTessVertex shows.
	 */
	private int[][] tessIndices;
	/**
	 * Extra vertices the tessellator returned for a face; a non-null entry is what
	 * isSelfIntersecting reports.
	 */
	private float[][] addVertices;
	/**
	 * Texture-coordinate counterparts of tessIndices and addVertices, allocated when some concave
	 * face is tessellated while a texture channel exists, and null otherwise.
	 */
	private int[][] tessTexCoordIndices;
	private float[][] addTexCoords;
	/**
	 * Cached result of getSamplingPosInXZPlane, cleared by update().
	 */
	private Vector3Df attrSamplingPoint;

	/**
	 * When false the mesh is treated as open polylines: fillBuffers writes only the wireframe and
	 * leaves out the closing segment from the last corner back to the first, and Face intersection
	 * skips that closing edge.
	 */
	boolean isClosedPolygon = true;
	/**
	 * Controls whether the geometry-level updateBufferWithValue paints the first wireframe vertex
	 * of each face with the hover colour after selection is written.
	 */
	private boolean highlightFirstVertex = true;

	/**
	 * Static scratch storage shared by every instance; values written into it are overwritten by
	 * the next call, so callers must copy what they keep and must not call in from several threads
	 * at once.
	 */
	private static final float[] tmpVertex = new float[3];
	private static final float[] tmpTexCoord = new float[2];
	static final float[][] trivertices = new float[3][3];
	static final Vector3Df[] trivectors = { new Vector3Df(), new Vector3Df(), new Vector3Df() };
	static final Vector3Df[] trivectors2 = { new Vector3Df(), new Vector3Df(), new Vector3Df() };
	static Vector3Df tmp1 = new Vector3Df();
	static Vector3Df tmp2 = new Vector3Df();
	static Vector3Df tmp3 = new Vector3Df();
	static Vector3Df tmp4 = new Vector3Df();
	/**
	 * Switches Face and Edge labels to debug strings listing vertex and texture indices.
	 */
	static boolean DBG = false;
	/**
	 * Intersection record reused by Face ray tests and extrapolateTexcoord; its tuv holds the ray
	 * parameter followed by the two barycentric weights read back there.
	 */
	static final RayTriangle3DResult tmpIsect = new RayTriangle3DResult();
	static Vector3Df findNearestVertexTmp = new Vector3Df();
	static Vector3Df[] calcBarycentricCoordsTmp = { new Vector3Df(), new Vector3Df(), new Vector3Df() };
	static Vector3Df[] extrapolateTexcoordTmp = { new Vector3Df(), new Vector3Df(), new Vector3Df(),
			new Vector3Df(), new Vector3Df(), new Vector3Df(), new Vector3Df() };
	static final LineLine3DResult tmpResult = new LineLine3DResult();
	static final Vector3Df[] tmpVec_comparePositions = { new Vector3Df(), new Vector3Df(), new Vector3Df(),
			new Vector3Df() };
	/**
	 * Separate record for intersectsRay, so that test does not overwrite tmpIsect.
	 */
	private static final RayTriangle3DResult tmpIsect2 = new RayTriangle3DResult();

	public IC3DGeometryContainer getContainer() {
		return container;
	}

	public void setIsClosedPolygon(final boolean closed) {
		this.isClosedPolygon = closed;
	}

	public boolean getIsClosedPolygon() {
		return this.isClosedPolygon;
	}

	public C3DBufferGeometry(final IC3DGeometryContainer container) {
		this(container, true);
	}

	/**
	 * highlightFirstVertex feeds the selection painting in updateBufferWithValue; the one-argument
	 * constructor passes true.
	 */
	public C3DBufferGeometry(IC3DGeometryContainer container, final boolean highlightFirstVertex) {
		this.container = container;
		this.highlightFirstVertex = highlightFirstVertex;
	}

	/**
	 * Drops caches that depend on positions; components and the hole helper survive because index
	 * lists and face sizes are unchanged. Per-component boxes in Component.bb are not touched
	 * here.
	 */
	public void update() {
		bb = null;
		normals = null;
		attrSamplingPoint = null;
		tessIndices = null;
		addVertices = null;
		tessTexCoordIndices = null;
		addTexCoords = null;
	}

	/**
	 * For changes to face or index arrays: besides the position caches it discards the component
	 * snapshot and the hole helper, so the next access rebuilds them with new offsets.
	 */
	public void refresh() {
		update();
		components = null;
		holeHelper = null;
	}

	/**
	 * Reports false when a face flagged concave, which tesselate also does for faces with holes,
	 * came back from the tessellator with no indices; convex faces are not checked. Calling it
	 * runs tessellation if none has run yet.
	 */
	public boolean isValid() {
		final int faceCount = container.getFaces()[0].length;

		for (int i = 0; i < faceCount; i++)
			if (isConcave(i) && (getTessIndices()[i].length == 0))
				return false;
		return true;
	}

	/**
	 * Spans the whole position array, including vertices that no face references.
	 */
	public C3DBoundingBox getBoundingBox() {
		if (bb == null) {
			final C3DBoundingBox b = new C3DBoundingBox();
			b.add(container.getVertexAttr()[0]);
			bb = b;
		}
		return bb;
	}

	public int getFaceCount() {
		return container.getFaces()[0].length;
	}

	/**
	 * Edge count equals the number of corners, since each corner opens one edge to the next corner
	 * and the last one closes back to the first.
	 */
	public int getEdgeCount() {
		return container.getIndices()[0].length;
	}

	public Vector3Df[] getNormals() {
		if (normals == null)
			createNormals();
		return normals;
	}

	/**
	 * Delegates to the masked overload with BUFFER_MASK_ALL.
	 */
	public boolean fillBuffers(final C3DContext context, final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final BuffersToTypesSet tp,
			final RefList<C3DBufferMaterial> texMatIdx, final FillType fillType,
			final BuffersToBufferObjectSpan sizes, final C3DColor color) {
		return fillBuffers(context, buffers, bufIdx, tp, texMatIdx, fillType, BUFFER_MASK_ALL, sizes);
	}

	/**
	 * Decides per buffer kind which layout to write, asks handleFillType whether the span already
	 * held can be overwritten, and fills it. tp, when non-null, limits writing to buffer/type
	 * pairs registered in it, as markUsedBuffers does.
	 */
	public boolean fillBuffers(final C3DContext context, final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final BuffersToTypesSet tp,
			final RefList<C3DBufferMaterial> texMatIdx, final FillType fillType, final int bufferMask,
			final BuffersToBufferObjectSpan sizes) {
		// fill buffer objects
		final float[] vertices = container.getVertexAttr()[0];
		final int[] vertexIndices = container.getIndices()[0];
		final int[] vertexIndexSizes = container.getFaces()[0];
		final IC3DMaterial[] materials = container.getMaterials();
		// Open polylines get wireframe only; false tells fillEdgeBuffers to skip the closing
		// segment of each face.
		if (!isClosedPolygon) {
			if ((tp == null) || tp.buffersHaveType(Buffers.WIREFRAME, Type.VERTEX))
				fillEdgeBuffers(buffers, bufIdx, handleFillType(fillType, bufIdx, BUFFER_MASK_EDGE,
						Buffers.WIREFRAME.ordinal(), sizes), vertices, vertexIndices, vertexIndexSizes, false);
		} else {
			if ((bufferMask & BUFFER_MASK_FACE) != 0) {
				// The untextured layout is chosen with no materials, a single material without
				// texture, or no texture channel; otherwise the textured layout with normals when
				// the context uses lighting, and without normals when it does not.
				if ((materials == null)
						|| ((materials.length == 1) && (materials[0].getTextureHandle() == null))
						|| (container.getVertexAttr().length == 1)) {
					// no texture(s)
					if ((tp == null) || tp.buffersHaveType(Buffers.NV3D, Type.NORMAL3F_VERTEX3F))
						fillFaceBuffers(buffers, bufIdx, handleFillType(fillType, bufIdx, BUFFER_MASK_FACE,
								Buffers.NV3D.ordinal(), sizes), vertices, vertexIndices, vertexIndexSizes);
				} else
					if (context.useLight) {
						if ((tp == null)
								|| tp.buffersHaveType(Buffers.TNV3D, Type.TEXTURE2F_NORMAL3F_VERTEX3F))
							fillTexturedFaceBuffers(buffers, bufIdx, handleFillType(fillType, bufIdx,
									BUFFER_MASK_FACE, Buffers.TNV3D.ordinal(), sizes), vertices,
									vertexIndices, vertexIndexSizes, texMatIdx);
					} else {
						if ((tp == null) || tp.buffersHaveType(Buffers.TV3D, Type.TEXTURE2F_VERTEX3F))
							fillTexturedFaceBuffersNoNormals(buffers, bufIdx, handleFillType(fillType, bufIdx,
									BUFFER_MASK_FACE, Buffers.TV3D.ordinal(), sizes), vertices, vertexIndices,
									vertexIndexSizes, texMatIdx);
					}
			}
			// Wireframe and markers are filled independently of the face decision, each when its
			// own mask bit is set.
			if ((bufferMask & BUFFER_MASK_EDGE) != 0)
				if ((tp == null) || tp.buffersHaveType(Buffers.WIREFRAME, Type.VERTEX))
					fillEdgeBuffers(buffers, bufIdx, handleFillType(fillType, bufIdx, BUFFER_MASK_EDGE,
							Buffers.WIREFRAME.ordinal(), sizes), vertices, vertexIndices, vertexIndexSizes,
							true);
			if ((bufferMask & BUFFER_MASK_VERTEX) != 0)
				if ((tp == null) || tp.buffersHaveType(Buffers.MARKERS, Type.VERTEX))
					fillVertexBuffers(buffers, bufIdx, handleFillType(fillType, bufIdx, BUFFER_MASK_VERTEX,
							Buffers.MARKERS.ordinal(), sizes), vertices);
		}
		// Returns true when sizes is null or no buffer in it has a positive end, and false once
		// handleFillType has recorded an old span because a REPLACE became an APPEND. Example:
		// NV3D holding 6 entries while 9 are now needed puts that span into sizes, so the loop
		// finds a positive end and returns false.
		if (sizes != null) {
			boolean empty = true;
			for (int i = 0; i < C3DBufferContentUnit.N_BUFFERS; i++)
				if (sizes.getEnd(i) > 0) {
					empty = false;
					break;
				}
			return empty;
		} else
			return true;
	}

	/**
	 * Mirrors the branches of fillBuffers so the registered types match what it will write;
	 * lightingSupported plays the part of context.useLight there, and the two methods have to be
	 * changed together.
	 */
	public void markUsedBuffers(final BuffersToTypesSet required, final int bufferMask,
			final boolean lightingSupported) {
		if (!isClosedPolygon)
			required.addTypeToBuffers(Buffers.WIREFRAME, Type.VERTEX);
		else {
			final IC3DMaterial[] materials = container.getMaterials();
			if ((bufferMask & BUFFER_MASK_FACE) != 0) {
				if ((materials == null)
						|| ((materials.length == 1) && (materials[0].getTextureHandle() == null))
						|| (container.getVertexAttr().length == 1))
					required.addTypeToBuffers(Buffers.NV3D, Type.NORMAL3F_VERTEX3F);
				else if (lightingSupported)
					required.addTypeToBuffers(Buffers.TNV3D, Type.TEXTURE2F_NORMAL3F_VERTEX3F);
				else
					required.addTypeToBuffers(Buffers.TV3D, Type.TEXTURE2F_VERTEX3F);
			}
			if ((bufferMask & BUFFER_MASK_EDGE) != 0)
				required.addTypeToBuffers(Buffers.WIREFRAME, Type.VERTEX);
			if ((bufferMask & BUFFER_MASK_VERTEX) != 0)
				required.addTypeToBuffers(Buffers.MARKERS, Type.VERTEX);
		}
	}

	/**
	 * APPEND passes through. REPLACE stays REPLACE when the span already held for this geometry
	 * has exactly the entry count it would write now; otherwise the old span is copied into sizes
	 * and the data is appended, so sizes must be non-null whenever REPLACE is passed and the count
	 * can differ.
	 */
	private FillType handleFillType(final FillType fillType, final BuffersToBufferObjectSpan bufIdx,
			final int bufferMask, final int bufIdxInx, final BuffersToBufferObjectSpan sizes) {
		if (fillType == FillType.APPEND)
			return FillType.APPEND;
		else {
			assert fillType == FillType.REPLACE;
			if (allowFillTypeReplace(bufferMask, bufIdxInx, bufIdx))
				return FillType.REPLACE;
			else {
				// The old span goes into sizes, which fillBuffers reads for its return value.
				sizes.setBegin(bufIdxInx, bufIdx.getBegin(bufIdxInx));
				sizes.setEnd(bufIdxInx, bufIdx.getEnd(bufIdxInx));
				return FillType.APPEND;
			}
		}
	}

	private boolean allowFillTypeReplace(final int bufferMask, final int bufIdxInx,
			final BuffersToBufferObjectSpan bufIdx) {
		final int count = bufIdx.getEnd(bufIdxInx) - bufIdx.getBegin(bufIdxInx);
		final int correctCount = compIndexCount(bufferMask);
		if (count == correctCount)
			return true;
		else
			return false;
	}

	/**
	 * Counts the buffer entries one mask bit produces, matching the fill methods: unfilled holes
	 * add nothing, concave faces their tessellated index count, convex faces a fan of 3*(n-2); the
	 * wireframe takes two per corner and markers one per vertex. Example: faces of 4 and 3 corners
	 * give 9 face entries and 14 wireframe entries.
	 */
	private int compIndexCount(final int bufferMask) {
		int count = 0;
		switch (bufferMask) {
			case BUFFER_MASK_FACE: {
				final int[] faces = container.getFaces()[0];
				final int[][] indices = getTessIndices();
				for (int i = 0; i < faces.length; i++)
					if (getHoleHelper().isUnfilledHole(i))
						continue;
					else if (isConcave(i))
						count += indices[i].length;
					else
						count += 3 * (faces[i] - 2);
				break;
			}
			case BUFFER_MASK_EDGE: {
				final int[] faces = container.getFaces()[0];
				int c = 0;
				for (final int element : faces)
					c += element;
				count = 2 * c;
				break;
			}
			case BUFFER_MASK_VERTEX:
				count = getVertexCount();
				break;
			default:
				assert false;
		}
		return count;
	}

	/**
	 * Writes one normal and position per triangle corner, repeating the face normal for flat
	 * shading. The local triangleCount counts corners, three per triangle, which is the element
	 * count the buffer grows by. Convex faces become a fan from their first corner; concave ones
	 * use the tessellated indices.
	 */
	private void fillFaceBuffers(final C3DBufferObjects[] buffers, final BuffersToBufferObjectSpan bufIdx,
			final FillType fillType, final float[] vertices, final int[] vertexIndices,
			final int[] vertexIndexSizes) {
		final int faceCount = vertexIndexSizes.length;
		final int bufIdxIdx = Buffers.NV3D.ordinal();
		final C3DBufferObjects buffer = buffers[bufIdxIdx];

		final HoleHelper holeHelper = getHoleHelper();
		final int[][] tesselatedIndices = getTessIndices();

		int triangleCount = 0;
		for (int i = 0; i < faceCount; i++)
			if (!holeHelper.isUnfilledHole(i))
				triangleCount += isConcave(i) ? tesselatedIndices[i].length
						: (vertexIndexSizes[i] - 2) * 3;

		final C3DBufferObject bufNV3D = buffer.getBufferObject(Type.NORMAL3F_VERTEX3F)
				.growElements(triangleCount);
		// SEL and IDs are grown by the same count so their entries line up with the corners
		// written below.
		buffer.begin(bufIdx, bufIdxIdx, fillType);
		buffer.getBufferObject(Type.SEL).growElementsAndSeek(triangleCount);
		buffer.getBufferObject(Type.IDs).growElementsAndSeek(triangleCount);

		final Vector3Df[] normals = getNormals();
		int offset = 0;
		// offset tracks the first corner of face i in vertexIndices and has to advance past
		// skipped holes too, or later faces would read another face's corners.
		for (int i = 0; i < faceCount; i++)
			if (holeHelper.isUnfilledHole(i))
				offset += vertexIndexSizes[i];
			else {
				// calculate position
				if (isConcave(i)) {
					// tessellate
					final int[] indices = tesselatedIndices[i];
					final int vertexCount = indices.length;
					// Self-intersecting faces carry tessellator-made vertices, so indices are
					// resolved through getTessVertex against addVertices; otherwise the indices
					// point straight into the position array.
					if (isSelfIntersecting(i)) {
						final float[][] addVertsTmp = getAddVertices();
						for (int t = 0; t < vertexCount; t++) {
							bufNV3D.putFloats(normals[i].c, 0, 3);
							C3DGLUTessellator.getTessVertex(indices[t], vertices, addVertsTmp[i], tmpVertex);
							bufNV3D.putFloats(tmpVertex);
						}
					} else
						for (int t = 0; t < vertexCount; t++) {
							bufNV3D.putFloats(normals[i].c, 0, 3);
							bufNV3D.putFloats(vertices, 3 * indices[t], 3);
						}
				} else {
					// Fan triangulation: triangle t uses corners 0, t+1 and t+2. Example: a
					// pentagon gives (0,1,2), (0,2,3) and (0,3,4), nine corners in all.
					final int vertexCount = vertexIndexSizes[i] - 2;
					for (int t = 0; t < vertexCount; t++) {
						bufNV3D.putFloats(normals[i].c, 0, 3);
						bufNV3D.putFloats(vertices, 3 * vertexIndices[offset], 3);
						bufNV3D.putFloats(normals[i].c, 0, 3);
						bufNV3D.putFloats(vertices, 3 * vertexIndices[offset + t + 1], 3);
						bufNV3D.putFloats(normals[i].c, 0, 3);
						bufNV3D.putFloats(vertices, 3 * vertexIndices[offset + t + 2], 3);
					}
				}
				// next
				offset += vertexIndexSizes[i];
			}
		buffer.end(bufIdx, bufIdxIdx, fillType);
	}

	/**
	 * Same pass as fillFaceBuffers, but each corner carries a texture coordinate then a position,
	 * without normal, and in APPEND mode triangles are counted per material. faces[1] is treated
	 * as the face indices at which each material starts, in ascending order and parallel to
	 * getMaterials().
	 */
	private void fillTexturedFaceBuffersNoNormals(final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final FillType fillType, final float[] vertices,
			final int[] vertexIndices, final int[] vertexIndexSizes,
			final RefList<C3DBufferMaterial> texMatIdx) {
		final int faceCount = vertexIndexSizes.length;
		final int bufIdxIdx = Buffers.TV3D.ordinal();
		final C3DBufferObjects buffer = buffers[bufIdxIdx];

		final float[] texAttr = container.getVertexAttr()[1];
		final int[] texIdx = container.getIndices()[1];
		final int[] texIdxSize = container.getFaces()[1];

		final IC3DMaterial[] materials = container.getMaterials();

		final int[][] tesselatedIndices = getTessIndices();
		int triangleCount = 0;
		for (int i = 0; i < faceCount; i++)
			if (!getHoleHelper().isUnfilledHole(i))
				triangleCount += isConcave(i) ? tesselatedIndices[i].length
						: (vertexIndexSizes[i] - 2) * 3;

		C3DBufferObject bufTexAttr = buffer.getBufferObject(Type.TEXTURE2F_VERTEX3F)
				.growElements(triangleCount);
		buffer.begin(bufIdx, bufIdxIdx, fillType);
		buffer.getBufferObject(Type.SEL).growElementsAndSeek(triangleCount);

		// Seeds the list with a default material so triangles before the first material start have
		// a counter to add to.
		if ((fillType == FillType.APPEND) && texMatIdx.isEmpty())
			texMatIdx.add(new C3DBufferMaterial());
		int j = 0;
		int offset = 0;
		for (int i = 0; i < faceCount; i++) {
			// look for first idx of next texture
			if ((fillType == FillType.APPEND) && (j < texIdxSize.length) && (texIdxSize[j] == i)) {
				// last element of the same texture
				while ((j + 1 < texIdxSize.length) && (texIdxSize[j + 1] == i))
					j++;
				// When several materials start at the same face, the loop above has advanced j to
				// the last of them, so that one takes effect.
				C3DBufferMaterial.addMaterialOrKeep(texMatIdx, materials[j].getTextureHandle(),
						materials[j].textureHasAlpha());
				j++;
			}
			// The material check comes before the hole skip so a material starting on an unfilled
			// hole still registers.
			if (getHoleHelper().isUnfilledHole(i)) {
				offset += vertexIndexSizes[i];
				continue;
			}

			// calculate position
			if (!isConcave(i)) {
				final int n = vertexIndexSizes[i] - 2;
				for (int k = 0; k < n; k++) {
					int tactIndex = 2 * texIdx[offset];
					int vctIndex = 3 * vertexIndices[offset];
					bufTexAttr.putFloats(texAttr, tactIndex, 2);
					bufTexAttr.putFloats(vertices, vctIndex, 3);

					tactIndex = 2 * texIdx[offset + k + 1];
					vctIndex = 3 * vertexIndices[offset + k + 1];
					bufTexAttr.putFloats(texAttr, tactIndex, 2);
					bufTexAttr.putFloats(vertices, vctIndex, 3);

					tactIndex = 2 * texIdx[offset + k + 2];
					vctIndex = 3 * vertexIndices[offset + k + 2];
					bufTexAttr.putFloats(texAttr, tactIndex, 2);
					bufTexAttr.putFloats(vertices, vctIndex, 3);
				}
				// Counts grow by triangles: n per convex face, and the concave branch below
				// divides its corner count by three for the same unit.
				if (fillType == FillType.APPEND) {
					final C3DBufferMaterial sm = texMatIdx.getLast();
					sm.addToCount(n);
				}
			} else {
				// tessellate
				final int[] indices = tesselatedIndices[i];
				final int vertexCount = indices.length;
				final int[][] tessTexCoordsIdx = getTessTexCoordIndices();

				if (isSelfIntersecting(i)) {
					final float[][] addVertsTmp = getAddVertices();
					final float[][] addTexCrdsTmp = getAddTexCoords();
					for (int t = 0; t < vertexCount; t++) {
						// tex
						C3DGLUTessellator.getTessTexCoord(tessTexCoordsIdx[i][t], texAttr, addTexCrdsTmp[i],
								tmpTexCoord);
						bufTexAttr.putFloats(tmpTexCoord);
						// vertex
						C3DGLUTessellator.getTessVertex(indices[t], vertices, addVertsTmp[i], tmpVertex);
						bufTexAttr.putFloats(tmpVertex);
					}
				} else
					for (int t = 0; t < vertexCount; t++) {
						bufTexAttr.putFloats(texAttr, 2 * tessTexCoordsIdx[i][t], 2);
						bufTexAttr.putFloats(vertices, 3 * indices[t], 3);
					}
				if (fillType == FillType.APPEND) {
					final C3DBufferMaterial sm = texMatIdx.getLast();
					sm.addToCount(vertexCount / 3);
				}
			}

			// next
			offset += vertexIndexSizes[i];
		}
		buffer.end(bufIdx, bufIdxIdx, fillType);
	}

	/**
	 * Like fillTexturedFaceBuffersNoNormals, but each corner carries texture coordinate, face
	 * normal and position in that order, matching TEXTURE2F_NORMAL3F_VERTEX3F; the face normal
	 * repeats for flat shading.
	 */
	private void fillTexturedFaceBuffers(final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final FillType fillType, final float[] vertices,
			final int[] vertexIndices, final int[] vertexIndexSizes,
			final RefList<C3DBufferMaterial> texMatIdx) {
		final int faceCount = vertexIndexSizes.length;
		final int bufIdxIdx = Buffers.TNV3D.ordinal();
		final C3DBufferObjects buffer = buffers[bufIdxIdx];

		final float[] texAttr = container.getVertexAttr()[1];
		final int[] texIdx = container.getIndices()[1];
		final int[] texIdxSize = container.getFaces()[1];

		final IC3DMaterial[] materials = container.getMaterials();

		final int[][] tesselatedIndices = getTessIndices();
		int triangleCount = 0;
		for (int i = 0; i < faceCount; i++)
			if (!getHoleHelper().isUnfilledHole(i))
				triangleCount += isConcave(i) ? tesselatedIndices[i].length
						: (vertexIndexSizes[i] - 2) * 3;

		final C3DBufferObject bufTNV3D = buffer.getBufferObject(Type.TEXTURE2F_NORMAL3F_VERTEX3F)
				.growElements(triangleCount);
		buffer.begin(bufIdx, bufIdxIdx, fillType);
		buffer.getBufferObject(Type.IDs).growElementsAndSeek(triangleCount);
		buffer.getBufferObject(Type.SEL).growElementsAndSeek(triangleCount);

		final Vector3Df[] normals = getNormals();

		if ((fillType == FillType.APPEND) && texMatIdx.isEmpty())
			texMatIdx.add(new C3DBufferMaterial());
		int j = 0;
		int offset = 0;
		for (int i = 0; i < faceCount; i++) {
			// look for first idx of next texture
			if ((fillType == FillType.APPEND) && (j < texIdxSize.length) && (texIdxSize[j] == i)) {
				// last element of the same texture
				while ((j + 1 < texIdxSize.length) && (texIdxSize[j + 1] == i))
					j++;
				C3DBufferMaterial.addMaterialOrKeep(texMatIdx, materials[j].getTextureHandle(),
						materials[j].textureHasAlpha());
				j++;
			}
			if (getHoleHelper().isUnfilledHole(i)) {
				offset += vertexIndexSizes[i];
				continue;
			}

			// calculate position
			if (!isConcave(i)) {
				final int n = vertexIndexSizes[i] - 2;
				for (int k = 0; k < n; k++) {
					int vctIndex = 3 * vertexIndices[offset];
					bufTNV3D.putFloats(texAttr, 2 * texIdx[offset], 2);
					bufTNV3D.putFloats(normals[i].c, 0, 3);
					bufTNV3D.putFloats(vertices, vctIndex, 3);

					vctIndex = 3 * vertexIndices[offset + k + 1];
					bufTNV3D.putFloats(texAttr, 2 * texIdx[offset + k + 1], 2);
					bufTNV3D.putFloats(normals[i].c, 0, 3);
					bufTNV3D.putFloats(vertices, vctIndex, 3);

					vctIndex = 3 * vertexIndices[offset + k + 2];
					bufTNV3D.putFloats(texAttr, 2 * texIdx[offset + k + 2], 2);
					bufTNV3D.putFloats(normals[i].c, 0, 3);
					bufTNV3D.putFloats(vertices, vctIndex, 3);
				}
				if (fillType == FillType.APPEND) {
					final C3DBufferMaterial sm = texMatIdx.getLast();
					sm.addToCount(n);
				}
			} else {
				// tessellate
				final int[] indices = tesselatedIndices[i];
				final int vertexCount = indices.length;
				final int[][] tessTexCoordsIdx = getTessTexCoordIndices();

				if (isSelfIntersecting(i)) {
					final float[][] addVertsTmp = getAddVertices();
					final float[][] addTexCrdsTmp = getAddTexCoords();
					for (int t = 0; t < vertexCount; t++) {
						// tex
						C3DGLUTessellator.getTessTexCoord(tessTexCoordsIdx[i][t], texAttr, addTexCrdsTmp[i],
								tmpTexCoord);
						bufTNV3D.putFloats(tmpTexCoord);
						// normal
						bufTNV3D.putFloats(normals[i].c, 0, 3);
						// vertex
						C3DGLUTessellator.getTessVertex(indices[t], vertices, addVertsTmp[i], tmpVertex);
						bufTNV3D.putFloats(tmpVertex);
					}
				} else
					for (int t = 0; t < vertexCount; t++) {
						bufTNV3D.putFloats(texAttr, 2 * tessTexCoordsIdx[i][t], 2);
						bufTNV3D.putFloats(normals[i].c, 0, 3);
						bufTNV3D.putFloats(vertices, 3 * indices[t], 3);
					}
				if (fillType == FillType.APPEND) {
					final C3DBufferMaterial sm = texMatIdx.getLast();
					sm.addToCount(vertexCount / 3);
				}
			}

			// next
			offset += vertexIndexSizes[i];
		}
		buffer.end(bufIdx, bufIdxIdx, fillType);
	}

	/**
	 * Turns each corner into a line segment to the next corner, wrapping to the face's first
	 * corner, with two positions and two selection values per segment set to the custom highlight.
	 * Example: a face a,b,c yields ab, bc, ca when closed and ab, bc when open.
	 */
	private void fillEdgeBuffers(final C3DBufferObjects[] buffers, final BuffersToBufferObjectSpan bufIdx,
			final FillType fillType, final float[] vertices, final int[] vertexIndices,
			final int[] vertexIndexSizes, final boolean isClosedPolygon) {
		final int faceCount = vertexIndexSizes.length;
		final int bufIdxIdx = Buffers.WIREFRAME.ordinal();
		final C3DBufferObjects buffer = buffers[bufIdxIdx];
		// count vertexes
		int c = 0;
		for (final int element : vertexIndexSizes)
			c += element;
		// Two buffer vertices per corner; the same stride of two per edge is what Components
		// stores as Edge.bufferIndex.
		int countVertex = 2 * c;

		// add points
		final C3DBufferObject bufVERTEX = buffer.getBufferObject(Type.VERTEX).growElements(2 * countVertex - 2);
		final C3DBufferObject bufSEL = buffer.getBufferObject(Type.SEL).growElements(2 * countVertex - 2);

		buffer.begin(bufIdx, bufIdxIdx, fillType);

		int offset = 0;
		for (int i = 0; i < faceCount; i++) {
			final int lastOffset = offset + vertexIndexSizes[i];
			while (offset < lastOffset) {
				final int vctIndex = 3 * vertexIndices[offset++];
				// In an open polyline the last corner of the face has no successor, so it emits
				// nothing.
				if (!isClosedPolygon && (offset >= lastOffset)) {
					break;
				}
				// lastOffset minus the face size is the face's first corner, which closes the
				// loop.
				final int vctIndex2 = 3
						* vertexIndices[offset < lastOffset ? offset : lastOffset - vertexIndexSizes[i]];
				// bound
				bufVERTEX.putFloats(vertices, vctIndex, 3);
				bufVERTEX.putFloats(vertices, vctIndex2, 3);
				// colors
				bufSEL.putFloat(HighlightColor.CUSTOM.getFloat());
				bufSEL.putFloat(HighlightColor.CUSTOM.getFloat());
			}
		}
		buffer.end(bufIdx, bufIdxIdx, fillType);
	}

	/**
	 * One marker per position in array order, so marker k belongs to vertex k;
	 * Vertex.updateBufferWithValue relies on this when it adds its vertex index to the span start.
	 * The local triangleCount is the vertex count.
	 */
	private void fillVertexBuffers(final C3DBufferObjects[] buffers, final BuffersToBufferObjectSpan bufIdx,
			final FillType fillType, final float[] vertices) {
		final int bufIdxIdx = Buffers.MARKERS.ordinal();
		final C3DBufferObjects buffer = buffers[bufIdxIdx];

		final int triangleCount = (vertices.length) / 3;
		// add points
		final C3DBufferObject bufVERTEX = buffer.getBufferObject(Type.VERTEX).growElements(triangleCount);
		buffer.begin(bufIdx, bufIdxIdx, fillType);
		buffer.getBufferObject(Type.SEL).growElementsAndSeek(triangleCount);
		bufVERTEX.putFloats(vertices);
		buffer.end(bufIdx, bufIdxIdx, fillType);
	}

	/**
	 * Writes one value across this geometry's whole span of a buffer kind for one attribute; an
	 * empty span is left alone. In shaded or textured start-up mode, writing a wireframe attribute
	 * other than SEL resets that span to 1 afterwards, except when VIS is set to 0, which lets the
	 * wireframe be hidden.
	 */
	public void updateBufferWithValue(final C3DContext context, final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final int bufferIndex, final Type cId,
			final float value) {
		if (!bufIdx.isSpanEmpty(bufferIndex)) {
			final C3DBufferObject buffer = buffers[bufferIndex].getBufferObject(cId);
			// fill vertex attribute array with desired value
			buffer.replace(bufIdx, bufferIndex, value);
			// force replacement of highlight for "wireframe"
			if (((context.getInitialUiMode() == Mode.M_SHADED)
					|| (context.getInitialUiMode() == Mode.M_TEXTURED)) && (cId != Type.SEL)
					&& (((cId == Type.VIS) && (value == 0.0f)) == false)
					&& (bufferIndex == Buffers.WIREFRAME.ordinal()))
				buffer.replace(bufIdx, bufferIndex, 1.0f);
			// With first-vertex highlighting, after selection is written the first vertex of each
			// face's first segment gets the hover colour; the offset grows by two entries per
			// corner because that is the wireframe layout. Example: faces of 4 and 3 corners mark
			// entries begin+0 and begin+8.
			if ((cId == Type.SEL) && (bufferIndex == Buffers.WIREFRAME.ordinal()) && highlightFirstVertex) {
				int offsetVertex = 0;
				for (final int size : container.getFaces()[0]) {
					buffer.replace(bufIdx.getBegin(bufferIndex) + offsetVertex,
							bufIdx.getBegin(bufferIndex) + offsetVertex + 1,
							HighlightColor.HOVER.getFloat());
					offsetVertex += 2 * size;
				}
			}
		}
	}

	/**
	 * Array variant: the values go to the span as given, without the wireframe rules of the
	 * single-value version.
	 */
	public void updateBufferWithValues(final C3DBufferObjects[] buffers,
			final BuffersToBufferObjectSpan bufIdx, final int bufferIndex, final Type cId,
			final float[] value) {
		if (!bufIdx.isSpanEmpty(bufferIndex)) {
			final C3DBufferObject buffer = buffers[bufferIndex].getBufferObject(cId);
			// fill vertex attribute array with desired value
			buffer.replace(bufIdx, bufferIndex, value);
		}
	}

	/**
	 * matrix maps the selection volume to the unit box, 0 to 1 on each axis, in which transformed
	 * positions are tested. intersectVertices returns 1 when all positions are inside, -1 when
	 * none are and 0 for a mix; a fully contained mesh is reported as the container in either
	 * mode.
	 */
	public boolean getIntersection(final C3DContext context, final float[] matrix, final IntersectionMode mode,
			final Collection<IC3DIntersectableObject> results) {
		// The coarse cull is used for meshes above ten vertices; isOutside tests against -1 to 1,
		// a range that encloses the unit box.
		if (getVertexCount() > 10 && isOutside(matrix))
			return false;
		// transform
		final float[][] transformed = Utilities3D.applyMatrix(matrix, container.getVertexAttr()[0]);
		// vertex inclusion test
		final boolean[] insideVertices = new boolean[transformed.length];
		final int combined = intersectVertices(transformed, insideVertices);
		if (combined > 0) {
			results.add(container);
			return true;
		}
		// collect hits
		switch (mode) {
			// When objects are picked, a partly contained mesh is a hit at once; with no position
			// inside, triangles and segments may still cross the box, so intersectsObject tests
			// them.
			case INTERSECTS_OBJECT:
				if (combined == 0) {
					results.add(container);
					return true;
				}
				return intersectsObject(matrix, transformed, results);
			// For component picking a mesh with no position inside yields nothing; a mixed result
			// is broken down per face.
			case CONTAINS_COMPONENTS:
				if (combined < 0)
					return false;
				return containsComponents(insideVertices, results);
		}
		// Modes other than these two report no hit.
		return false;
	}

	/**
	 * A face whose corners are all inside is added as a face; otherwise each of its edges is added
	 * when both ends are inside, else its inside endpoint as a vertex, so a vertex shared by
	 * several faces is offered once per face. Returns true even when nothing was added.
	 */
	private boolean containsComponents(final boolean[] insideVertices,
			final Collection<IC3DIntersectableObject> results) {
		final int[] faceIdx = container.getIndices()[0];
		for (int i = 0; i < getFaceCount(); i++) {
			final Face face = getFace(i);
			boolean all = true;
			final int offset = face.getFirstEdgeIndex();
			for (int j = 0; j < face.getEdgeCount(); j++)
				if (!insideVertices[faceIdx[offset + j]]) {
					all = false;
					break;
				}
			if (!all) {
				// check all edges
				for (int j = 0; j < face.getEdgeCount(); j++) {
					final Edge edge = face.getEdge(j);
					if (insideVertices[edge.getVertexIndex(0)] && insideVertices[edge.getVertexIndex(1)])
						results.add(edge);
					else if (insideVertices[edge.getVertexIndex(0)])
						results.add(getVertex(edge.getVertexIndex(0)));
					else if (insideVertices[edge.getVertexIndex(1)])
						results.add(getVertex(edge.getVertexIndex(1)));
				}
			} else
				results.add(face);
		}
		return true;
	}

	/**
	 * Used when no position lies in the unit box: reports the container on the first tessellated
	 * triangle, fan triangle or two-corner segment that overlaps the box. A one-corner face gives
	 * a negative fan count and is not tested.
	 */
	private boolean intersectsObject(final float[] matrix, final float[][] transformed,
			final Collection<IC3DIntersectableObject> results) {
		final int[] faceIdx = container.getIndices()[0];
		final int[] faceIdxSize = container.getFaces()[0];
		final int faceCount = faceIdxSize.length;

		final int[][] tesselatedIndices = getTessIndices();
		final float[][] addVertices = getAddVertices();
		// intersection test
		int offset = 0;
		HoleHelper holeHelper = getHoleHelper();
		// Drops the helper when the mesh has no holes so the loop skips the per-face query.
		if (!holeHelper.hasHoles())
			holeHelper = null;
		for (int i = 0; i < faceCount; i++) {
			if ((holeHelper != null) && holeHelper.isUnfilledHole(i)) {
				offset += faceIdxSize[i];
				continue;
			}
			if (isConcave(i)) {
				final int[] indices = tesselatedIndices[i];
				final int vertexCount = indices.length;
				// The face's extra vertices are transformed with the same matrix so getTessVertex
				// can mix them with the transformed originals.
				final float[][] transformedAdd = Utilities3D.applyMatrix(matrix, addVertices[i]);
				for (int t = 0; t < vertexCount; t = t + 3) {
					if (OverlapUtilities.triBox3D(0, 0, 0, Vector3Df.ONE.c,
							getTessVertex(indices[t + 0], transformed, transformedAdd),
							getTessVertex(indices[t + 1], transformed, transformedAdd),
							getTessVertex(indices[t + 2], transformed, transformedAdd))) {
						results.add(container);
						return true;
					}
				}
			} else
				if (faceIdxSize[i] != 2) {
					final int vertexCount = faceIdxSize[i] - 2;
					for (int t = 0; t < vertexCount; t++)
						if (OverlapUtilities.triBox3D(0, 0, 0, Vector3Df.ONE.c, transformed[faceIdx[offset]],
								transformed[faceIdx[offset + t + 1]], transformed[faceIdx[offset + t + 2]])) {
							results.add(container);
							return true;
						}
				} else
					// Line/Box-Test
					if (OverlapUtilities.lineBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c,
							transformed[faceIdx[offset]], transformed[faceIdx[offset + 1]])) {
						results.add(container);
						return true;
					}
			offset += faceIdxSize[i];
		}
		return false;
	}

	/**
	 * Resolves a tessellation index: k of 0 or more selects vertices[k], a negative k selects
	 * addVertices[-k-1]. Example: -1 gives addVertices[0] and -3 gives addVertices[2].
	 */
	private static float[] getTessVertex(final int i, final float[][] vertices, final float[][] addVertices) {
		if (i >= 0)
			return vertices[i];
		else
			return addVertices[-i - 1];
	}

	/**
	 * Marks each transformed position inside or outside the unit box and folds the outcome into 1
	 * (all inside), -1 (none) or 0 (mixed). An empty array leaves both flags set and yields 0.
	 */
	private int intersectVertices(final float[][] transformed, final boolean[] insideVertices) {
		boolean all = true;
		boolean none = true;
		for (int i = 0; i < transformed.length; i++)
			if (OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, transformed[i])) {
				none = false;
				insideVertices[i] = true;
			} else {
				all = false;
				insideVertices[i] = false;
			}
		return (all ? 1 : 0) - (none ? 1 : 0);
	}

	/**
	 * Same tri-state result as the matrix version, but the raster is asked about untransformed
	 * positions; vec is reused for each vertex.
	 */
	private int intersectVertices(final C3DIntersectionRaster raster, final boolean[] insideVertices) {
		boolean all = true;
		boolean none = true;
		final Vector3Df vec = new Vector3Df();
		final int vertexCount = getVertexCount();
		final float[] vertices = container.getVertexAttr()[0];
		for (int i = 0; i < vertexCount; i++) {
			vec.set(vertices, i * 3);
			if (raster.containsVertex(vec)) {
				none = false;
				insideVertices[i] = true;
			} else {
				all = false;
				insideVertices[i] = false;
			}
		}
		return (all ? 1 : 0) - (none ? 1 : 0);
	}

	/**
	 * An edge counts as inside when both endpoints are inside and the raster also accepts the
	 * segment between them; insideEdges is indexed by absolute edge index, which equals the corner
	 * position. Returns the same 1, -1 or 0 encoding.
	 */
	private int intersectEdges(final C3DIntersectionRaster raster, final boolean[] insideVertices,
			final boolean[] insideEdges) {
		boolean all = true;
		boolean none = true;
		for (int i = 0; i < getEdgeCount(); i++) {
			final Edge edge = getEdge(i);
			if (insideVertices[edge.getVertexIndex(0)] && insideVertices[edge.getVertexIndex(1)]) {
				if (raster.containsEdgeWithValidEndPoints(edge.getVertex(0).getPosition(null),
						edge.getVertex(1).getPosition(null))) {
					none = false;
					insideEdges[i] = true;
				} else {
					all = false;
					insideEdges[i] = false;
				}
			} else {
				all = false;
				insideEdges[i] = false;
			}
		}
		return (all ? 1 : 0) - (none ? 1 : 0);
	}

	/**
	 * Raster picking: a bounding-box cull for meshes above ten vertices, no hit when no position
	 * is inside, then edge tests. When all edges are inside the container is reported;
	 * CONTAINS_OBJECT otherwise fails, while CONTAINS_COMPONENTS reports faces, edges or vertices,
	 * judging faces by edge containment. Other modes return false.
	 */
	public boolean getIntersection(final C3DIntersectionRaster raster, final IntersectionMode mode,
			final Collection<IC3DIntersectableObject> results) {
		if (getVertexCount() > 10 && !raster.intersectsBoundingBox(getBoundingBox()))
			return false;
		// vertex inclusion test
		final boolean[] insideVertices = new boolean[getVertexCount()];
		final int combined = intersectVertices(raster, insideVertices);
		if (combined < 0)
			return false;
		// collect hits
		switch (mode) {
			case CONTAINS_COMPONENTS:
			case CONTAINS_OBJECT: {
				final boolean[] insideEdges = new boolean[getEdgeCount()];
				final int combined2 = intersectEdges(raster, insideVertices, insideEdges);
				if (combined2 > 0) {
					results.add(container);
					return true;
				} else if (mode == IntersectionMode.CONTAINS_OBJECT)
					return false;
				for (int i = 0; i < getFaceCount(); i++) {
					final Face face = getFace(i);
					boolean all = true;
					final int offset = face.getFirstEdgeIndex();
					for (int j = 0; j < face.getEdgeCount(); j++)
						if (!insideEdges[offset + j]) {
							all = false;
							break;
						}
					if (!all) {
						// check all edges
						for (int j = 0; j < face.getEdgeCount(); j++) {
							final Edge edge = face.getEdge(j);
							if (insideEdges[offset + j])
								results.add(edge);
							else if (insideVertices[edge.getVertexIndex(0)])
								results.add(getVertex(edge.getVertexIndex(0)));
							else if (insideVertices[edge.getVertexIndex(1)])
								results.add(getVertex(edge.getVertexIndex(1)));
						}
					} else
						results.add(face);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Two culls come before the per-face test: the transformed box against -1 to 1, then the box
	 * against the frustum of the same matrix; afterwards every face is tested and hits accumulate
	 * in result.
	 */
	public boolean getRayIntersection(final C3DContext context, final float[] matrix,
			final IntersectionModeRay mode, final Vector3Df origin, final Vector3Df direction,
			final RayIntersectionResult result) {
		if (isOutside(matrix))
			return false;

		final C3DBoundingBox bb = getBoundingBox();
		if (bb.isOutsideOfFrustum(matrix, false))
			return false;

		return getComponents().getRayIntersection(context, matrix, mode, origin, direction, result);
	}

	/**
	 * Transforms the vertices of the bounding box, takes their axis-aligned extent and reports
	 * outside when that extent misses -1 to 1 on some axis. Example: an extent with min x 1.2 lies
	 * beyond 1 and is outside, one from -3 to 3 overlaps and is not.
	 */
	public boolean isOutside(final float[] matrix) {
		final float[] tmpRes = new float[3];
		final Vector3Df min = new Vector3Df(Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE);
		final Vector3Df max = new Vector3Df(-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);

		for (final Vector3Df p : getBoundingBox().getVertices()) {
			Utilities3D.applyMatrix(matrix, p.c, 0, tmpRes);
			for (int i = 0; i < 3; i++) {
				min.c[i] = Math.min(min.c[i], tmpRes[i]);
				max.c[i] = Math.max(max.c[i], tmpRes[i]);
			}
		}

		for (int i = 0; i < 3; i++)
			if (min.c[i] > 1.0f || max.c[i] < -1.0f)
				return true;
		return false;
	}

	/**
	 * Three floats per vertex.
	 */
	public int getVertexCount() {
		return container.getVertexAttr()[0].length / 3;
	}

	/**
	 * dest needs room for the whole position array from offset on.
	 */
	public void copyVertices(final float[] dest, final int offset) {
		final float[] vertices = container.getVertexAttr()[0];
		System.arraycopy(vertices, 0, dest, offset, vertices.length);
	}

	public boolean verticesEquals(final float[] vertices) {
		return Arrays.equals(container.getVertexAttr()[0], vertices);
	}

	/**
	 * Converts the whole position array to world coordinates in double precision through the
	 * origin, writing from offset.
	 */
	public void copyVertices(final double[] dest, final int offset, final C3DOrigin<?> o) {
		final float[] vertices = container.getVertexAttr()[0];
		o.render2wc(vertices, offset, dest);
	}

	/**
	 * Overwrites the positions in place from vertices starting at offset, then notifies the
	 * container; the array length, and so the vertex count, stays the same.
	 */
	public void updateVertices(final float[] vertices, final int offset) {
		final float[] dest = container.getVertexAttr()[0];
		System.arraycopy(vertices, offset, dest, 0, dest.length);
		container.update();
	}

	/**
	 * Translates in place in float precision, the offsets being narrowed once before the loop;
	 * cached derived data is cleared afterwards.
	 */
	public void relocate(final double x, final double y, final double z) {
		final float[] vertices = container.getVertexAttr()[0];
		final float xf = (float) x, yf = (float) y, zf = (float) z;
		for (int i = 0; i < vertices.length;) {
			vertices[i++] += xf;
			vertices[i++] += yf;
			vertices[i++] += zf;
		}
		update();
	}

	public Matrix4x4f getBasisTransformation() {
		return getBasis(0, 0, 0);
	}

	/**
	 * Builds a frame for face index: its first axis runs along the first edge of usable length met
	 * when walking the face from baseEdge, and the face normal supplies a second axis when it is
	 * usable. firstEdge and baseEdge are corner positions in vertexIndices.
	 */
	Matrix4x4f getBasis(final int index, final int firstEdge, final int baseEdge) {
		final float[] vertices = container.getVertexAttr()[0];
		final int[] vertexIndices = container.getIndices()[0];
		final int[] vertexIndexSizes = container.getFaces()[0];
		// Vector
		final Vector3Df dir = new Vector3Df();
		// position walks the face cyclically starting at baseEdge. Example: firstEdge 10, four
		// corners and baseEdge 12 visit 12, 13, 10, 11.
		for (int vs = 0; vs < vertexIndexSizes[index]; vs++) {
			final int position = firstEdge + ((baseEdge - firstEdge) + vs)
					% vertexIndexSizes[index];
			final int i1 = 3 * vertexIndices[position];
			// The successor of the face's last corner is its first corner.
			final int i2 = 3 * vertexIndices[position + 1 < firstEdge + vertexIndexSizes[index]
					? position + 1
					: firstEdge];
			dir.set(vertices[i2] - vertices[i1], vertices[i2 + 1] - vertices[i1 + 1],
					vertices[i2 + 2] - vertices[i1 + 2]);
			final float length = dir.length();
			// Edges of length 1e-5 or less are passed over; if the walk finds no longer one, dir
			// keeps the last, unnormalised difference.
			if (length > 1e-5) {
				dir.mul(1.0f / length, dir);
				break;
			}
		}

		// Normal
		final Vector3Df normal = getNormals()[index];
		// only if some length and not the same as dir
		if (normal.lengthSquared() > 0.01f && normal.dot(dir) < 0.99f) {
			// With a normal of some length that is not nearly parallel to dir, the frame is dir,
			// the normalised cross of sidewards with dir, and the normalised sidewards = dir ×
			// normal; otherwise BasisUtilities builds it from dir alone.
			final Vector3Df sidewards = dir.cross(normal);
			final Vector3Df newUp = sidewards.cross(dir);
			return BasisUtilities.createBasis(dir, newUp.normalized(), sidewards.normalized());
		} else
			return BasisUtilities.createBasis(dir);
	}

	/**
	 * When the container reports all faces convex this answers false without tessellating;
	 * otherwise reading tessIndices runs tessellation on first use.
	 */
	boolean isConcave(final int index) {
		if (container.allFacesAreConvex())
			return false;
		final int[][] tmp = getTessIndices();
		if ((tmp != null) && (tmp[index] != null))
			return true;
		else
			return false;
	}

	/**
	 * Self-intersection is read from a non-null addVertices entry, filled by tesselate from the
	 * tessellator's result.
	 */
	boolean isSelfIntersecting(final int index) {
		if (container.allFacesAreConvex())
			return false;
		if (getAddVertices()[index] != null)
			return true;
		else
			return false;
	}

	/**
	 * These getters run tessellation lazily, keyed on tessIndices; for a mesh the container
	 * reports as all convex, tesselate returns without allocating, so they return null.
	 */
	int[][] getTessIndices() {
		if (tessIndices == null)
			tesselate();
		return tessIndices;
	}

	float[][] getAddVertices() {
		if (tessIndices == null)
			tesselate();
		return addVertices;
	}

	public int[][] getTessTexCoordIndices() {
		if (tessIndices == null)
			tesselate();
		return tessTexCoordIndices;
	}

	float[][] getAddTexCoords() {
		if (tessIndices == null)
			tesselate();
		return addTexCoords;
	}

	private void createNormals() {
		normals = IC3DGeometryContainerUtils.calcNormals(container, false);
	}

	/**
	 * Two passes over the faces. The first flags concave faces by comparing cross products at
	 * their corners; the second hands flagged faces with their normal and hole ranges to the GLU
	 * tessellator and stores indices, extra vertices and, with a texture channel, texture indices.
	 */
	private void tesselate() {
		if (container.allFacesAreConvex())
			return;
		// define tessIndices everywhere
		final HoleHelper holeHelper = getHoleHelper();
		final int[] vertexIndexSizes = container.getFaces()[0];
		final int faceCount = vertexIndexSizes.length;
		final float[][] floatVertexAttributes = container.getVertexAttr();
		final int[][] indices = container.getIndices();
		final float[] vertices = floatVertexAttributes[0];
		final int[] vertexIndices = indices[0];
		int offset = 0;
		// The arrays are assigned before the passes, so isConcave and getTessIndices called from
		// the second pass see them instead of starting tesselate again.
		tessIndices = new int[faceCount][];
		addVertices = new float[faceCount][];

		// Convexity test
		for (int i = 0; i < faceCount; i++) {
			final int start = offset;
			final int end = offset + vertexIndexSizes[i];
			// convexity test
			boolean firstCalculation = true; // Used for normal Calculation
			float normalX = 0.0f, normalY = 0.0f, normalZ = 0.0f; // Normal from first calculation
			// Faces with holes skip the test and are flagged concave so the tessellator receives
			// their hole ranges.
			if (!holeHelper.hasHoles(i)) {
				while (offset < end) {
					int offset3;
					int offset2;
					// Neighbours wrap around the face: the last corner's successor is the first
					// and the first corner's predecessor is the last.
					if ((offset2 = offset + 1) == end)
						offset2 = start;
					if ((offset3 = offset - 1) < start)
						offset3 = end - 1;
					// At each corner the cross product of (next − current) and (previous −
					// current) is formed; the first non-zero one becomes the reference
					// orientation.
					final int i2 = 3 * vertexIndices[offset2];
					final int i1 = 3 * vertexIndices[offset];
					final int i3 = 3 * vertexIndices[offset3];
					// calculate vector to 2nd point
					final float r1x = vertices[i2] - vertices[i1];
					final float r1y = vertices[i2 + 1] - vertices[i1 + 1];
					final float r1z = vertices[i2 + 2] - vertices[i1 + 2];
					// calculate vector to 3rd point
					final float r2x = vertices[i3] - vertices[i1];
					final float r2y = vertices[i3 + 1] - vertices[i1 + 1];
					final float r2z = vertices[i3 + 2] - vertices[i1 + 2];
					// calculate normal (crossproduct)
					final float cpx = r1y * r2z - r1z * r2y, cpy = r1z * r2x - r1x * r2z,
							cpz = r1x * r2y - r1y * r2x;

					// Collinear corners give a zero cross product and neither set nor test the
					// reference.
					if (cpx != 0.0f || cpy != 0.0f || cpz != 0.0f)
						if (firstCalculation) {
							normalX = cpx;
							normalY = cpy;
							normalZ = cpz;
							firstCalculation = false;
						} else {
							// compare normal with previous one
							final float direction = normalX * cpx + normalY * cpy + normalZ * cpz;
							// A cross product pointing against the reference means the turn
							// direction changed, so the face is concave. Example: in an L-shaped
							// hexagon the reflex corner flips the sign, while a square keeps it at
							// each corner.
							if (direction < 0) {
								// new direction: concave
								tessIndices[i] = CONCAVE_MARKER;
								offset = end;
								break;
							}
						}
					// next
					offset++;
				}
			} else {
				tessIndices[i] = CONCAVE_MARKER;
				offset = end;
			}
		}

		// tesselate concave faces
		tessTexCoordIndices = null;
		// Texture arrays are reset here and allocated on the first concave face tessellated with
		// texture data.
		addTexCoords = null;
		offset = 0;
		// offset restarts at zero for the second walk over vertexIndices.
		for (int i = 0; i < faceCount; i++) {
			// index for next face:
			final int end = offset + vertexIndexSizes[i];
			// only tessellate faces listed as concave
			if (!isConcave(i)) {
				// Faces not flagged keep a null entry, which isConcave reads as convex.
				if (tessIndices != null)
					tessIndices[i] = null;
				offset = end;
			} else {
				// calculate normal
				final Vector3Df[] facesNormals = getNormals();
				// Hole ranges come from the helper in terms of faces[0]; faces without holes pass
				// null.
				final int[] holesStartEnd = holeHelper.hasHoles(i)
						? holeHelper.calcHolesStartEnd(i, container.getFaces()[0])
						: null;
				// Without a texture channel only positions are tessellated; with one, texture
				// indices are tessellated alongside so the extra vertices receive texture
				// coordinates in addTexCoords.
				if (floatVertexAttributes.length == 1) {
					final Result result = C3DGLUTessellator.tessellate(vertices, vertexIndices, offset,
							end, holesStartEnd, facesNormals[i].c);
					tessIndices[i] = result.indices;
					addVertices[i] = result.addVertices;
				} else {
					final float[] texAttributes = floatVertexAttributes[1];
					final int[] texAttrIdx = indices[1];
					final Result result = C3DGLUTessellator.tessellate(vertices, vertexIndices, offset,
							end, holesStartEnd, facesNormals[i].c, texAttributes, texAttrIdx);
					tessIndices[i] = result.indices;
					addVertices[i] = result.addVertices;
					if (floatVertexAttributes.length > 1) {
						if (tessTexCoordIndices == null) {
							tessTexCoordIndices = new int[faceCount][];
							addTexCoords = new float[faceCount][];
						}
						tessTexCoordIndices[i] = result.indicesTexCoords;
						addTexCoords[i] = result.addTexCoords;
					}
				}
				offset += vertexIndexSizes[i];
			}
		}
	}

	public Face getFace(final int index) {
		return getComponents().faces[index];
	}

	/**
	 * The edge array is indexed by corner position, so a face's edges start at its first corner
	 * position.
	 */
	public Edge getEdge(final int face, final int index) {
		final Components components = getComponents();
		return components.edges[components.faces[face].getFirstEdgeIndex() + index];
	}

	public Edge getEdge(final int index) {
		return getComponents().edges[index];
	}

	/**
	 * Maps a face corner through vertexIndices to the vertex object shared by the faces that use
	 * it.
	 */
	public final Vertex getVertex(final int face, final int vertex) {
		final Components components = getComponents();
		return components.vertices[getContainer().getIndices()[0][components.faces[face].getFirstEdgeIndex()
				+ vertex]];
	}

	public final Vertex getVertex(final int index) {
		return getComponents().vertices[index];
	}

	/**
	 * Returns the live snapshot or builds and caches a new one with buffer offsets, which reads
	 * the tessellated face sizes.
	 */
	public Components getComponents() {
		Components components;
		if (this.components == null
				|| (components = this.components.get()) == null)
			this.components = new WeakReference<>(components = new Components());
		return components;
	}

	/**
	 * Returns the live snapshot if there is one; otherwise builds one without buffer offsets, so
	 * its constructor reads no tessellated sizes, and does not cache it.
	 */
	public Components getComponentsWithoutBufferindices() {
		final Components current = components != null ? components.get() : null;
		return current != null ? current : new Components(false);
	}

	/**
	 * Hole data is taken from faces[2] when the container supplies it; otherwise an empty helper
	 * is used, so callers need no null check.
	 */
	public HoleHelper getHoleHelper() {
		if (holeHelper == null)
			if (container.getFaces().length > 2 && container.getFaces()[2] != null)
				holeHelper = new HoleHelper(container.getFaces()[2]);
			else
				holeHelper = new HoleHelper();
		return holeHelper;
	}

	/**
	 * Scans the edge array for the vertex pair in either orientation; each face that uses the
	 * segment contributes its own Edge object.
	 */
	public static Set<Edge> findEdgesFromVertices(final C3DBufferGeometry geometry, final Vertex vertex0,
			final Vertex vertex1) {
		final Set<Edge> results = new HashSet<>();
		for (final Edge edge : geometry.getComponents().getEdges())
			if ((edge.getVertexIndex(0) == vertex0.getIndex()
					&& edge.getVertexIndex(1) == vertex1.getIndex())
					|| (edge.getVertexIndex(1) == vertex0.getIndex()
							&& edge.getVertexIndex(0) == vertex1.getIndex()))
				results.add(edge);
		return results;
	}

	public Set<Edge> findEdgesFromVertex(final Vertex vertex, final boolean ignoreDoubleEdges) {
		return findEdgesFromVertex(getComponents(), vertex, ignoreDoubleEdges);
	}

	/**
	 * With ignoreDoubleEdges, edges that coincide in position with another edge of their own face
	 * are left out; otherwise each edge touching the vertex index is returned.
	 */
	public static Set<Edge> findEdgesFromVertex(final Components components, final Vertex vertex,
			final boolean ignoreDoubleEdges) {
		final Set<Edge> results = new HashSet<>();
		for (final Edge edge : components.getEdges())
			// ignore degenerate edges?
			if ((!ignoreDoubleEdges || !edge.isDegenerate())
					&& (edge.getVertexIndex(0) == vertex.getIndex()
							|| edge.getVertexIndex(1) == vertex.getIndex()))
				results.add(edge);
		return results;
	}

	/**
	 * Entry count a face occupies in the face buffers, consistent with the fill methods: 0 for an
	 * unfilled hole, the tessellated index count for a concave face, 3*(n-2) for a convex one.
	 * Example: a convex hexagon gives 12.
	 */
	public int getTesselatedFaceSize(final int index) {
		final int[] vertexIndexSizes = container.getFaces()[0];
		// check for hole
		if (getHoleHelper().isUnfilledHole(index))
			return 0;
		// check if concave
		return isConcave(index) ? getTessIndices()[index].length : 3 * (vertexIndexSizes[index] - 2);
	}

	/**
	 * A triangulated face flattened into its own frame: vertices holds x,y pairs per triangle
	 * corner scaled to 0..1 by the rectangle whose unscaled bounds the min and max fields keep;
	 * texCoords, when present, pairs up index by index and stays unscaled.
	 */
	public static final class NormalizedPlanarFace {
		float[] vertices, texCoords;
		float xmin, xmax, ymin, ymax;

		public float[] getVertices() {
			return vertices;
		}

		public float[] getTexCoords() {
			return texCoords;
		}

		public float getXMin() {
			return xmin;
		}

		public float getXMax() {
			return xmax;
		}

		public float getYMin() {
			return ymin;
		}

		public float getYMax() {
			return ymax;
		}
	}

	/**
	 * Projects a face's triangles into a 2D frame from getBasis and scales them to their bounding
	 * rectangle. With xzAlignment the frame's first axis follows the face's lowest edge; otherwise
	 * it starts at the first corner.
	 */
	public static final NormalizedPlanarFace createNormalizedPlanarFace(final Face face,
			final boolean xzAlignment) {
		final C3DBufferGeometry geometry = face.getGeometry();
		final IC3DGeometryContainer container = geometry.container;
		final float[][] vertexAttr = container.getVertexAttr();
		final int[][] indices = container.getIndices();

		final int faceIndex = face.getIndex();
		final int vertexIndex0 = face.getFirstEdgeIndex(), edgeCount = face.getEdgeCount();
		// Here "planar" means not concave, so the face is fan-triangulated from its corners;
		// concave faces use their tessellated indices.
		final boolean isPlanar = !geometry.isConcave(faceIndex);
		// Texture coordinates are copied when there is a second channel and the face's material
		// resolves to a texture path.
		final boolean hasUVMap = vertexAttr.length > 1
				&& C3DMaterialUtilities.getWSTexturePath(container.getMaterials(), container.getFaces()[1],
						faceIndex) != null;
		final float[] vertices = vertexAttr[0];
		final int[] verticesIdx = container.getIndices()[0];
		final float[] texCoords = hasUVMap ? vertexAttr[1] : null;
		final int[][] tessIndices = geometry.getTessIndices();
		final int[][] tessTexCoordIndices = geometry.getTessTexCoordIndices();
		final Matrix4x4f basis = face.getGeometry().getBasis(face.getIndex(), vertexIndex0,
				xzAlignment ? vertexIndex0 + findLowestEdgeIndex(face) : vertexIndex0);
		// The transposed basis is applied to each corner below to express it in the face frame.
		basis.transpose();

		final NormalizedPlanarFace result = new NormalizedPlanarFace();
		result.xmin = Float.MAX_VALUE;
		result.xmax = -Float.MAX_VALUE;
		result.ymin = Float.MAX_VALUE;
		result.ymax = -Float.MAX_VALUE;

		final float[] vertex = new float[3];

		// Convex faces give n-2 fan triangles, concave ones a third of their tessellated index
		// count.
		final int triangleCount = isPlanar ? edgeCount - 2 : tessIndices[faceIndex].length / 3;
		int o = 0;
		result.vertices = new float[2 * (3 * triangleCount)];
		if (hasUVMap)
			result.texCoords = new float[result.vertices.length];
		// read two components from 3D vector and bound to face's bounding
		// box
		for (int i = 0; i < triangleCount; i++)
			for (int j = 0; j < 3; j++) {
				// vertex start index
				int vci = isPlanar ? 3 * verticesIdx[vertexIndex0 + (j == 0 ? 0 : i + j)]
						: 3 * tessIndices[faceIndex][3 * i + j];
				// The second component of the transformed corner is discarded; the first and the
				// negated third become the 2D x and y.
				basis.multiply3(vertices[vci++], vertices[vci++], vertices[vci++], vertex);
				vertex[2] = -vertex[2];

				// store projected vertex and update face's bounding box.
				result.vertices[o] = vertex[0];
				result.vertices[o + 1] = vertex[2];
				result.xmin = Math.min(result.xmin, vertex[0]);
				result.ymin = Math.min(result.ymin, vertex[2]);
				result.xmax = Math.max(result.xmax, vertex[0]);
				result.ymax = Math.max(result.ymax, vertex[2]);

				// copy texture coordinates if present
				if (hasUVMap) {
					// 2D (texcoords start index)
					int tci = isPlanar ? 2 * indices[1][vertexIndex0 + (j == 0 ? 0 : i + j)]
							: 2 * tessTexCoordIndices[faceIndex][3 * i + j];

					result.texCoords[o] = (texCoords[tci++]);
					result.texCoords[o + 1] = (texCoords[tci++]);
				}
				o += 2;
			}
		// normalize vertices to the face's bounding box
		for (int i = 0; i < result.vertices.length; i += 2) {
			// Scaling uses the extent gathered above. Example: xmin 2 and xmax 6 map x = 3 to
			// 0.25.
			result.vertices[i] = (result.vertices[i] - result.xmin) / (result.xmax - result.xmin);
			result.vertices[i + 1] = (result.vertices[i + 1] - result.ymin) / (result.ymax - result.ymin);
		}
		return result;
	}

	/**
	 * Returns the position within the face, not the absolute index, of its lowest edge; a face
	 * whose normal has a y component above 0.999 in magnitude, a nearly horizontal face, returns
	 * 0.
	 */
	public static final int findLowestEdgeIndex(final Face face) {
		final C3DBufferGeometry geometry = face.getGeometry();
		if (Math.abs(geometry.getNormals()[face.getIndex()].c[1]) > 0.999f)
			return 0;

		// find lowest edge
		Edge lowest = geometry.getComponents().getEdges()[face.getFirstEdgeIndex()];
		for (int i = face.getFirstEdgeIndex() + 1; i < face.getFirstEdgeIndex()
				+ face.getEdgeCount(); i++)
			lowest = getLowerEdge(lowest, geometry.getComponents().getEdges()[i]);
		return lowest.getIndex();
	}

	/**
	 * Picks the edge with the smaller lowest endpoint y; ties go to the smaller highest y, and a
	 * full tie keeps a. Example: a spans y 0..2 and b spans y 0..1, both minima are 0, so b wins
	 * on its lower maximum.
	 */
	private static Edge getLowerEdge(final Edge a, final Edge b) {
		assert a.getContainer() == b.getContainer();
		final float[] v = a.getContainer().getVertexAttr()[0];
		final float y0 = v[3 * a.getVertexIndex(0) + 1], y1 = v[3 * a.getVertexIndex(1) + 1];
		final float lowerA = Math.min(y0, y1);
		final float y2 = v[3 * b.getVertexIndex(0) + 1], y3 = v[3 * b.getVertexIndex(1) + 1];
		final float lowerB = Math.min(y2, y3);

		if (lowerA < lowerB)
			return a;
		else if (lowerB < lowerA)
			return b;
		// compare higher y values too
		else if (Math.max(y0, y1) <= Math.max(y2, y3))
			return a;
		else
			return b;
	}

	/**
	 * Any-hit test of the untransformed mesh that stops at the first intersected triangle.
	 */
	public boolean intersectsRay(final Vector3Df origin, final Vector3Df direction) {
		final float[] vertices = container.getVertexAttr()[0];
		final int[] vertexIndices = container.getIndices()[0];
		final int[] vertexIndexSizes = container.getFaces()[0];
		final HoleHelper holeHelper = getHoleHelper();
		final int faceCount = vertexIndexSizes.length;
		// getTessIndices runs tessellation first, which fills the addVertices field read directly
		// in the loop below.
		final int[][] tesselatedIndices = getTessIndices();
		final Vector3Df a = trivectors[0], b = trivectors[1], c = trivectors[2];
		int offset = 0;
		for (int i = 0; i < faceCount; i++) {
			if (!holeHelper.isUnfilledHole(i)) {
				if (isConcave(i)) {
					final int[] indices = tesselatedIndices[i];
					for (int t = 0; t < indices.length; t += 3) {
						C3DGLUTessellator.getTessVertex(indices[t], vertices, addVertices[i], a.c);
						C3DGLUTessellator.getTessVertex(indices[t + 1], vertices, addVertices[i], b.c);
						C3DGLUTessellator.getTessVertex(indices[t + 2], vertices, addVertices[i], c.c);
						if (IntersectionUtilities.rayTriangle3D(origin, direction, a, b, c,
								tmpIsect2).type == RayTriangle3DResult.Type.INTERSECTING)
							return true;
					}
				} else if (vertexIndexSizes[i] != 1 && vertexIndexSizes[i] != 2) {
					// This branch handles convex faces of three or more corners; one- and
					// two-corner faces have no triangle and are passed over.
					final int triangleCount = vertexIndexSizes[i] - 2;
					for (int t = 0; t < triangleCount; t++) {
						a.set(vertices, 3 * vertexIndices[offset]);
						b.set(vertices, 3 * vertexIndices[offset + t + 1]);
						c.set(vertices, 3 * vertexIndices[offset + t + 2]);
						if (IntersectionUtilities.rayTriangle3D(origin, direction, a, b, c,
								tmpIsect2).type == RayTriangle3DResult.Type.INTERSECTING)
							return true;
					}
				}
			}
			offset += vertexIndexSizes[i];
		}
		return false;
	}

	/**
	 * Picks a point on a face by one of three rules and then projects it onto the face surface:
	 * faces with holes use the centroid of their largest tessellated triangle, concave faces the
	 * mean of a convexified outline, and other faces, as well as a failed convexification, the
	 * mean of their corners.
	 */
	public Vector3Df getSamplingPosOnFace(final int faceIndex, final IC3DConvexifier convexifier) {
		Vector3Df pos = null;
		final Face face = getFace(faceIndex);
		final List<Vector3Df> verticesList = face.getVerticesList();
		int vertexCount = face.getEdgeCount();
		if (getHoleHelper().hasHoles(face.getIndex())) {
			// center of the largest triangle of the tessellation
			final int[][] tesselatedIndices = getTessIndices();
			final float[][] addVerts = getAddVertices();
			final float[] vertices = container.getVertexAttr()[0];
			final Vector3Df[] tri = { new Vector3Df(), new Vector3Df(), new Vector3Df() };
			final int count = tesselatedIndices[faceIndex].length;
			// maxArea starts at -1 so the first triangle is taken even when every triangle has
			// zero area.
			float maxArea = -1;
			pos = new Vector3Df();
			for (int t = 0; t < count; t += 3) {
				for (int j = 0; j < 3; j++)
					C3DGLUTessellator.getTessVertex(tesselatedIndices[faceIndex][t + j], vertices,
							addVerts[faceIndex], tri[j].c);
				final float area = GeometryUtilities.areaTriangle(tri[0], tri[1], tri[2], null);
				if (area > maxArea) {
					maxArea = area;
					pos.set(tri[0]);
					pos = pos.add(tri[1], pos).add(tri[2], pos);
					pos.mul(1.0f / 3, pos);
				}
			}
		} else if (isConcave(faceIndex)) {
			// center of the convexified face in the face's plane
			final Vector3Df tmp = new Vector3Df();
			// The plane transformation maps the face into a plane through its first corner, where
			// the x and z components form the 2D outline handed to the convexifier; its inverse
			// maps the averaged point back.
			final Matrix4x4f planeTransformation = BasisUtilities.createPlaneTransformation(face.getNormal(),
					getEdge(faceIndex, 0).getVertex(0).getPosition(tmp));
			final float[] polygon = new float[2 * vertexCount];
			for (int j = 0; j < vertexCount; j++) {
				planeTransformation.multiply4v(verticesList.get(j), tmp);
				polygon[j * 2 + 0] = tmp.c[0];
				polygon[j * 2 + 1] = tmp.c[2];
			}
			final float[] convex = convexifier.convexify(polygon);
			if (convex != null) {
				vertexCount = convex.length / 2;
				float x = 0;
				float z = 0;
				for (int j = 0; j < vertexCount; j++) {
					x += convex[j * 2 + 0];
					z += convex[j * 2 + 1];
				}
				pos = new Vector3Df(x / vertexCount, 0, z / vertexCount);
				try {
					planeTransformation.createInverse(null).multiply4v(pos, pos);
				} catch (final NoninvertibleTransformException e) {
					e.printStackTrace();
				}
			}
		}
		if (pos == null) {
			// average of the face's vertices
			pos = new Vector3Df();
			for (final Vector3Df vertex : verticesList)
				pos.add(vertex, pos);
			pos.mul(1.0f / vertexCount, pos);
		}
		// project onto the face
		final RayIntersectionResult result = new RayIntersectionResult();
		// The projection casts a ray from 100 times the normal above the point back along the
		// reversed normal; if it misses, the unprojected point is returned.
		face.getRayIntersection(null, null, IntersectionModeRay.OBJECT, pos.add(face.getNormal().mul(100.0f)),
				face.getNormal().negate(null), result);
		if (result.data.size() > 0)
			pos.set(result.data.get(0).isect);
		return pos;
	}

	/**
	 * Returns a sampling point with y = 0, cached until update(). In order: the mean of all
	 * corners if there is a single convex face or that mean lies inside some face outline in x and
	 * z; otherwise the face whose corner mean lies nearest, using its convexified outline when
	 * concave, else its corner mean.
	 */
	public Vector3Df getSamplingPosInXZPlane(final IC3DConvexifier convexifier) {
		if (attrSamplingPoint != null)
			return attrSamplingPoint;
		final float[] vertices = container.getVertexAttr()[0];
		final int[] vertexIndices = container.getIndices()[0];
		final int[] vertexIndexSizes = container.getFaces()[0];
		final int faceCount = vertexIndexSizes.length;
		assert faceCount > 0;
		// center of all vertices in the xz plane
		final Vector3Df center = new Vector3Df();
		// Corners are summed per reference, so a vertex shared by several faces weighs more;
		// offset ends as the total corner count, which is the divisor.
		int offset = 0;
		for (int i = 0; i < faceCount; i++) {
			for (int j = 0; j < vertexIndexSizes[i]; j++) {
				final int vctIndex = 3 * vertexIndices[offset + j];
				center.c[0] += vertices[vctIndex + 0];
				center.c[2] += vertices[vctIndex + 2];
			}
			offset += vertexIndexSizes[i];
		}
		center.c[0] /= (float) offset;
		center.c[2] /= (float) offset;
		if (faceCount == 1 && !isConcave(0)) {
			attrSamplingPoint = center;
			return attrSamplingPoint;
		}
		// use the center if it lies inside one of the faces
		double[] xs = new double[16];
		// Scratch outlines start at 16 entries and grow when a face has more corners; the polygon
		// test reads only the first n.
		double[] zs = new double[16];
		offset = 0;
		for (int i = 0; i < faceCount; i++) {
			final int n = vertexIndexSizes[i];
			if (xs.length < n) {
				xs = new double[n];
				zs = new double[n];
			}
			for (int j = 0; j < n; j++) {
				final int vctIndex = 3 * vertexIndices[offset + j];
				xs[j] = vertices[vctIndex + 0];
				zs[j] = vertices[vctIndex + 2];
			}
			if (OverlapUtilities.pointPolygon2D(xs, zs, center.c[0], center.c[2], n)) {
				attrSamplingPoint = center;
				return attrSamplingPoint;
			}
			offset += n;
		}
		// otherwise pick the face whose center is nearest
		final float[] distances = new float[faceCount];
		// Finds the face whose corner mean lies nearest to the overall mean.
		int nearest = 0;
		offset = 0;
		for (int i = 0; i < faceCount; i++) {
			final int n = vertexIndexSizes[i];
			final Vector3Df faceCenter = new Vector3Df();
			for (int j = 0; j < n; j++) {
				final int vctIndex = 3 * vertexIndices[offset + j];
				faceCenter.c[0] += vertices[vctIndex + 0];
				faceCenter.c[2] += vertices[vctIndex + 2];
			}
			faceCenter.c[0] /= (float) n;
			faceCenter.c[2] /= (float) n;
			distances[i] = center.distance(faceCenter);
			if (distances[i] < distances[nearest])
				nearest = i;
			offset += n;
		}
		// The tolerance is relative; if the nearest distance is 0, the candidates reduce to the
		// nearest face itself.
		final float epsilon = 0.001f * distances[nearest];
		final IntList candidates = new IntList();
		for (int i = 0; i < faceCount; i++)
			if (i == nearest || Math.abs(distances[i] - distances[nearest]) < epsilon)
				candidates.add(i);
		// among equally near faces prefer the one closest to the middle index
		int chosen = candidates.getFirst();
		// Among near-equal candidates the one whose index is closest to faceCount/2 wins, the
		// earlier one on a tie. Example: with five faces and candidates 0 and 3, middle is 2, so 3
		// with difference 1 is chosen.
		if (candidates.size() > 1) {
			final int middle = faceCount / 2;
			int minDiff = Integer.MAX_VALUE;
			for (int k = 0; k < candidates.size(); k++) {
				final int diff = Math.abs(middle - candidates.get(k));
				if (diff < minDiff) {
					chosen = candidates.get(k);
					minDiff = diff;
				}
			}
		}
		// start is the first corner position of the chosen face.
		final int n = vertexIndexSizes[chosen];
		int start = 0;
		for (int i = 0; i < chosen; i++)
			start += vertexIndexSizes[i];
		if (isConcave(chosen)) {
			final float[] polygon = new float[2 * n];
			for (int j = 0; j < n; j++) {
				final int vctIndex = 3 * vertexIndices[start + j];
				polygon[j * 2 + 0] = vertices[vctIndex + 0];
				polygon[j * 2 + 1] = vertices[vctIndex + 2];
			}
			final float[] convex = convexifier.convexify(polygon);
			if (convex != null) {
				final int m = convex.length / 2;
				float x = 0;
				float z = 0;
				for (int j = 0; j < m; j++) {
					x += convex[j * 2 + 0];
					z += convex[j * 2 + 1];
				}
				attrSamplingPoint = new Vector3Df(x / m, 0, z / m);
				return attrSamplingPoint;
			}
		}
		// center of the chosen face
		attrSamplingPoint = new Vector3Df();
		// Fallback: the corner mean of the chosen face in x and z.
		for (int j = 0; j < n; j++) {
			final int vctIndex = 3 * vertexIndices[start + j];
			attrSamplingPoint.c[0] += vertices[vctIndex + 0];
			attrSamplingPoint.c[2] += vertices[vctIndex + 2];
		}
		attrSamplingPoint.c[0] /= (float) n;
		attrSamplingPoint.c[2] /= (float) n;
		return attrSamplingPoint;
	}

	/**
	 * Area-weighted mean of the face centroids, leaving out faces the hole helper marks as inner;
	 * their area is not subtracted. Example: areas 2 and 6 with centroids at x = 0 and x = 4 give
	 * x = 3 over an area of 8.
	 */
	@Override
	public Tuple2<Vector3D, Double> getCenterOfMassAndArea() {
		double area = 0;
		final Vector3D centerOfMass = new Vector3D();
		for (int i = 0; i < getFaceCount(); i++)
			if (!getHoleHelper().isInner(i)) {
				final Tuple2<Vector3D, Double> faceResult = getFace(i).getCenterOfMassAndArea();
				centerOfMass.addEq(faceResult.left.mulEq(faceResult.right.doubleValue()));
				area += faceResult.right;
			}
		// Below a total area of 1e-4 the weights carry no information, so the plain centroid of
		// the position array is returned with that small area.
		if (area < 1e-4f) {
			// degenerate: use the centroid of all vertices
			final float[] vertices = new float[getVertexCount() * 3];
			copyVertices(vertices, 0);
			final Vector3Df centroid = new Vector3Df();
			GeometryUtilities.centroid3D(vertices, 0, vertices.length, centroid.c);
			return new Tuple2<Vector3D, Double>(centroid.toVector3D(), area);
		}
		centerOfMass.divEq(area);
		return new Tuple2<Vector3D, Double>(centerOfMass, area);
	}

	/**
	 * Wraps one index into the position array; within a Components snapshot one Vertex object
	 * serves each face and edge referring to that index.
	 */
	public final class Vertex extends Component {
		private final int vertexIndex;

		Vertex(final int index, final Components components) {
			super(components);
			vertexIndex = index;
		}

		@Override
		public int getIndex() {
			return vertexIndex;
		}

		/**
		 * Copies the position into vDst, or into a new vector when vDst is null, and returns it.
		 */
		public Vector3Df getPosition(Vector3Df vDst) {
			if (vDst == null)
				vDst = new Vector3Df();
			final float[] vertices = container.getVertexAttr()[0];
			vDst.set(vertices, 3 * vertexIndex);
			return vDst;
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			if (bb == null) {
				final float[] vertices = container.getVertexAttr()[0];
				final C3DBoundingBox b = new C3DBoundingBox();
				b.add(vertices[3 * vertexIndex], vertices[3 * vertexIndex + 1], vertices[3 * vertexIndex + 2]);
				bb = b;
			}
			return bb;
		}

		@Override
		public int getFaceCount() {
			return 0;
		}

		/**
		 * A vertex responds to CONTAINS_COMPONENTS when its transformed position lies in the unit
		 * box; results may be null for a pure test.
		 */
		@Override
		public boolean getIntersection(final C3DContext context, final float[] matrix,
				final IntersectionMode mode, final Collection<IC3DIntersectableObject> results) {
			final float[] vertices = container.getVertexAttr()[0];
			final float[][] three = trivertices;
			if (mode == IntersectionMode.CONTAINS_COMPONENTS) {
				// test if vertex is in box
				Utilities3D.applyMatrix(matrix, vertices, 3 * vertexIndex, three[0]);
				if (OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, three[0])) {
					if (results != null)
						results.add(this);
					return true;
				}
			}
			return false;
		}

		/**
		 * A vertex counts as hit by the ray when it lies in the selection volume of matrix; the
		 * recorded distance is (position − origin)·direction, the ray parameter when direction has
		 * unit length.
		 */
		@Override
		public boolean getRayIntersection(C3DContext context, float[] matrix, IntersectionModeRay mode,
				Vector3Df origin, Vector3Df direction, RayIntersectionResult result) {
			if (getIntersection(context, matrix, IntersectionMode.CONTAINS_COMPONENTS, null)) {
				final float[] vertices = container.getVertexAttr()[0];
				final float three[][] = trivertices;
				three[0][0] = vertices[3 * vertexIndex];
				three[0][1] = vertices[3 * vertexIndex + 1];
				three[0][2] = vertices[3 * vertexIndex + 2];
				final Vector3Df pos = new Vector3Df(three[0]);
				result.add(this, pos.sub(origin).dot(direction), pos, 1);
				return true;
			}
			return false;
		}

		@Override
		public int getVertexCount() {
			return 1;
		}

		@Override
		public void copyVertices(final float[] dest, int offset) {
			final float[] vertices = container.getVertexAttr()[0];
			dest[offset++] = vertices[3 * vertexIndex];
			dest[offset++] = vertices[3 * vertexIndex + 1];
			dest[offset++] = vertices[3 * vertexIndex + 2];
		}

		@Override
		public void copyVertices(final double[] dest, int offset, final C3DOrigin<?> o) {
			final float[] vertices = container.getVertexAttr()[0];
			dest[offset++] = o.render2wcX(vertices[3 * vertexIndex]);
			dest[offset++] = o.render2wcY(vertices[3 * vertexIndex + 1]);
			dest[offset++] = o.render2wcZ(vertices[3 * vertexIndex + 2]);
		}

		/**
		 * Writes three floats from offset into this vertex's position and reports the single
		 * change to the container before the general update.
		 */
		@Override
		public void updateVertices(final float[] vertices, int offset) {
			final float[] dest = container.getVertexAttr()[0];
			bb = null;
			dest[3 * vertexIndex] = vertices[offset++];
			dest[3 * vertexIndex + 1] = vertices[offset++];
			dest[3 * vertexIndex + 2] = vertices[offset++];
			container.updateSubComponent(this);
			container.update();
		}

		/**
		 * Double offsets are added to float storage, then the geometry's derived caches are
		 * cleared.
		 */
		@Override
		public void relocate(double x, double y, double z) {
			final float[] vertices = container.getVertexAttr()[0];
			bb = null;
			vertices[3 * vertexIndex] += x;
			vertices[3 * vertexIndex + 1] += y;
			vertices[3 * vertexIndex + 2] += z;
			C3DBufferGeometry.this.update();
		}

		/**
		 * Writes into the marker buffer at span start plus the vertex index, following the
		 * one-marker-per-position layout of fillVertexBuffers; other buffer kinds are ignored and
		 * out-of-range writes are swallowed by the catch.
		 */
		@Override
		public void updateBufferWithValue(final C3DContext context, final C3DBufferObjects[] buffers,
				final BuffersToBufferObjectSpan bufIdx, final int bufferIndex, final Type cId,
				final float value) {
			// assumes this (Vertex) has bufIdx Type.MARKERS only
			try {
				if (bufferIndex != Buffers.MARKERS.ordinal())
					return;
				if (bufIdx.getBegin(bufferIndex) + bufIdx.getEnd(bufferIndex) == 0)
					return; // not yet touched BO
				final int begin = bufIdx.getBegin(bufferIndex) + vertexIndex;
				buffers[bufferIndex].getBufferObject(cId).replace(begin, begin + 1, value);
			} catch (final ArrayIndexOutOfBoundsException e) {
				return;
			}
		}

		/**
		 * A point has no orientation, so the plain Cartesian basis is returned.
		 */
		@Override
		public Matrix4x4f getBasisTransformation() {
			return BasisUtilities.CARTESIAN_BASIS;
		}

		public Image getTypeImage(final ImageSize imageSize) {
			return ImageRegistry.getPluginImage(Activator.ID,
					imageSize == ImageSize.SMALL_16x16 ? "/icons/CE-sceneEditor-vertex.svg"
							: "/icons/CE-inspector-vertex.svg");
		}

		@Override
		public String getTypeLabel() {
			return I18N.VERTEX_INDEX_getIndex.value(getIndex());
		}

		public String getMultiTypeLabel() {
			return I18N.VERTICES.value();
		}

		/**
		 * Sort keys order faces (6001), edges (6002) and vertices (6003).
		 */
		public float getTypeSortKey() {
			return 6003;
		}

		@Override
		public boolean intersectsRay(final Vector3Df origin, final Vector3Df direction) {
			return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
		}
	}

	/**
	 * One polygon of the mesh, addressed by face index, the position of its first corner in
	 * vertexIndices and its first entry in the face buffers.
	 */
	public final class Face extends Component implements IC3DCompositeObject, IC3DCenterOfMassProvider {
		private final int faceIndex, firstVertexIndex;
		private int bufferIndex;

		/**
		 * buffidx is the face's first entry in the face buffers, or -1 when the snapshot was built
		 * without offsets. Example: after a convex quad taking 6 entries, the next face starts at
		 * 6.
		 */
		Face(final int fi, final int fvi, final int buffidx, final Components components) {
			super(components);
			faceIndex = fi;
			firstVertexIndex = fvi;
			bufferIndex = buffidx;
		}

		@Override
		public int getIndex() {
			return faceIndex;
		}

		/**
		 * Corner positions and edge positions coincide, so the first corner position is also the
		 * absolute index of the face's first edge.
		 */
		public int getFirstEdgeIndex() {
			return firstVertexIndex;
		}

		public int getEdgeCount() {
			return container.getFaces()[0][faceIndex];
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			if (bb == null) {
				final float[] vertices = container.getVertexAttr()[0];
				final int[] vertexIndices = container.getIndices()[0];
				final int[] vertexIndexSizes = container.getFaces()[0];
				// bound
				final C3DBoundingBox b = new C3DBoundingBox();
				for (int i = 0; i < vertexIndexSizes[faceIndex]; i++) {
					final int vctIndex = 3 * vertexIndices[firstVertexIndex + i];
					b.add(vertices[vctIndex], vertices[vctIndex + 1], vertices[vctIndex + 2]);
				}
				bb = b;
			}
			return bb;
		}

		@Override
		public int getFaceCount() {
			return 1;
		}

		/**
		 * Answers component picking: a face whose corners are all inside the unit box is reported
		 * whole; otherwise its edges are asked, the closing edge left out for open polylines, and
		 * the result says whether any of them hit.
		 */
		@Override
		public boolean getIntersection(final C3DContext context, final float[] matrix,
				final IntersectionMode mode, final Collection<IC3DIntersectableObject> results) {
			final float[] vertices = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			final float[][] three = trivertices;
			// vertex inclusion test, collect
			if (mode == IntersectionMode.CONTAINS_COMPONENTS) {
				boolean allInside = true;
				for (int i = 0; i < vertexIndexSizes[faceIndex]; i++) {
					Utilities3D.applyMatrix(matrix, vertices, 3 * vertexIndices[firstVertexIndex + i],
							three[0]);
					if (!OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, three[0])) {
						allInside = false;
						break;
					}
				}
				if (allInside) {
					results.add(this);
					return true;
				}
				// check all edges
				boolean any = false;
				final int offset = firstVertexIndex;
				final int correction = getIsClosedPolygon() ? 0 : -1;
				for (int i = 0; i < vertexIndexSizes[faceIndex] + correction; i++)
					any |= getComponents().getEdges()[offset + i].getIntersection(context, matrix, mode,
							results);
				return any;
			}
			return false;
		}

		@Override
		public boolean getRayIntersection(C3DContext context, float[] transformation, IntersectionModeRay mode,
				Vector3Df ray_o, Vector3Df ray_d, RayIntersectionResult result) {
			final float[] vertices = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			final int[][] tesselatedIndices = getTessIndices();
			final float[][] addVertices = getAddVertices();
			// The reported object is this face when the mesh has more than one face and the mode
			// is not OBJECT; otherwise the container stands for the hit.
			final IC3DIntersectableObject v = C3DBufferGeometry.this.getFaceCount() != 1
					&& (mode != IntersectionModeRay.OBJECT) ? this
							: container;
			boolean any = false;
			// COMPONENTS first collects edge and vertex hits through the edges and still tests the
			// surface afterwards; OBJECT goes straight to the surface; other modes return false.
			switch (mode) {
				case OBJECT:
					break;
				case COMPONENTS: {
					// check all edges
					final int offset = firstVertexIndex;
					final int correction = getIsClosedPolygon() ? 0 : -1;

					for (int i = 0; i < vertexIndexSizes[faceIndex] + correction; i++)
						any |= getComponents().getEdges()[offset + i].getRayIntersection(context,
								transformation, mode, ray_o, ray_d, result);
					break;
				}
				default:
					return any;
			}
			// skip unfilled holes
			if (getHoleHelper().isUnfilledHole(getIndex()))
				return false;
			// Check for Concave faces
			if (isConcave(faceIndex)) {
				// The first tessellated triangle the ray crosses ends the search; the hit point is
				// rebuilt as a + u(b − a) + v(c − a) from the weights in tmpIsect.
				final int[] indices = tesselatedIndices[faceIndex];
				final int vertexCount = indices.length;
				for (int t = 0; t < vertexCount; t = t + 3) {
					for (int i = 0; i < 3; i++)
						C3DGLUTessellator.getTessVertex(indices[t + i], vertices, addVertices[faceIndex],
								trivectors[i].c);
					if (IntersectionUtilities.rayTriangle3D(ray_o, ray_d, trivectors[0], trivectors[1],
							trivectors[2], tmpIsect).type == RayTriangle3DResult.Type.INTERSECTING) {
						final Vector3Df u = trivectors[1].sub(trivectors[0]);
						final Vector3Df v2 = trivectors[2].sub(trivectors[0]);
						final Vector3Df curResultIsec = trivectors[0].add(u.mul(tmpIsect.tuv[1]))
								.addEq(v2.mul(tmpIsect.tuv[2]));
						// The recorded direction is normalize(normalize(c − a) × normalize(b −
						// a)), a normal of the hit triangle whose sign follows the corner order.
						final Vector3Df e0 = u.normalize(), e2 = v2.normalize().cross(e0).normalize();
						result.add(v, tmpIsect.tuv[0], curResultIsec, e2);
						return true;
					}
				}
			} else {
				// Convex faces test fan triangles (0, t+1, t+2) in the same way.
				final int vertexCount = vertexIndexSizes[faceIndex] - 2;
				for (int t = 0; t < vertexCount; t++) {
					for (int i = 0; i < 3; i++) {
						final int index = 3 * vertexIndices[firstVertexIndex + (i == 0 ? 0 : t + i)];
						trivectors[i].set(vertices, index);
					}
					if (IntersectionUtilities.rayTriangle3D(ray_o, ray_d, trivectors[0], trivectors[1],
							trivectors[2], tmpIsect).type == RayTriangle3DResult.Type.INTERSECTING) {
						final Vector3Df u = trivectors[1].sub(trivectors[0]);
						final Vector3Df v2 = trivectors[2].sub(trivectors[0]);
						final Vector3Df curResultIsec = trivectors[0].add(u.mul(tmpIsect.tuv[1]))
								.addEq(v2.mul(tmpIsect.tuv[2]));
						final Vector3Df e0 = trivectors[1].sub(trivectors[0]).normalize(),
								e2 = trivectors[2].sub(trivectors[0]).normalize().cross(e0).normalize();
						result.add(v, tmpIsect.tuv[0], curResultIsec, e2);
						return true;
					}
				}
			}
			return any;
		}

		public Edge getEdge(final int index) {
			return getComponents().getEdges()[firstVertexIndex + index];
		}

		/**
		 * Without a texture channel dst is returned unchanged, a fresh vector when it was null.
		 */
		public Vector3Df getTexcoord(final int i, Vector3Df dst) {
			if (dst == null)
				dst = new Vector3Df();
			if (getContainer().getVertexAttr().length > 1) {
				final float[] tca = getContainer().getVertexAttr()[1];
				final int texidx = getContainer().getIndices()[1][getFirstEdgeIndex() + i];
				dst.set(tca[texidx * 2], tca[texidx * 2 + 1], 0.0f);
			}
			return dst;
		}

		public Vertex getVertex(final int i) {
			return getComponents().getVertices()[container.getIndices()[0][firstVertexIndex + i]];
		}

		/**
		 * Passes no nearest-corner hint, so the edge shortcut in extrapolateTexcoord is skipped.
		 */
		public Vector3Df interpolateTexcoord(final Vector3Df p) {
			return extrapolateTexcoord(p, null, -1);
		}

		/**
		 * Largest rate of change of u and of v per unit distance: for each corner the step to the
		 * next corner, and for corner 0 also unit steps along x, y and z evaluated through
		 * extrapolateTexcoord; dst receives the smallest u and v at the corners. Example: an edge
		 * of length 2 whose coordinates go from (0,0) to (1,0) gives a rate of (0.5, 0).
		 */
		public Vector3Df calcMaxTexcoordDerivatives(final Vector3Df dst) {
			float maxU = -Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
			dst.set(Float.MAX_VALUE, Float.MAX_VALUE, 0);
			{ // ensure that dst holds the lowest texcoords
				final Vector3Df p0 = new Vector3Df();
				final Vector3Df p1 = new Vector3Df();
				final Vector3Df texA = new Vector3Df();
				final Vector3Df texB = new Vector3Df();
				for (int e = 0; e < getEdgeCount(); e++) {
					final Vector3Df p = getTexcoord(e, p0);
					final Vector3Df v = getVertex(e).getPosition(p1);
					// calculate min
					if (p.c[0] < dst.c[0])
						dst.c[0] = p.c[0];
					if (p.c[1] < dst.c[1])
						dst.c[1] = p.c[1];
					// Corner 0 runs four probes, the other corners one.
					for (int i = 0; i < (e == 0 ? 4 : 1); i++) {
						// get other point
						final Vector3Df p2, v2;
						if (i == 0) {
							final int index = (e + 1) % getEdgeCount();
							p2 = getTexcoord(index, texA);
							v2 = getVertex(index).getPosition(texB);
						} else { // project offsets in every direction
							// Probe directions: i = 1 steps along x, 2 along y, 3 along z.
							final Vector3Df offset = new Vector3Df(1, 0, 0);
							if (i == 2)
								offset.set(0, 1, 0);
							if (i == 3)
								offset.set(0, 0, 1);
							v2 = v.add(offset, texA);
							p2 = extrapolateTexcoord(v2, v, e);
						}
						// calc derivative
						final float distance = v.distance(v2);
						// Rates are signed, so a decreasing coordinate gives a negative rate and
						// the largest signed value is kept.
						final Vector3Df derivative = p2.sub(p, texA).mul(1 / distance, texB);
						if (derivative.c[0] > maxU)
							maxU = derivative.c[0];
						if (derivative.c[1] > maxV)
							maxV = derivative.c[1];
					}
				}
			}
			return new Vector3Df(maxU, maxV, 0);
		}

		/**
		 * Writes the position of the face corner nearest to rayPoint into dst and returns dst; for
		 * a face without corners dst is left unchanged.
		 */
		Vector3Df findNearestVertex(final Vector3Df rayPoint, final Vector3Df dst) {
			float nearestDistance = Float.MAX_VALUE;
			final Vector3Df nearestVertex = dst;
			for (int vs = 0; vs < getEdgeCount(); vs++) {
				final Vector3Df p0 = getVertex(vs).getPosition(findNearestVertexTmp);
				final float tmpDist = p0.distance(rayPoint);
				if (tmpDist < nearestDistance) {
					nearestDistance = tmpDist;
					nearestVertex.set(p0);
				}
			}
			return nearestVertex;
		}

		/**
		 * Texture coordinate at v3f, which may lie outside the face. With a nearest-corner hint, a
		 * direction running along an edge at that corner is interpolated on that edge; otherwise a
		 * ray dropped along the normal onto the nearest corner picks a triangle there, and v3f's
		 * barycentric weights in it blend that triangle's texture coordinates. A texture channel
		 * is required.
		 */
		public Vector3Df extrapolateTexcoord(final Vector3Df v3f, Vector3Df nearestVertex,
				final int nearestIndex) {
			final float[] vertices = container.getVertexAttr()[0];
			final float[] texCoords = container.getVertexAttr()[1];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] texCoordIndices = container.getIndices()[1];
			final int[] vertexIndexSizes = container.getFaces()[0];
			final int[][] tesselatedIndices = getTessIndices();
			final int[][] tesselatedTexCoordIndices = getTessTexCoordIndices();
			final float[][] addVertices = getAddVertices();
			final float[][] addTexCoords = getAddTexCoords();

			// texture coords change in line with vertices direction
			if ((nearestVertex != null) && (nearestIndex != -1)) {
				final Vector3Df dir = v3f.sub(getVertex(nearestIndex).getPosition(trivectors2[1]), trivectors2[0])
						.normalize();
				// i = 0 checks the edge starting at the corner, i = 1 the edge ending there.
				for (int i = 0; i < 2; i++) {
					final Edge nearEdge = i == 0 ? getEdge(nearestIndex)
							: getEdge(MathUtilities.moduloSymmetric(nearestIndex - 1, getEdgeCount()));
					final Vector3Df e = nearEdge.getVertex(0).getPosition(trivectors[0]),
							edge = nearEdge.getVertex(1).getPosition(trivectors[1])
									.sub(e, trivectors[2]).normalize();
					final float dot = dir.dot(edge);
					// if the direction runs along the edge, interpolate on the edge
					if (Math.abs(dot) > 0.9999f)
						return nearEdge.interpolateTexcoords(v3f, null);
				}
			}

			final Vector3Df normal = getNormal();

			if (nearestVertex == null)
				nearestVertex = findNearestVertex(v3f, extrapolateTexcoordTmp[0]);

			// The ray starts one normal away from the nearest corner and points back along the
			// normal, so it lands on the face near that corner.
			final Vector3Df rayPoint = nearestVertex.add(normal),
					dirRayPoint = normal.negate(null), tmpVertex = new Vector3Df();
			float minDistanceFactor = 0.01f;

			if (isConcave(faceIndex)) {
				final int[] indices = tesselatedIndices[faceIndex];
				final int vertexCount = indices.length;
				for (int t = 0; t < vertexCount; t = t + 3) {
					for (int i = 0; i < 3; i++)
						C3DGLUTessellator.getTessVertex(indices[t + i], vertices, addVertices[faceIndex],
								trivectors[i].c);

					// Triangles with area below 1e-3 are passed over.
					if (IntersectionUtilities.rayTriangle3D(rayPoint, dirRayPoint, trivectors[0],
							trivectors[1], trivectors[2], minDistanceFactor, tmpIsect).type == RayTriangle3DResult.Type.INTERSECTING
							&& !(GeometryUtilities.areaTriangle(trivectors[0], trivectors[1], trivectors[2],
									null) < 1e-3f)) {
						// textureCoords
						C3DGLUTessellator.getTessTexCoord(tesselatedTexCoordIndices[faceIndex][t + 0], texCoords,
								addTexCoords[faceIndex], trivectors2[0].c);
						C3DGLUTessellator.getTessTexCoord(tesselatedTexCoordIndices[faceIndex][t + 1], texCoords,
								addTexCoords[faceIndex], trivectors2[1].c);
						C3DGLUTessellator.getTessTexCoord(tesselatedTexCoordIndices[faceIndex][t + 2], texCoords,
								addTexCoords[faceIndex], trivectors2[2].c);
						// The weights blend the three texture coordinates; the sum is formed in
						// shared scratch vectors and handed to a new Vector3Df.
						final Vector3Df bary = calcBarycentricCoords(trivectors, v3f,
								extrapolateTexcoordTmp[1]);
						return new Vector3Df(
								trivectors2[0].mul(bary.c[0], extrapolateTexcoordTmp[6])
										.add(trivectors2[1].mul(bary.c[1], extrapolateTexcoordTmp[5]),
												extrapolateTexcoordTmp[4])
										.add(trivectors2[2].mul(bary.c[2], extrapolateTexcoordTmp[3]),
												extrapolateTexcoordTmp[2]));
					}
				}
			} else {
				final int vertexCount = vertexIndexSizes[faceIndex] - 2;
				for (int t = 0; t < vertexCount; t++) {
					for (int j = 0; j < 3; j++) {
						final int vctIndex = 3 * vertexIndices[firstVertexIndex + (j == 0 ? 0 : t + j)];
						trivectors[j].set(vertices, vctIndex);
					}

					if (IntersectionUtilities.rayTriangle3D(rayPoint, dirRayPoint, trivectors[0],
							trivectors[1], trivectors[2], minDistanceFactor, tmpIsect).type == RayTriangle3DResult.Type.INTERSECTING
							&& !(GeometryUtilities.areaTriangle(trivectors[0], trivectors[1], trivectors[2],
									null) < 1e-3f)) {
						final Vector3Df bary = calcBarycentricCoords(trivectors, v3f,
								extrapolateTexcoordTmp[1]);
						for (int j = 0; j < 3; j++) {
							final int texCoordIndex = 2 * texCoordIndices[firstVertexIndex
									+ (j == 0 ? 0 : t + j)];
							trivectors2[j].set(texCoords[texCoordIndex], texCoords[texCoordIndex + 1], 0);
						}
						return new Vector3Df(
								trivectors2[0].mul(bary.c[0], extrapolateTexcoordTmp[6])
										.add(trivectors2[1].mul(bary.c[1], extrapolateTexcoordTmp[5]),
												extrapolateTexcoordTmp[4])
										.add(trivectors2[2].mul(bary.c[2], extrapolateTexcoordTmp[3]),
												extrapolateTexcoordTmp[2]));
					}
				}
			}
			// With no triangle hit, the fresh tmpVertex comes back unchanged.
			return tmpVertex;
		}

		/**
		 * Weights from sub-triangle areas: (p,b,c), (p,c,a) and (p,a,b), each divided by the full
		 * area measured against the same normal. Example: p at a gives (1,0,0), p at the midpoint
		 * of bc gives (0, 0.5, 0.5).
		 */
		Vector3Df calcBarycentricCoords(final Vector3Df[] trivertices, final Vector3Df p,
				final Vector3Df dst) {
			final Vector3Df a = trivertices[0], b = trivertices[1], c = trivertices[2];
			final Vector3Df normal = b.sub(a, calcBarycentricCoordsTmp[2])
					.cross(c.sub(a, calcBarycentricCoordsTmp[1]), calcBarycentricCoordsTmp[0]).normalize();
			final float fullArea = GeometryUtilities.areaTriangle(a, b, c, normal);
			dst.set(GeometryUtilities.areaTriangle(p, b, c, normal) / fullArea,
					GeometryUtilities.areaTriangle(p, c, a, normal) / fullArea,
					GeometryUtilities.areaTriangle(p, a, b, normal) / fullArea);
			return dst;
		}

		/**
		 * A face's sub-objects are its edges, one per corner.
		 */
		@Override
		public int getSubObjectCount() {
			return container.getFaces()[0][faceIndex];
		}

		@Override
		public IC3DMutableObject getSubObject(final int index) {
			return getComponents().getEdges()[firstVertexIndex + index];
		}

		@Override
		public int getVertexCount() {
			return container.getFaces()[0][faceIndex];
		}

		/**
		 * Three floats per corner in face order; a vertex used twice is written twice.
		 */
		@Override
		public void copyVertices(final float[] dest, int offset) {
			final float[] vertices = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				int j = 3 * vertexIndices[firstVertexIndex + vs];
				dest[offset++] = vertices[j];
				dest[offset++] = vertices[j + 1];
				dest[offset++] = vertices[j + 2];
			}
		}

		/**
		 * Two floats per corner; does nothing without a texture channel.
		 */
		public void copyTexcoords(final float[] dest, int offset) {
			if (container.getVertexAttr().length <= 1 || container.getIndices().length <= 1)
				return;
			float[] texCoords;
			int[] texCoordIndices;
			texCoords = container.getVertexAttr()[1];
			texCoordIndices = container.getIndices()[1];
			final int[] vertexIndexSizes = container.getFaces()[0];
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				int j = 2 * texCoordIndices[firstVertexIndex + vs];
				dest[offset++] = texCoords[j];
				dest[offset++] = texCoords[j + 1];
			}
		}

		@Override
		public void copyVertices(final double[] dest, int offset, final C3DOrigin<?> o) {
			final float[] vertices = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				final int ind = 3 * vertexIndices[firstVertexIndex + vs];
				dest[offset++] = o.render2wcX(vertices[ind]);
				dest[offset++] = o.render2wcY(vertices[ind + 1]);
				dest[offset++] = o.render2wcZ(vertices[ind + 2]);
			}
		}

		/**
		 * New vectors per corner, so callers may transform them in place, as
		 * getCenterOfMassAndArea does.
		 */
		public ArrayList<Vector3Df> getVerticesList() {
			final ArrayList<Vector3Df> res = new ArrayList<Vector3Df>();
			final float[] vertices = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];

			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				final int ind = 3 * vertexIndices[firstVertexIndex + vs];
				res.add(new Vector3Df(vertices[ind], vertices[ind + 1], vertices[ind + 2]));
			}
			return res;
		}

		public List<Vector3Df> getTexcoordsList() {
			if (container.getVertexAttr().length <= 1)
				return null;
			final List<Vector3Df> res = new ArrayList<>();
			final float[] texCoords = container.getVertexAttr()[1];
			final int[] texCoordIndices = container.getIndices()[1];
			final int[] vertexIndexSizes = container.getFaces()[0];
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				final int index = 2 * texCoordIndices[firstVertexIndex + vs];
				res.add(new Vector3Df(texCoords[index], texCoords[index + 1], 0));
			}
			return res;
		}

		/**
		 * Arithmetic mean of the corners; a face without corners returns the zero vector.
		 */
		public Vector3Df getCenterPosition() {
			final List<Vector3Df> vertices = getVerticesList();
			final Vector3Df centerPosition = new Vector3Df(0, 0, 0);
			if (vertices.size() > 0) {
				for (final Vector3Df vertex : vertices)
					vertex.add(centerPosition, centerPosition);

				centerPosition.mul(1.0f / vertices.size(), centerPosition);
				return centerPosition;
			} else
				return centerPosition;
		}

		/**
		 * For a planar face that does not self-intersect, the corners are moved into the plane
		 * frame and the shoelace formulas give signed area and centroid, which is mapped back;
		 * otherwise, or when the frame cannot be inverted, the corner mean and areaPolygon3D are
		 * returned.
		 */
		@Override
		public Tuple2<Vector3D, Double> getCenterOfMassAndArea() {
			final int vCount = getVertexCount();
			final List<Vector3Df> vertices = getVerticesList();
			if (!isSelfIntersecting(faceIndex) && isPlanar()) {
				// calculate center of mass and area of flat 3D polygons.
				final Matrix4x4 transformation = BasisUtilities.createPlaneTransformationD(
						getNormal().toVector3D(), getVertex(0).getPosition(null).toVector3D());
				final Matrix4x4 inverseDst = new Matrix4x4();
				final Matrix4x4 transformationInverse;
				try {
					transformationInverse = transformation.createInverse(inverseDst);
				} catch (final NoninvertibleTransformException e) {
					e.printStackTrace();
					return new Tuple2<Vector3D, Double>(getCenterPosition().toVector3D(),
							(double) GeometryUtilities.areaPolygon3D(vertices));
				}
				// transform vertices to XZ plane using transformation matrix
				for (int vs = 0; vs < vCount; vs++)
					transformation.multiply4v(vertices.get(vs), vertices.get(vs));

				final Vector3D centerOfMass = new Vector3D();
				double m = 0;
				// calculate center of mass parts
				for (int vs = 0; vs < vCount; vs++) {
					// Shoelace terms on the flattened x and z. Example: the unit square (0,0),
					// (1,0), (1,1), (0,1) gives terms 0, 1, 1, 0, area 1 and centroid sums 3 and
					// 3, so the centroid is (0.5, 0.5) after dividing by 6 times the area.
					final double x0 = vertices.get(vs).c[0], y0 = vertices.get(vs).c[2],
							x1 = vertices.get(((vs + 1) % vCount)).c[0],
							y1 = vertices.get(((vs + 1) % vCount)).c[2], l = x0 * y1 - x1 * y0;
					m += l;
					centerOfMass.c[0] += (x0 + x1) * l;
					centerOfMass.c[2] += (y0 + y1) * l;
				}
				// The area is signed by the winding; dividing the sums by the signed area yields
				// the same centroid for both windings, and the magnitude is returned.
				final double area = m * 0.5;

				// A near-zero area falls back to the corner mean.
				if (Math.abs(area) < 1e-4f)
					return new Tuple2<Vector3D, Double>(getCenterPosition().toVector3D(), Math.abs(area));
				centerOfMass.divEq(area * 6.0);
				transformationInverse.multiply4v(centerOfMass, centerOfMass);
				return new Tuple2<Vector3D, Double>(centerOfMass, Math.abs(area));
			}
			return new Tuple2<Vector3D, Double>(getCenterPosition().toVector3D(),
					(double) GeometryUtilities.areaPolygon3D(vertices));
		}

		/**
		 * Reads three floats per corner in face order; where a vertex occurs twice the later write
		 * wins.
		 */
		@Override
		public void updateVertices(final float[] vertices, int offset) {
			final float[] dest = container.getVertexAttr()[0];
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			bb = null;
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				final int j = 3 * vertexIndices[firstVertexIndex + vs];
				dest[j] = vertices[offset++];
				dest[j + 1] = vertices[offset++];
				dest[j + 2] = vertices[offset++];
			}
			container.update();
		}

		/**
		 * Moves each corner's vertex through Vertex.relocate, which also clears the geometry
		 * caches.
		 */
		@Override
		public void relocate(double x, double y, double z) {
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];
			bb = null;
			for (int vs = 0; vs < vertexIndexSizes[faceIndex]; vs++) {
				int vi = vertexIndices[firstVertexIndex + vs];
				getComponents().vertices[vi].relocate(x, y, z);
			}
			C3DBufferGeometry.this.update();
		}

		/**
		 * Applies the value to the face's edges, which pass it on to their vertex markers, and
		 * then to the face's triangles in the face buffer span.
		 */
		@Override
		public void updateBufferWithValue(final C3DContext context, final C3DBufferObjects[] buffers,
				final BuffersToBufferObjectSpan bufIdx, final int bufferIndex, final Type cId,
				final float value) {
			try {
				final int[] vertexIndexSizes = container.getFaces()[0];
				// call subobjects
				for (int i = 0; i < vertexIndexSizes[faceIndex]; i++)
					getComponents().getEdges()[firstVertexIndex + i].updateBufferWithValue(context, buffers,
							bufIdx, bufferIndex, cId, value);
				// set for face
				if (bufferIndex == Buffers.NV3D.ordinal()
						|| bufferIndex == Buffers.TNV3D.ordinal()
						|| bufferIndex == Buffers.TV3D.ordinal()) {
					if (bufIdx.getBegin(bufferIndex) + bufIdx.getEnd(bufferIndex) == 0)
						return; // not yet touched BO
					// triangularization
					final int offset = bufIdx.getBegin(bufferIndex) + this.bufferIndex;
					// The triangle range starts at span start plus this face's buffer offset and
					// covers its tessellated size. Example: a triangle after a convex quad covers
					// entries from 6 up to 9.
					final int tessededFaceSize = getTesselatedFaceSize(faceIndex);
					buffers[bufferIndex].getBufferObject(cId).replace(offset, offset + tessededFaceSize,
							value);
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
			}
		}

		/**
		 * Frame built from the face's first corner.
		 */
		@Override
		public Matrix4x4f getBasisTransformation() {
			return getBasis(faceIndex, firstVertexIndex, firstVertexIndex);
		}

		public Image getTypeImage(final ImageSize imageSize) {
			return ImageRegistry.getPluginImage(Activator.ID,
					imageSize == ImageSize.SMALL_16x16 ? "/icons/CE-sceneEditor-face.svg"
							: "/icons/CE-inspector-face.svg");
		}

		/**
		 * The debug branch lists vertex and texture indices per corner.
		 */
		@Override
		public String getTypeLabel() {
			if (!DBG)
				return I18N.FACE_INDEX_getIndex.value(getIndex());
			else { // debug information
				String str = "Face " + getIndex() + "( VertInd: ";
				int[] vertexIndices = getContainer().getIndices()[0],
						texCoordIndices = (getContainer().getIndices().length > 1
								? getContainer().getIndices()[1]
								: null);
				// get vertex indices
				for (int i = 0; i < getVertexCount(); i++)
					str += vertexIndices[getFirstEdgeIndex() + i] + ", ";
				// texture indices
				if (texCoordIndices != null) {
					str += " TexInd: ";
					for (int i = 0; i < getVertexCount(); i++)
						str += texCoordIndices[getFirstEdgeIndex() + i] + ", ";
				}
				return str + ")";
			}
		}

		public String getMultiTypeLabel() {
			return I18N.FACES.value();
		}

		public float getTypeSortKey() {
			return 6001.0f;
		}

		@Override
		public boolean intersectsRay(final Vector3Df origin, final Vector3Df direction) {
			return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
		}

		/**
		 * True when an edge of the face has origIdx at one end, which means the face uses that
		 * vertex.
		 */
		public boolean hasVertexIdx(final int origIdx) {
			for (int i = 0; i < getEdgeCount(); i++)
				if (getComponents().getEdges()[i + getFirstEdgeIndex()].getVertex(0)
						.getIndex() == origIdx
						|| getComponents().getEdges()[i + getFirstEdgeIndex()].getVertex(1)
								.getIndex() == origIdx)
					return true;
			return false;
		}

		/**
		 * get all inner holes of this face
		 */
		public Set<Face> getHoles() {
			// Hole faces come from the hole helper by face index; the set is empty when none are
			// listed.
			final HoleHelper holeHelper = getHoleHelper();
			final IntList holes = holeHelper.getHoles(faceIndex);
			final Set<Face> res = new HashSet<>();
			if (holes != null) {
				// add neccessary faces
				for (int i = 0; i < holes.size(); i++)
					res.add(getComponents().getFaces()[holes.get(i)]);
			}
			return res;
		}

		/**
		 * Corner position of the vertex within the face, the first occurrence, or -1.
		 */
		public int findVertexIdxPosition(final int origIdx) {
			for (int i = 0; i < getEdgeCount(); i++)
				if (getComponents().getEdges()[i + getFirstEdgeIndex()].getVertex(0)
						.getIndex() == origIdx)
					return i;
			return -1;
		}

		/**
		 * Tests an absolute edge index. Example: a face whose first edge is 4 with three corners
		 * owns 4, 5 and 6.
		 */
		public boolean hasEdgeIdx(final int parameter) {
			if (parameter < getFirstEdgeIndex() || parameter >= getFirstEdgeIndex() + getEdgeCount())
				return false;
			return true;
		}

		public Vector3Df getNormal() {
			return getNormals()[getIndex()];
		}

		/**
		 * Upright means the normal makes an angle strictly between 45 and 135 degrees with +Y.
		 * Example: (1,0,0) is upright, (0,1,0) is not.
		 */
		public boolean isUpright() {
			final Vector3Df faceNormal = getNormal();
			final double faceAngle = faceNormal.angle(yUnitVect);
			// vertical face
			if ((faceAngle > uprightFaceNormalMinAngle) && (faceAngle < uprightFaceNormalMaxAngle))
				return true;
			return false;
		}

		public boolean isPlanar() {
			return isPlanar(0.1f);
		}

		/**
		 * One or two corners are not planar and three always are; otherwise each corner's
		 * projection on the normal must lie within epsilon of the first one's. Example: normal
		 * (0,1,0), epsilon 0.1 and heights 0, 0, 0.05, 0 pass.
		 */
		public boolean isPlanar(final float epsilon) {
			final Vector3Df normal = getNormal();
			final List<Vector3Df> vertices = getVerticesList();
			if (vertices.size() <= 2)
				return false;
			else if (vertices.size() == 3)
				return true;
			else {
				final float planeHessP = vertices.get(0).dot(normal);
				for (int i = 1; i < vertices.size(); i++) {
					final float p = vertices.get(i).dot(normal);
					if (Math.abs(p - planeHessP) > epsilon)
						return false;
				}
				return true;
			}
		}

		/**
		 * The normals must lie within normalEpsilon of each other as vectors, so opposite normals
		 * fail, and the centers' offset along this normal must stay within coplanarEpsilon.
		 */
		public boolean isCoplanar(final Face otherFace, final float normalEpsilon,
				final float coplanarEpsilon) {
			final Vector3Df normal = getNormal();
			if (normal.distance(otherFace.getNormal()) > normalEpsilon)
				return false;
			final Vector3Df centerPos = getCenterPosition();
			final float correction = (otherFace.getCenterPosition().sub(centerPos))
					.directionalComponent(normal);
			if (Math.abs(correction) > coplanarEpsilon)
				return false;
			return true;
		}

		/**
		 * check whether this face is coplanar with another, regardless of the normal direction
		 */
		public boolean isCoplanarBiDir(final Face _other, final float epsilon) {
			return isCoplanarBiDir(_other.getNormal(), _other.getVertex(0).getPosition(null), epsilon);
		}

		/**
		 * Accepts parallel or opposite normals with |dot| at least 1 − epsilon and measures the
		 * offset along this normal from this face's first corner. Example: epsilon 0.01 requires
		 * |dot| of 0.99 or more.
		 */
		public boolean isCoplanarBiDir(final Vector3Df otherNormal, final Vector3Df otherPos,
				final float epsilon) {
			final Vector3Df normal = getNormal();
			if (Math.abs(normal.dot(otherNormal)) < 1.0 - epsilon)
				return false;
			float correction = (otherPos.sub(getVertex(0).getPosition(null))).directionalComponent(normal);
			if (Math.abs(correction) > epsilon)
				return false;
			return true;
		}
	}

	/**
	 * One corner-to-next segment of a face; two faces sharing a segment each hold their own Edge.
	 */
	public final class Edge extends Component implements IC3DCompositeObject {
		/**
		 * bufferIndex is the edge's first entry in the wireframe span, two entries per edge;
		 * relativePositionInFace is its corner position within the face.
		 */
		private final int faceIndex, vertex0Index, vertex1Index, bufferIndex, relativePositionInFace;

		Edge(final int faceIndex, final int v0i, final int v1i, final int bufferIndex,
				final int relativePositionInFace, final Components components) {
			super(components);
			this.faceIndex = faceIndex;
			vertex0Index = v0i;
			vertex1Index = v1i;
			this.bufferIndex = bufferIndex;
			this.relativePositionInFace = relativePositionInFace;
		}

		/**
		 * The index is relative to the face; getAbsoluteIndex gives the position in the edge
		 * array.
		 */
		@Override
		public int getIndex() {
			return relativePositionInFace;
		}

		/**
		 * Unit direction from vertex 0 to vertex 1, written into v3f or into a new vector.
		 */
		public Vector3Df getDirection(Vector3Df v3f) {
			if (v3f == null)
				v3f = new Vector3Df();

			final float[] vertexAttribute = container.getVertexAttr()[0];

			for (int i = 0; i < 3; i++)
				v3f.c[i] = vertexAttribute[3 * vertex1Index + i] - vertexAttribute[3 * vertex0Index + i];

			return v3f.normalize();
		}

		/**
		 * Degenerate here means another edge of the same face has the same end positions, in
		 * either order, within 1e-5.
		 */
		public boolean isDegenerate() {
			// check if some other edge has the same position
			for (int i = 0; i < getContainer().getFaces()[0][faceIndex]; i++) {
				final Edge edge2 = getEdge(faceIndex, i);
				if ((edge2 != this) && edge2.comparePositions(this))
					return true;
			}
			return false;
		}

		public int getAbsoluteIndex() {
			return getComponents().faces[faceIndex].getFirstEdgeIndex() + relativePositionInFace;
		}

		/**
		 * Same container and same vertex pair in either order.
		 */
		public boolean compareIndices(Edge other) {
			if ((getContainer() == other.getContainer()) && (((other.getVertexIndex(0) == getVertexIndex(0))
					&& (other.getVertexIndex(1) == getVertexIndex(1)))
					|| (other.getVertexIndex(1) == getVertexIndex(0))
							&& (other.getVertexIndex(0) == getVertexIndex(1))))
				return true;
			return false;
		}

		public boolean compareIndicesOrdered(Edge other) {
			if (!((getContainer() == other.getContainer())
					&& (other.getVertexIndex(0) == getVertexIndex(0))
					&& (other.getVertexIndex(1) == getVertexIndex(1))))
				return false;
			return true;
		}

		/**
		 * Uses the shared scratch vectors, hence the thread assertion.
		 */
		public float getLength() {
			assert EXE.isSWTThread();
			return getVertex(0).getPosition(tmpVec_comparePositions[0])
					.distance(getVertex(1).getPosition(tmpVec_comparePositions[1]));
		}

		public boolean comparePositions(Edge other) {
			assert EXE.isSWTThread();
			if (getContainer() != other.getContainer())
				return false;
			else {
				final Vector3Df vec1 = getVertex(0).getPosition(tmpVec_comparePositions[0]),
						vec2 = getVertex(1).getPosition(tmpVec_comparePositions[1]),
						vec3 = other.getVertex(0).getPosition(tmpVec_comparePositions[2]),
						vec4 = other.getVertex(1).getPosition(tmpVec_comparePositions[3]);
				// End positions match within 1e-5 either straight or crossed.
				final boolean doVec1DoVec3 = vec1.distance(vec3) < 1e-5f;
				final boolean doVec2DoVec4 = vec2.distance(vec4) < 1e-5f;
				final boolean doVec2DoVec3 = vec2.distance(vec3) < 1e-5f;
				final boolean doVec1DoVec4 = vec1.distance(vec4) < 1e-5f;
				return doVec1DoVec3 && doVec2DoVec4 || doVec2DoVec3 && doVec1DoVec4;
			}
		}

		public boolean hasVertexIdx(final int origIdx) {
			if (getVertexIndex(0) == origIdx || getVertexIndex(1) == origIdx)
				return true;
			return false;
		}

		public Face getFace() {
			return getComponents().getFaces()[faceIndex];
		}

		public int getFaceIndex() {
			return faceIndex;
		}

		public Vertex getVertex(final int i) {
			return getComponents().getVertices()[i == 0 ? vertex0Index : vertex1Index];
		}

		/**
		 * i is a vertex index, not 0 or 1: vertex 0 is returned unless i equals its index.
		 * Example: for edge (5, 9), 5 gives 9 and 7 gives 5.
		 */
		public Vertex getOtherVertex(final int i) {
			return getComponents().getVertices()[i == vertex0Index ? vertex1Index : vertex0Index];
		}

		public Vector3Df getOtherVertexPosition(final int i) {
			return getComponents().getVertices()[i == vertex0Index ? vertex1Index : vertex0Index]
					.getPosition(null);
		}

		public int getVertexIndex(final int i) {
			return i == 0 ? vertex0Index : vertex1Index;
		}

		public int getRelativePositionInFace() {
			return relativePositionInFace;
		}

		/**
		 * Texture index at this edge's start corner for i = 0, otherwise at the next corner,
		 * wrapping to the face start. Example: in a four-corner face, the edge at position 3 with
		 * i = 1 reads corner 0.
		 */
		public int getTexcoordIndex(final int i) {
			return container.getIndices()[1][getFace().getFirstEdgeIndex()
					+ ((getRelativePositionInFace() + (i == 0 ? 0 : 1)) % getFace().getEdgeCount())];
		}

		public Vector3Df getTexcoord(final int i, Vector3Df dst) {
			if (dst == null)
				dst = new Vector3Df();
			final int texcoordIndex = getTexcoordIndex(i);
			// An index of -1 is treated as no texture coordinate and leaves dst unchanged.
			if (texcoordIndex != -1 && getContainer().getVertexAttr().length > 1) {
				final float[] tca = getContainer().getVertexAttr()[1];
				dst.set(tca[texcoordIndex * 2], tca[texcoordIndex * 2 + 1], 0.0f);
			}
			return dst;
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			if (bb == null) {
				final float[] vertices = container.getVertexAttr()[0];
				final C3DBoundingBox b = new C3DBoundingBox();
				b.add(vertices[3 * vertex0Index], vertices[3 * vertex0Index + 1],
						vertices[3 * vertex0Index + 2]);
				b.add(vertices[3 * vertex1Index], vertices[3 * vertex1Index + 1],
						vertices[3 * vertex1Index + 2]);
				bb = b;
			}
			return bb;
		}

		@Override
		public int getFaceCount() {
			return 0;
		}

		/**
		 * INTERSECTS_OBJECT tests the transformed segment against the unit box;
		 * CONTAINS_COMPONENTS reports the edge when both endpoints are inside and otherwise lets
		 * each endpoint report itself. results may be null.
		 */
		@Override
		public boolean getIntersection(final C3DContext context, final float[] matrix,
				final IntersectionMode mode, final Collection<IC3DIntersectableObject> results) {
			final float[] vertices = container.getVertexAttr()[0];
			final float[][] three = trivertices;
			switch (mode) {
				case INTERSECTS_OBJECT:
					// test line against box intersection, else return
					Utilities3D.applyMatrix(matrix, vertices, 3 * vertex0Index, three[0]);
					Utilities3D.applyMatrix(matrix, vertices, 3 * vertex1Index, three[1]);
					if (OverlapUtilities.lineBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, three[0], three[1])) {
						if (results != null)
							results.add(this);
						return true;
					}
					break;
				case CONTAINS_COMPONENTS:
					// test if vertexes are in box
					Utilities3D.applyMatrix(matrix, vertices, 3 * vertex0Index, three[0]);
					boolean v0Inside = OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c,
							three[0]);
					if (v0Inside) {
						Utilities3D.applyMatrix(matrix, vertices, 3 * vertex1Index, three[0]);
						boolean v1Inside = OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c,
								three[0]);
						if (v1Inside) {
							if (results != null)
								results.add(this);
							return true;
						}
					}
					boolean hit = false;
					hit |= getComponents().getVertices()[vertex0Index].getIntersection(context, matrix, mode,
							results);
					hit |= getComponents().getVertices()[vertex1Index].getIntersection(context, matrix, mode,
							results);
					return hit;
			}
			return false;
		}

		@Override
		public boolean getRayIntersection(C3DContext context, float[] matrix, IntersectionModeRay mode,
				Vector3Df ray_o, Vector3Df ray_d, RayIntersectionResult result) {
			// Answers COMPONENTS only. Endpoint hits take precedence; without them an edge
			// overlapping the selection box is recorded from the closest approach between the ray
			// and the edge line.
			if (mode == IntersectionModeRay.COMPONENTS) {
				boolean isect = false;
				isect |= getComponents().getVertices()[vertex0Index].getRayIntersection(context, matrix, mode,
						ray_o, ray_d, result);
				isect |= getComponents().getVertices()[vertex1Index].getRayIntersection(context, matrix, mode,
						ray_o, ray_d, result);
				if (isect)
					return true;
				if (getIntersection(context, matrix, IntersectionMode.INTERSECTS_OBJECT, null)) {
					final float[] vertices = container.getVertexAttr()[0];
					trivectors[0].set(vertices, 3 * vertex0Index);
					trivectors[1].set(vertices, 3 * vertex1Index);
					trivectors[1].sub(trivectors[0], trivectors[2]);
					IntersectionUtilities.lineLine3D(ray_o, ray_d, trivectors[0], trivectors[2],
							tmpResult);
					// lineLine3D supplies the ray parameter t0 and the point p1 that are recorded.
					result.add(this, tmpResult.t0, new Vector3Df(tmpResult.p1), 0.1f);
					return true;
				}
			}
			return false;
		}

		@Override
		public int getSubObjectCount() {
			return 2;
		}

		@Override
		public IC3DMutableObject getSubObject(final int index) {
			return getComponents().getVertices()[(index == 0 ? vertex0Index : vertex1Index)];
		}

		@Override
		public int getVertexCount() {
			return 2;
		}

		@Override
		public void copyVertices(final float[] dest, int offset) {
			getComponents().getVertices()[vertex0Index].copyVertices(dest, offset);
			getComponents().getVertices()[vertex1Index].copyVertices(dest, offset + 3);
		}

		@Override
		public void copyVertices(final double[] dest, int offset, final C3DOrigin<?> o) {
			getComponents().getVertices()[vertex0Index].copyVertices(dest, offset, o);
			getComponents().getVertices()[vertex1Index].copyVertices(dest, offset + 3, o);
		}

		/**
		 * Six floats, three per endpoint; each endpoint update notifies the container, which is
		 * notified once more here.
		 */
		@Override
		public final void updateVertices(final float[] vertices, int offset) {
			bb = null;
			getComponents().getVertices()[vertex0Index].updateVertices(vertices, offset);
			getComponents().getVertices()[vertex1Index].updateVertices(vertices, offset + 3);
			container.update();
		}

		@Override
		public void relocate(double x, double y, double z) {
			bb = null;
			getComponents().getVertices()[vertex0Index].relocate(x, y, z);
			getComponents().getVertices()[vertex1Index].relocate(x, y, z);
			C3DBufferGeometry.this.update();
		}

		/**
		 * Passes the value to both endpoint markers, then writes this edge's two wireframe entries
		 * and, if it is its face's first edge, repaints its first entry with the hover colour as
		 * the geometry-level update does.
		 */
		@Override
		public void updateBufferWithValue(final C3DContext context, final C3DBufferObjects[] buffers,
				final BuffersToBufferObjectSpan bufIdx, final int bufferIdx, final Type cId,
				final float value) {
			try {
				getComponents().getVertices()[vertex0Index].updateBufferWithValue(context, buffers, bufIdx,
						bufferIdx, cId, value);
				getComponents().getVertices()[vertex1Index].updateBufferWithValue(context, buffers, bufIdx,
						bufferIdx, cId, value);
				if (bufferIdx == Buffers.WIREFRAME.ordinal()) {
					if (bufIdx.getBegin(bufferIdx) + bufIdx.getEnd(bufferIdx) == 0)
						return; // not yet touched BO
					final int begin = bufIdx.getBegin(bufferIdx) + bufferIndex;
					buffers[bufferIdx].getBufferObject(cId).replace(begin, begin + 2, value);

					// highlight first vertex of polygon
					final int[] vertexIndices = container.getIndices()[0];
					final Face face = getFace();
					final int offset = face.getFirstEdgeIndex();
					// The first edge is recognised by its vertex pair matching the face's first
					// two corners.
					if ((vertexIndices[offset] == vertex0Index) && (vertexIndices[offset + 1] == vertex1Index))
						buffers[bufferIdx].getBufferObject(cId).replace(begin, begin + 1,
								HighlightColor.HOVER.getFloat());
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				return;
			}
		}

		/**
		 * Same wireframe write as updateBufferWithValue, without touching the endpoint markers.
		 */
		public void updateBufferWithValueOnlyEdge(final C3DContext context, final C3DBufferObjects[] buffers,
				final BuffersToBufferObjectSpan bufIdx, final int bufferIdx, final Type cId,
				final float value) {
			try {
				if (bufferIdx == Buffers.WIREFRAME.ordinal()) {
					if (bufIdx.getBegin(bufferIdx) + bufIdx.getEnd(bufferIdx) == 0)
						return; // not yet touched BO
					final int begin = bufIdx.getBegin(bufferIdx) + bufferIndex;
					buffers[bufferIdx].getBufferObject(cId).replace(begin, begin + 2, value);

					// highlight first vertex of polygon
					final int[] vertexIndices = container.getIndices()[0];
					final Face face = getFace();
					final int offset = face.getFirstEdgeIndex();
					if ((vertexIndices[offset] == vertex0Index) && (vertexIndices[offset + 1] == vertex1Index))
						buffers[bufferIdx].getBufferObject(cId).replace(begin, begin + 1,
								HighlightColor.HOVER.getFloat());
				}
			} catch (final ArrayIndexOutOfBoundsException e) {
				return;
			}
		}

		@Override
		public Matrix4x4f getBasisTransformation() {
			return getBasisTransformation(true);
		}

		/**
		 * Frame along the edge direction; for closed polygons an edge found in more than one face
		 * has its direction negated when a component is negative. Example: (0,-1,0) becomes
		 * (0,1,0).
		 */
		public Matrix4x4f getBasisTransformation(final boolean closedPolygon) {
			final Vector3Df dir = getDirection(null);
			final boolean singleEdge = C3DBufferGeometry.findFacesFromEdge(C3DBufferGeometry.this, this)
					.size() <= 1;
			if (closedPolygon && !singleEdge)
				if ((dir.x() < 0) || (dir.y() < 0) || (dir.z() < 0))
					dir.mulEq(-1);
			return BasisUtilities.createBasis(dir);
		}

		/**
		 * The up axis comes from the face normal.
		 */
		public Matrix4x4f getBasisTransformationFaceNormalUp() {
			return BasisUtilities.createBasis(getDirection(null), getFace().getNormal());
		}

		public Image getTypeImage(final ImageSize imageSize) {
			return ImageRegistry.getPluginImage(Activator.ID,
					imageSize == ImageSize.SMALL_16x16 ? "/icons/CE-sceneEditor-edge.svg"
							: "/icons/CE-inspector-edge.svg");
		}

		@Override
		public String getTypeLabel() {
			if (DBG && getContainer().getVertexAttr().length >= 2)
				return "Edge (Index " + getIndex() + " txa " + getTexcoordIndex(0) + " ("
						+ getTexcoord(0, null).c[0] + ", " + getTexcoord(0, null).c[1] + " txb "
						+ getTexcoordIndex(1) + " (" + getTexcoord(1, null).c[0] + ", "
						+ getTexcoord(1, null).c[1] + ")";
			else
				return I18N.EDGE_INDEX_getIndex.value(getIndex());
		}

		public String getMultiTypeLabel() {
			return I18N.EDGES.value();
		}

		public float getTypeSortKey() {
			return 6002f;
		}

		@Override
		public boolean intersectsRay(final Vector3Df origin, final Vector3Df direction) {
			return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, direction);
		}

		/**
		 * Linear texture coordinate interpolation along this edge.
		 */
		public Vector3Df interpolateTexcoords(final Vector3Df pointOnLine, final Vector3Df dst) {
			// The interpolation factor f is the projection of (point − v0) on the unit edge
			// direction divided by the edge length, 0 at v0 and 1 at v1; the result is tc0(1 − f)
			// + tc1·f. Example: on an edge of length 4, a point 1 unit from v0 gives f = 0.25;
			// points off the segment extrapolate.
			final Vector3Df v0 = getVertex(0).getPosition(tmp1);
			final Vector3Df v1 = getVertex(1).getPosition(tmp2);
			final float dist01 = v0.distance(v1);
			final float factor = v1.sub(v0, tmp3)
					.normalize()
					.dot(pointOnLine.sub(v0, tmp4).mul(1 / dist01));
			// tmp1 and tmp2 are reused for the texture coordinates once the positions are no
			// longer needed, so f has to be computed first.
			final Vector3Df tc0 = getTexcoord(0, tmp1), tc1 = getTexcoord(1, tmp2);
			final Vector3Df res = dst != null ? dst : new Vector3Df();
			return tc1.mul(factor, tc1).add(tc0.mul(1f - factor, tc0), res);
		}
	}

	/**
	 * Snapshot of the component objects for the current topology: faces by face index, edges by
	 * corner position, vertices by vertex index.
	 */
	public final class Components {
		final Face[] faces;
		final Edge[] edges;
		final Vertex[] vertices;

		Components() {
			this(true);
		}

		/**
		 * buffidx true computes each face's face-buffer offset from the tessellated face sizes;
		 * false stores -1 instead.
		 */
		Components(final boolean buffidx) {
			final int[] vertexIndices = container.getIndices()[0];
			final int[] vertexIndexSizes = container.getFaces()[0];

			final int faceCount = getFaceCount();
			final int edgeCount = getEdgeCount();
			final int vertexCount = getVertexCount();

			faces = new Face[faceCount];
			edges = new Edge[edgeCount];

			int f = 0, e = 0, bufferIndex = 0;
			int vi = 0;
			// fill face & edge instances
			for (; f < faceCount; f++) {
				final int vi_next = vi + vertexIndexSizes[f];

				faces[f] = new Face(f, vi, buffidx ? 3 * bufferIndex : -1, this);

				// Each corner yields the edge to the next corner, the last closing to the first; e
				// advances by two so edge k starts at entry 2k of the wireframe span, as
				// fillEdgeBuffers writes it. Example: faces of 3 and 4 corners give edges at 0, 2,
				// 4 and at 6, 8, 10, 12.
				for (int vertexIdx = 0; vi < vi_next; vertexIdx++) {
					final int vi1 = vertexIndices[vi];
					final int vi2 = vertexIndices[vi < vi_next - 1 ? vi + 1 : vi_next - vertexIndexSizes[f]];

					edges[vi] = new Edge(f, vi1, vi2, e, vertexIdx, this);
					vi++;
					e += 2;
				}
				// The running offset counts triangles, and Face receives three times it.
				if (buffidx)
					bufferIndex += getTesselatedFaceSize(f) / 3;
			}

			// fill vertices
			vertices = new Vertex[vertexCount];
			for (int i = 0; i < vertexCount; i++)
				vertices[i] = new Vertex(i, this);
		}

		public Vertex[] getVertices() {
			return vertices;
		}

		public Edge[] getEdges() {
			return edges;
		}

		public Face[] getFaces() {
			return faces;
		}

		/**
		 * Every face is tested and hits accumulate in result, with no early exit.
		 */
		boolean getRayIntersection(C3DContext context, float[] matrix, IntersectionModeRay mode, Vector3Df ray_o,
				Vector3Df ray_d, RayIntersectionResult result) {
			boolean hit = false;
			for (Face f : faces)
				hit |= f.getRayIntersection(context, matrix, mode, ray_o, ray_d, result);
			return hit;
		}
	}

	/**
	 * Shared base of Face, Edge and Vertex: links a component to its geometry and snapshot and
	 * caches its own bounding box.
	 */
	public abstract class Component implements IC3DComponentObject, IC3DBufferObject, IMultiTypeLabelProvider {
		/**
		 * Cleared by the component's own updateVertices and relocate, not by
		 * C3DBufferGeometry.update().
		 */
		protected C3DBoundingBox bb;
		private final Components components;

		Component(final Components components) {
			this.components = components;
		}

		abstract public int getIndex();

		public final C3DBufferGeometry getGeometry() {
			return C3DBufferGeometry.this;
		}

		/**
		 * The cast is unchecked, so asking for the wrong container type fails at the call site.
		 */
		@SuppressWarnings("unchecked")
		public final <T extends IC3DGeometryContainer> T getContainer() {
			return (T) container;
		}

		@Override
		public final IC3DMutableObject getSuperObject() {
			return container;
		}

		/**
		 * Components write no buffers themselves; their data lives in the geometry's buffers,
		 * which they change through updateBufferWithValue.
		 */
		@Override
		public final boolean fillBuffers(final C3DContext context, final C3DBufferObjects[] buffers,
				BuffersToBufferObjectSpan bufIdx, BuffersToTypesSet tps,
				RefList<C3DBufferMaterial> texMatIdx, final FillType fillType, BuffersToBufferObjectSpan sizes) {
			// empty implementation
			return true;
		}

		@Override
		public void markUsedBuffers(BuffersToTypesSet required, boolean lightingSupported) {
		}

		@Override
		public final String toString() {
			return getTypeLabel();
		}

		@Override
		public final C3DOrigin<?> getOrigin() {
			return container.getOrigin();
		}
	}

	/**
	 * Re-resolves a component from a possibly stale snapshot by its indices against the current
	 * one, an edge by its face and position; other types give null.
	 */
	public static Component mapToCurrentComponent(Component other) {
		if (other instanceof Face)
			return other.getGeometry().getFace(other.getIndex());
		else if (other instanceof Edge)
			return other.getGeometry().getEdge(((Edge) other).getFaceIndex(),
					((Edge) other).getRelativePositionInFace());
		else if (other instanceof Vertex)
			return other.getGeometry().getVertex(other.getIndex());
		return null;
	}

	/**
	 * Face indices whose corner loop contains the pair in either orientation; a face is listed
	 * once even if it contains the pair several times.
	 */
	public static IntList findFacesFromEdge(final C3DBufferGeometry geometry, final int v0, final int v1) {
		final IntList res = new IntList();
		for (int faceIndex = 0; faceIndex < geometry.getFaceCount(); faceIndex++) {
			final int faceSize = geometry.getContainer().getFaces()[0][faceIndex];
			for (int edgeIndex = 0; edgeIndex < faceSize; edgeIndex++) {
				final Edge edge = geometry.getEdge(faceIndex, edgeIndex);
				if ((edge.getVertexIndex(0) == v0) && (edge.getVertexIndex(1) == v1)
						|| (edge.getVertexIndex(1) == v0) && (edge.getVertexIndex(0) == v1)) {
					res.add(faceIndex);
					break;
				}
			}
		}
		return res;
	}

	public static List<Face> findFacesFromEdge(final C3DBufferGeometry geometry, final Edge edge) {
		return findFacesFromEdge(geometry.getComponents(), edge, null);
	}

	/**
	 * reverseEdges, when given, receives one flag per face found, true when that face runs the
	 * edge from vertex 1 to vertex 0. Example: edge (2,5) in a face whose corners step from 5 to 2
	 * gives true.
	 */
	public static List<Face> findFacesFromEdge(final Components geometry, final Edge edge,
			BooleanList reverseEdges) {
		final List<Face> res = new ArrayList<Face>();
		final Face[] faces = geometry.getFaces();
		final Edge[] edges = geometry.getEdges();
		for (int faceIndex = 0; faceIndex < faces.length; faceIndex++)
			for (int edgeIndex = 0, vertexCount = faces[faceIndex].getEdgeCount(); edgeIndex < vertexCount; edgeIndex++) {
				final Edge curEdge = edges[faces[faceIndex].getFirstEdgeIndex() + edgeIndex];
				if ((edge.getVertexIndex(0) == curEdge.getVertexIndex(0))
						&& (edge.getVertexIndex(1) == curEdge.getVertexIndex(1))) {
					if (reverseEdges != null)
						reverseEdges.add(false);
					res.add(faces[faceIndex]);
					break;
				} else if ((edge.getVertexIndex(0) == curEdge.getVertexIndex(1))
						&& (edge.getVertexIndex(1) == curEdge.getVertexIndex(0))) {
					if (reverseEdges != null)
						reverseEdges.add(true);
					res.add(faces[faceIndex]);
					break;
				}
			}
		return res;
	}

	/**
	 * Face objects touching the vertex, collected through findFaceIdxFromVertex.
	 */
	public static Set<Face> findFacesFromVertex(final C3DBufferGeometry geometry, final Vertex vertex) {
		final Set<Face> res = new HashSet<>();
		for (final Integer index : findFaceIdxFromVertex(geometry, vertex))
			res.add(geometry.getFace(index));
		return res;
	}

	/**
	 * Walks the corner list face by face; on the first match the face is recorded and the walk
	 * jumps to the next face, so a face appears once.
	 */
	public static IntList findFaceIdxFromVertex(final C3DBufferGeometry geometry, final Vertex vertex) {
		final IntList res = new IntList();
		final int[] vertexIDs = geometry.getContainer().getIndices()[0],
				faceSizes = geometry.getContainer().getFaces()[0];
		int i = 0;
		final int origIdx = vertex.getIndex();
		for (int f = 0, n = faceSizes.length; f < n; f++) {
			final int end = i + faceSizes[f];
			for (; i < end; i++)
				if (vertexIDs[i] == origIdx) {
					res.add(f);
					// Setting i to end before the break lets the outer loop start the next face at
					// its first corner.
					i = end;
					break;
				}
		}
		return res;
	}
}
