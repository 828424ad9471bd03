/*
 * Keeps an axis-aligned box as six floats in ext: minimum x, y and z, then maximum x, y and z. It
 * starts from sentinel values that the first added point replaces, and grows from points, arrays
 * of coordinate triples or other boxes. After most mutations, a lazily created C3DBoundingBoxNode
 * wrapper is told to rebuildVBO. Corner queries fill eight vertices in a fixed order that the face
 * index table relies on. The frustum tests map those corners through a matrix and compare them
 * with a unit cube. Several methods write into static scratch arrays, including getVertices() with
 * no argument, so their results last only until the next such call.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.leaf.C3DBoundingBoxNode;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.util.TextUtilities;

public final class C3DBoundingBox {
	/**
	 * Six quads of corner indices into the order written by getVertices; built by the same factory
	 * as tmpIndices.
	 */
	private static final int[][] FACE_INDICES = C3DBoundingBox.createIndices();
	/**
	 * Shared scratch corners returned by getVertices(), so every caller of that overload sees the
	 * same eight objects.
	 */
	private static final Vector3Df[] VERTICES = C3DBoundingBox.createVertices();

	/**
	 * Order is minX, minY, minZ, maxX, maxY, maxZ. Min starts at +MAX and max at -MAX, so the
	 * first added point sets both, e.g. add(1,2,3) gives min = max = (1,2,3). On an empty box each
	 * extent is -MAX - MAX, which overflows to negative infinity.
	 */
	public float[] ext = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
			-Float.MAX_VALUE };
	/**
	 * False until a point or a valid box is added; reset clears it and set copies it.
	 */
	private boolean valid;
	/**
	 * Created on the first getC3DNode call and dropped by disposeC3DNode; while present it is
	 * asked to rebuildVBO after changes.
	 */
	private C3DBoundingBoxNode wrapper;

	public C3DBoundingBox() {
	}

	/**
	 * Copies the other box's extents and valid flag; a new box has no wrapper yet, so no rebuild
	 * happens.
	 */
	public C3DBoundingBox(final C3DBoundingBox ret) {
		this.set(ret);
	}

	/**
	 * Each whole x, y, z triple in the array is added; a null array leaves the box empty.
	 */
	public C3DBoundingBox(final float[] ret) {
		this.add(ret);
	}

	public C3DBoundingBoxNode getC3DNode() {
		if (this.wrapper == null) {
			this.wrapper = new C3DBoundingBoxNode(this, true);
		}
		return this.wrapper;
	}

	public void disposeC3DNode() {
		if (this.wrapper != null) {
			this.wrapper.dispose();
		}
		this.wrapper = null;
	}

	public boolean isValid() {
		return this.valid;
	}

	/**
	 * Restores the sentinel extents, so the next add starts from that point alone.
	 */
	public void reset() {
		this.ext[0] = Float.MAX_VALUE;
		this.ext[1] = Float.MAX_VALUE;
		this.ext[2] = Float.MAX_VALUE;
		this.ext[3] = -Float.MAX_VALUE;
		this.ext[4] = -Float.MAX_VALUE;
		this.ext[5] = -Float.MAX_VALUE;
		this.valid = false;
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	public void set(final C3DBoundingBox ret) {
		this.ext[0] = ret.ext[0];
		this.ext[1] = ret.ext[1];
		this.ext[2] = ret.ext[2];
		this.ext[3] = ret.ext[3];
		this.ext[4] = ret.ext[4];
		this.ext[5] = ret.ext[5];
		this.valid = ret.valid;
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	/**
	 * Each coordinate is folded into its min and max independently, so three points can widen
	 * different axes.
	 */
	public void add(final float x, final float y, final float z) {
		this.ext[0] = Math.min(this.ext[0], x);
		this.ext[1] = Math.min(this.ext[1], y);
		this.ext[2] = Math.min(this.ext[2], z);
		this.ext[3] = Math.max(this.ext[3], x);
		this.ext[4] = Math.max(this.ext[4], y);
		this.ext[5] = Math.max(this.ext[5], z);
		this.valid = true;
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}

	}

	public void add(final float[] ret) {
		if (ret == null) {
			return;
		}
		// Drops a trailing partial triple: a length of 7 gives 6, so two points are added and the
		// last value is ignored.
		final int size = (ret.length / 3) * 3;
		for (int a = 0; a < size; a += 3) {
			this.add(ret[a + 0], ret[a + 1], ret[a + 2]);
		}
	}

	public void add(final Vector3Df ret) {
		this.add(ret.c[0], ret.c[1], ret.c[2]);
	}

	public void add(final double x, final double y, final double z) {
		this.add((float) x, (float) y, (float) z);

	}

	public void add(final double[] ret) {
		if (ret == null) {
			return;
		}
		final int size = (ret.length / 3) * 3;
		for (int a = 0; a < size; a += 3) {
			this.add(ret[a + 0], ret[a + 1], ret[a + 2]);
		}
	}

	public void add(final Vector3D ret) {
		this.add(ret.c[0], ret.c[1], ret.c[2]);
	}

	public void add(final C3DBoundingBox ret) {
		// Skipping invalid boxes keeps their sentinel extents from being merged and keeps this
		// box's valid flag false when both are empty.
		if (ret == null || !ret.isValid()) {
			return;
		}
		this.ext[0] = Math.min(this.ext[0], ret.ext[0]);
		this.ext[1] = Math.min(this.ext[1], ret.ext[1]);
		this.ext[2] = Math.min(this.ext[2], ret.ext[2]);
		this.ext[3] = Math.max(this.ext[3], ret.ext[3]);
		this.ext[4] = Math.max(this.ext[4], ret.ext[4]);
		this.ext[5] = Math.max(this.ext[5], ret.ext[5]);
		this.valid = true;
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	/**
	 * The two values may come in either order, e.g. setMinMaxX(5, 2) stores min 2 and max 5; valid
	 * is left as it was.
	 */
	public void setMinMaxX(final float a0, final float a1) {
		this.ext[0] = Math.min(a0, a1);
		this.ext[3] = Math.max(a0, a1);
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	public void setMinMaxY(final float a0, final float a1) {
		this.ext[1] = Math.min(a0, a1);
		this.ext[4] = Math.max(a0, a1);
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	public void setMinMaxZ(final float a0, final float a1) {
		this.ext[2] = Math.min(a0, a1);
		this.ext[5] = Math.max(a0, a1);
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	public void move(final double x, final double y, final double z) {
		// An empty box is left at its sentinels instead of being shifted.
		if (!this.valid) {
			return;
		}
		this.ext[0] += (float) x;
		this.ext[1] += (float) y;
		this.ext[2] += (float) z;
		this.ext[3] += (float) x;
		this.ext[4] += (float) y;
		this.ext[5] += (float) z;
	}

	public void move(final double[] offset) {
		if (offset == null) {
			return;
		}
		// Reads only the first three entries of the array.
		this.move(offset[0], offset[1], offset[2]);
	}

	public Vector3Df getMin(final Vector3Df ret) {
		ret.set(this.ext[0], this.ext[1], this.ext[2]);
		return ret;
	}

	/**
	 * Returns a new vector, unlike getMin(ret), which fills the caller's vector.
	 */
	public Vector3Df getMin() {
		final Vector3Df ret = new Vector3Df(this.ext[0], this.ext[1], this.ext[2]);
		return ret;
	}

	public float getMinX() {
		return this.ext[0];
	}

	public float getMinY() {
		return this.ext[1];
	}

	public float getMinZ() {
		return this.ext[2];
	}

	public Vector3Df getMax(final Vector3Df ret) {
		ret.set(this.ext[3], this.ext[4], this.ext[5]);
		return ret;
	}

	public Vector3Df getMax() {
		final Vector3Df ret = new Vector3Df(this.ext[3], this.ext[4], this.ext[5]);
		return ret;
	}

	public float getMaxX() {
		return this.ext[3];
	}

	public float getMaxY() {
		return this.ext[4];
	}

	public float getMaxZ() {
		return this.ext[5];
	}

	public Vector3Df getCenter() {
		final Vector3Df ret = new Vector3Df(this.getCenterX(), this.getCenterY(), this.getCenterZ());
		return ret;
	}

	public Vector3Df getBottomCenter() {
		final Vector3Df ret = new Vector3Df(this.getCenterX(), this.getMinY(), this.getCenterZ());
		return ret;
	}

	public float getCenterX() {
		// Computed as min plus half the extent, e.g. min 2 and max 6 give 2 + 2 = 4.
		return this.ext[0] + (this.getExtentX() / 2.0f);
	}

	public float getCenterY() {
		return this.ext[1] + (this.getExtentY() / 2.0f);
	}

	public float getCenterZ() {
		return this.ext[2] + (this.getExtentZ() / 2.0f);
	}

	public Vector3Df getExtent() {
		final Vector3Df ret = new Vector3Df(this.getExtentX(), this.getExtentY(), this.getExtentZ());
		return ret;
	}

	public float getExtentX() {
		return this.ext[3] - this.ext[0];
	}

	public float getExtentY() {
		return this.ext[4] - this.ext[1];
	}

	public float getExtentZ() {
		return this.ext[5] - this.ext[2];
	}

	public float getExtentMax() {
		return MathUtilities.max(this.getExtentX(), this.getExtentY(), this.getExtentZ());
	}

	public Vector3Df clampTo(final Vector3Df ret) {
		// Clamps each coordinate of the point into the box's range on that axis; a point inside is
		// returned unchanged as a new vector.
		return new Vector3Df(MathUtilities.clamp(this.ext[0], this.ext[3], ret.c[0]), MathUtilities.clamp(this.ext[1],
				this.ext[4], ret.c[1]), MathUtilities.clamp(this.ext[2], this.ext[5], ret.c[2]));
	}

	public float distance2DTo(final Vector3Df ret) {
		final Vector3Df r = this.clampTo(ret);
		// Uses only x and z, so height is ignored. With x and z in [0, 1] and the point at x 3, z
		// 1, the clamped point is x 1, z 1 and the result is 2. The result is 0 when the point
		// lies over the box.
		return new Vector2Df(r.c[0], r.c[2]).distance(new Vector2Df(ret.c[0], ret.c[2]));
	}

	public void multiply(final Matrix4x4f ret) {
		// These corners are the shared VERTICES array, transformed in place.
		final Vector3Df[] vi = this.getVertices();
		for (int a = 0; a < 8; a++) {
			ret.multiply4v(vi[a], vi[a]);
		}
		// Reset first so the new box holds only the transformed corners. It becomes the
		// axis-aligned box around them, which can be larger than the original after a rotation.
		this.reset();
		for (int a = 0; a < 8; a++) {
			this.add(vi[a]);
		}
	}

	public void scaleFromCenter(final float ret) {
		// Half-extents; the centre stays fixed while each half is multiplied. With x in [0, 4] and
		// factor 1.5, the half is 2 and the centre 2, giving [-1, 5].
		final float x = this.getExtentX() / 2.0f;
		final float y = this.getExtentY() / 2.0f;
		final float z = this.getExtentZ() / 2.0f;
		final float cx = this.ext[0] + x;
		final float cy = this.ext[1] + y;
		final float cz = this.ext[2] + z;
		this.ext[0] = cx - (x * ret);
		this.ext[1] = cy - (y * ret);
		this.ext[2] = cz - (z * ret);
		this.ext[3] = cx + (x * ret);
		this.ext[4] = cy + (y * ret);
		this.ext[5] = cz + (z * ret);
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	/**
	 * Moves each face outward by offset on all three axes; a negative offset shrinks the box.
	 */
	public void enlarge(final float offset) {
		for (int a = 0; a < 3; a++) {
			this.ext[a] -= offset;
			this.ext[3 + a] += offset;
		}
	}

	public boolean intersects(final C3DBoundingBox ret) {
		for (int a = 0; a < 3; a++) {
			// Comparisons are strict, so boxes that only touch count as intersecting, e.g. x [0,
			// 1] and [1, 2].
			if (this.ext[a] > ret.ext[3 + a]) {
				return false;
			}
			if (this.ext[3 + a] < ret.ext[a]) {
				return false;
			}
		}
		return true;
	}

	public boolean contains(final C3DBoundingBox ret) {
		// Checking the two opposite corners is enough, because for axis-aligned boxes every other
		// corner lies between them.
		if (!this.contains(ret.getMin())) {
			return false;
		}
		if (!this.contains(ret.getMax())) {
			return false;
		}
		return true;
	}

	/**
	 * Same test as contains, but on x and z only, so y is not compared.
	 */
	public boolean contains2d(final C3DBoundingBox ret) {
		if (!this.contains2d(ret.getMin())) {
			return false;
		}
		if (!this.contains2d(ret.getMax())) {
			return false;
		}
		return true;
	}

	public boolean contains(final Vector3Df ret) {
		for (int a = 0; a < 3; a++) {
			if (this.ext[a] > ret.c[a]) {
				return false;
			}
			if (this.ext[3 + a] < ret.c[a]) {
				return false;
			}
		}
		return true;
	}

	public boolean contains2d(final Vector3Df ret) {
		if (this.ext[0] > ret.c[0]) {
			return false;
		}
		if (this.ext[3] < ret.c[0]) {
			return false;
		}
		if (this.ext[2] > ret.c[2]) {
			return false;
		}
		if (this.ext[5] < ret.c[2]) {
			return false;
		}
		return true;
	}

	/**
	 * Corners 0 to 3 lie at min z and 4 to 7 at max z, each ring running min x/min y, max x, max
	 * y, min x. Passing null allocates eight fresh vectors.
	 */
	public Vector3Df[] getVertices(final Vector3Df[] ret) {
		Vector3Df[] i = ret;
		if (i == null) {
			i = C3DBoundingBox.createVertices();
		}
		i[0].c[0] = this.ext[0];
		i[0].c[1] = this.ext[1];
		i[0].c[2] = this.ext[2];
		i[1].c[0] = this.ext[3];
		i[1].c[1] = this.ext[1];
		i[1].c[2] = this.ext[2];
		i[2].c[0] = this.ext[3];
		i[2].c[1] = this.ext[4];
		i[2].c[2] = this.ext[2];
		i[3].c[0] = this.ext[0];
		i[3].c[1] = this.ext[4];
		i[3].c[2] = this.ext[2];
		i[4].c[0] = this.ext[0];
		i[4].c[1] = this.ext[1];
		i[4].c[2] = this.ext[5];
		i[5].c[0] = this.ext[3];
		i[5].c[1] = this.ext[1];
		i[5].c[2] = this.ext[5];
		i[6].c[0] = this.ext[3];
		i[6].c[1] = this.ext[4];
		i[6].c[2] = this.ext[5];
		i[7].c[0] = this.ext[0];
		i[7].c[1] = this.ext[4];
		i[7].c[2] = this.ext[5];
		return i;
	}

	/**
	 * Any axis thinner than 0.1 is widened by 0.1 on its max side, so each face has edges of
	 * nonzero length and the cross products taken from them have a direction. The work is done on
	 * the static tmpExt, leaving ext unchanged.
	 */
	public Vector3Df[] getVerticesNoDegenerate(final Vector3Df[] ret) {
		final float dthreshold = 0.1f;
		Vector3Df[] i = ret;
		if (i == null) {
			i = C3DBoundingBox.createVertices();
		}
		for (int a = 0; a < 6; a++) {
			C3DBoundingBox.tmpExt[a] = this.ext[a];
		}
		if (Math.abs(C3DBoundingBox.tmpExt[0] - C3DBoundingBox.tmpExt[3]) < dthreshold) {
			C3DBoundingBox.tmpExt[3] += dthreshold;
		}
		if (Math.abs(C3DBoundingBox.tmpExt[1] - C3DBoundingBox.tmpExt[4]) < dthreshold) {
			C3DBoundingBox.tmpExt[4] += dthreshold;
		}
		if (Math.abs(C3DBoundingBox.tmpExt[2] - C3DBoundingBox.tmpExt[5]) < dthreshold) {
			C3DBoundingBox.tmpExt[5] += dthreshold;
		}
		i[0].c[0] = C3DBoundingBox.tmpExt[0];
		i[0].c[1] = C3DBoundingBox.tmpExt[1];
		i[0].c[2] = C3DBoundingBox.tmpExt[2];
		i[1].c[0] = C3DBoundingBox.tmpExt[3];
		i[1].c[1] = C3DBoundingBox.tmpExt[1];
		i[1].c[2] = C3DBoundingBox.tmpExt[2];
		i[2].c[0] = C3DBoundingBox.tmpExt[3];
		i[2].c[1] = C3DBoundingBox.tmpExt[4];
		i[2].c[2] = C3DBoundingBox.tmpExt[2];
		i[3].c[0] = C3DBoundingBox.tmpExt[0];
		i[3].c[1] = C3DBoundingBox.tmpExt[4];
		i[3].c[2] = C3DBoundingBox.tmpExt[2];
		i[4].c[0] = C3DBoundingBox.tmpExt[0];
		i[4].c[1] = C3DBoundingBox.tmpExt[1];
		i[4].c[2] = C3DBoundingBox.tmpExt[5];
		i[5].c[0] = C3DBoundingBox.tmpExt[3];
		i[5].c[1] = C3DBoundingBox.tmpExt[1];
		i[5].c[2] = C3DBoundingBox.tmpExt[5];
		i[6].c[0] = C3DBoundingBox.tmpExt[3];
		i[6].c[1] = C3DBoundingBox.tmpExt[4];
		i[6].c[2] = C3DBoundingBox.tmpExt[5];
		i[7].c[0] = C3DBoundingBox.tmpExt[0];
		i[7].c[1] = C3DBoundingBox.tmpExt[4];
		i[7].c[2] = C3DBoundingBox.tmpExt[5];
		return i;
	}

	public Vector3Df[] getVertices() {
		return this.getVertices(C3DBoundingBox.VERTICES);
	}

	public static int[][] createIndices() {
		// The first two faces come from counters: b++ gives 0,1,2,3 (the min-z face) and, from 7,
		// b-- gives 7,6,5,4 (the max-z face). The others are max y, max x, min y and min x.
		int a = 0;
		int b = 0;
		final int[][] ret = new int[6][];
		ret[a++] = new int[] { b++, b++, b++, b++ };
		b = 7;
		ret[a++] = new int[] { b--, b--, b--, b-- };
		ret[a++] = new int[] { 3, 2, 6, 7 };
		ret[a++] = new int[] { 2, 1, 5, 6 };
		ret[a++] = new int[] { 1, 0, 4, 5 };
		ret[a++] = new int[] { 0, 3, 7, 4 };
		return ret;
	}

	public static Vector3Df[] createVertices() {
		final Vector3Df[] ret = new Vector3Df[8];
		for (int a = 0; a < 8; a++) {
			ret[a] = new Vector3Df();
		}
		return ret;
	}

	public static int[][] getFaceIndices() {
		return C3DBoundingBox.FACE_INDICES;
	}

	public void relocate(final float offsetX, final float offsetY, final float offsetZ) {
		this.ext[0] += offsetX;
		this.ext[1] += offsetY;
		this.ext[2] += offsetZ;
		this.ext[3] += offsetX;
		this.ext[4] += offsetY;
		this.ext[5] += offsetZ;
		if (this.wrapper != null) {
			this.wrapper.rebuildVBO();
		}
	}

	/**
	 * Static scratch state for the frustum tests, shared by all instances.
	 */
	private static float[] tmpExt = new float[6];

	private static Vector3Df[] tmpVecsFrustum = C3DBoundingBox.createVertices();

	private static Vector3Df[] tmpVecsUnitcube;

	private static int[][] tmpIndices = C3DBoundingBox.createIndices();

	/**
	 * Entries 0 to 2 are the coordinate axes; entries 3 to 8 are overwritten with this box's face
	 * normals on each call.
	 */
	private static Vector3Df[] axes;
	/**
	 * Entries 0 to 2 hold the unit cube's fixed projections of -1 and 1; entries 3 to 8 hold this
	 * box's projections onto its own face normals.
	 */
	private static float[] projectionMax = new float[9];
	private static float[] projectionMin = new float[9];
	private static Vector3Df tmpVec1 = new Vector3Df();
	private static Vector3Df tmpVec2 = new Vector3Df();

	/**
	 * A separating-axis test between the box mapped through matrSI and the cube from -1 to 1. It
	 * returns true as soon as one axis separates their projections. With ignoreFacePlanes, only
	 * the three coordinate axes are tried.
	 */
	public boolean isOutsideOfFrustum(final float[] matrSI, final boolean ignoreFacePlanes) {
		this.getVerticesNoDegenerate(C3DBoundingBox.tmpVecsFrustum);
		for (int a = 0; a < 8; a++) {
			// Maps each corner in place, so tmpVecsFrustum now holds the box in the matrix's
			// space.
			Utilities3D.applyMatrix(matrSI, C3DBoundingBox.tmpVecsFrustum[a].c, 0, C3DBoundingBox.tmpVecsFrustum[a].c);
		}
		// The unit cube's corners and the fixed axes are built once, on the first call, and reused
		// afterwards.
		if (C3DBoundingBox.tmpVecsUnitcube == null) {
			C3DBoundingBox.tmpVecsUnitcube = C3DBoundingBox.createVertices();
			final C3DBoundingBox dest = new C3DBoundingBox();
			dest.ext[0] = -1.0f;
			dest.ext[1] = -1.0f;
			dest.ext[2] = -1.0f;
			dest.ext[3] = 1.0f;
			dest.ext[4] = 1.0f;
			dest.ext[5] = 1.0f;
			dest.getVertices(C3DBoundingBox.tmpVecsUnitcube);
		}
		if (C3DBoundingBox.axes == null) {
			C3DBoundingBox.axes = new Vector3Df[9];
			for (int a = 0; a < C3DBoundingBox.axes.length; a++) {
				C3DBoundingBox.axes[a] = new Vector3Df();
			}
			C3DBoundingBox.axes[0].set(1, 0, 0);
			C3DBoundingBox.axes[1].set(0, 1, 0);
			C3DBoundingBox.axes[2].set(0, 0, 1);
			C3DBoundingBox.projectionMax[0] = 1.0f;
			C3DBoundingBox.projectionMax[1] = 1.0f;
			C3DBoundingBox.projectionMax[2] = 1.0f;
			C3DBoundingBox.projectionMin[0] = -1.0f;
			C3DBoundingBox.projectionMin[1] = -1.0f;
			C3DBoundingBox.projectionMin[2] = -1.0f;

		}
		if (!ignoreFacePlanes) {
			for (int i = 0; i < 6; i++) {
				final Vector3Df v0 = C3DBoundingBox.tmpVecsFrustum[C3DBoundingBox.tmpIndices[i][0]];
				final Vector3Df v1 = C3DBoundingBox.tmpVecsFrustum[C3DBoundingBox.tmpIndices[i][1]];
				final Vector3Df v3 = C3DBoundingBox.tmpVecsFrustum[C3DBoundingBox.tmpIndices[i][3]];
				// Two edges from the face's first corner; their cross product, written into axes[i
				// + 3], is the face's normal.
				final Vector3Df u = v1.sub(v0, C3DBoundingBox.tmpVec1).normalize();
				final Vector3Df v = v3.sub(v0, C3DBoundingBox.tmpVec2).normalize();
				final Vector3Df normal = v.cross(u, C3DBoundingBox.axes[i + 3]);
				normal.normalize();
				C3DBoundingBox.projectionMax[i + 3] = -Float.MAX_VALUE;
				C3DBoundingBox.projectionMin[i + 3] = Float.MAX_VALUE;
				// The box's own extent along its face normal, which the unit cube's corners are
				// tested against.
				for (int a = 0; a < 8; a++) {
					final float d = C3DBoundingBox.tmpVecsFrustum[a].dot(normal);
					if (d > C3DBoundingBox.projectionMax[i + 3]) {
						C3DBoundingBox.projectionMax[i + 3] = d;
					}
					if (d < C3DBoundingBox.projectionMin[i + 3]) {
						C3DBoundingBox.projectionMin[i + 3] = d;
					}
				}
			}
		}
		// Counts down from 9, or from 3 when face planes are skipped. Axes 0 to 2 project the
		// mapped box against the cube's fixed range, and axes 3 to 8 project the cube against the
		// box's range.
		for (int a = (ignoreFacePlanes ? 3 : C3DBoundingBox.axes.length); a-- > 0;) {
			final Vector3Df[] verts = a < 3 ? C3DBoundingBox.tmpVecsFrustum : C3DBoundingBox.tmpVecsUnitcube;
			float max = -Float.MAX_VALUE;
			float min = Float.MAX_VALUE;
			for (int b = 0; b < 8; b++) {
				final float d = verts[b].dot(C3DBoundingBox.axes[a]);
				if (d > max) {
					max = d;
				}
				if (d < min) {
					min = d;
				}
			}
			if (!MathUtilities.rangeOverlap(C3DBoundingBox.projectionMin[a], C3DBoundingBox.projectionMax[a], min,
					max)) {
				return true;
			}
		}
		return false;
	}

	public boolean isFullyInsideFrustum(final float[] matrSI) {
		// Uses the corners as they are, with no widening of thin axes.
		this.getVertices(C3DBoundingBox.tmpVecsFrustum);
		for (int a = 0; a < 8; a++) {
			Utilities3D.applyMatrix(matrSI, C3DBoundingBox.tmpVecsFrustum[a].c, 0, C3DBoundingBox.tmpVecsFrustum[a].c);
			// Checks each mapped corner against the box from Vector3Df.ZERO to Vector3Df.ONE and
			// stops at the first corner that fails.
			if (!OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c,
					C3DBoundingBox.tmpVecsFrustum[a].c)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		return "boundingBox:" + TextUtilities.toString(this.ext);
	}

	public float volume() {
		// Product of the three extents; an empty box gives negative infinity, since each factor
		// overflows to negative infinity.
		return (this.ext[3] - this.ext[0]) * (this.ext[4] - this.ext[1]) * (this.ext[5] - this.ext[2]);
	}

	/**
	 * Depth of each corner along -camDir from camPos, returned as (min, max). camDir is the negated
	 * view vector: with camPos at the origin and camDir (0,0,1), a camera looking down -z, a corner
	 * at z -5 gives 5. It uses the shared VERTICES array.
	 */
	public Vector2Df getMinMaxDistancesFrom(final C3DContext context, final Vector3Df camPos,
			final Vector3Df camDir) {
		// Sentinels, so the first corner sets both the nearest and the farthest distance.
		float minDist = Float.MAX_VALUE;
		float maxDist = -Float.MAX_VALUE;
		final Vector3Df savev = new Vector3Df();
		for (final Vector3Df vi : this.getVertices()) {
			// A single savev is reused to hold each corner's offset from camPos.
			vi.sub(camPos, savev);
			final float dist = -camDir.dot(savev);
			{
				maxDist = Math.max(maxDist, dist);
			}
			{
				minDist = Math.min(minDist, dist);
			}
		}
		return new Vector2Df(minDist, maxDist);
	}
}
