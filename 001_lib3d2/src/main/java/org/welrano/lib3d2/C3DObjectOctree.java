/*
 * Keeps intersectable objects in an octree whose root cube is centred at midp with half size
 * halfDim, and stores each object in the deepest node whose cube fully contains its bounding box.
 * Insertion walks from the root with a visitor that raises every node's subtree count on the path;
 * removal finds the node through object2node and lowers the counts from that node back up to the
 * root. validateGrow and validateShrink rebuild the tree by taking out every object, fitting a new
 * centre and power-of-two size, and inserting them again. The finder classes walk from the root,
 * skip subtrees whose count is zero, and set BitSet bits for the nodes they match.
 */
package org.welrano.lib3d2;

import java.util.BitSet;
import java.util.Set;

import org.welrano.collections.IdentityHashMap;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;

public final class C3DObjectOctree extends C3DOctree {

	public final static boolean DBG = false;

	/**
	 * World-space centre of the root cube, read by findNode and by the finders; resize replaces
	 * it.
	 */
	float[] midp;
	/**
	 * After resize this is always halfDimMin times a power of two.
	 */
	float halfDim;
	float halfDimMin;
	/**
	 * Identity map from each stored object to its node index; it alone decides membership, getAll
	 * and isEmpty.
	 */
	private IdentityHashMap<IC3DIntersectableObject, Integer> object2node;
	/**
	 * Scratch array for compCoords, overwritten on every call.
	 */
	private int[] tempInt3 = new int[3];

	/**
	 * Stateless visitors, so one shared instance serves every octree.
	 */
	private static final IOctreeVisitor CADDER = new CAdder();
	private static final IOctreeVisitor CREMOVER = new CRemover();

	private static final float[] tmpMidp = new float[3];
	private static final float[] tmpHalfDim = new float[1];
	private static final Vector3Df tmpP = new Vector3Df();

	public C3DObjectOctree(int depth, float halfDim) {
		super(depth);
		midp = new float[3];
		this.halfDim = halfDim;
		this.halfDimMin = halfDim;
		object2node = new IdentityHashMap<IC3DIntersectableObject, Integer>();
		// With delta 0 and a positive halfDim the test passes, so the root centre starts at y =
		// -0.1·halfDim.
		tryLowerMidpoint(0);
	}

	public void add(IC3DIntersectableObject o) {

		final C3DBoundingBox bb = o.getBoundingBox();
		// Objects without a valid box are never stored, so a later remove returns false for them.
		if (bb == null || !bb.isValid()) {
			return;
		}

		// findNode has already incremented the count of every node from the root to the returned
		// index.
		final int idx = findNode(o, CADDER);
		final C3DObjectOctreeNode node = getNode(idx);
		node.add(o);

		// A non-null previous value means the object was already stored; the map now points at the
		// new node and only a log entry records it.
		if (object2node.put(o, idx) != null) {
			Activator
					.getDefault()
					.log
					.severe("Octree contains duplicate objects! Object is " + o
							+ "\n", new Throwable());
		}
	}

	/**
	 * Removes an object from the octree and updates the node contribution.
	 * 
	 * @param o
	 *            The object to remove.
	 * @return {@code true} if the object was removed, {@code false} otherwise
	 *         (not contained in the octree).
	 */
	public boolean remove(IC3DIntersectableObject o) {

		final Integer integerIndex = object2node.get(o);
		if (integerIndex == null) {
			return false;
		}
		int index = integerIndex;
		IC3DIntersectableObject[] list = getNode(index).getObjects();

		// Counts are lowered only if the node still holds the object, undoing what findNode added
		// on the way down; the map entry is dropped and true returned in either case.
		if (list != null && ArrayUtilities.contains(list, o)) {
			getNode(index).remove(o);

			CREMOVER.visitLast(index, getNode(index));
			while (index != 0) {
				index = getFatherNode(index);
				CREMOVER.visit(index, getNode(index));
			}
		}

		object2node.remove(o);

		return true;
	}

	public IC3DIntersectableObject[] removeAll() {

		// The objects are collected first because the map is emptied right after.
		IC3DIntersectableObject[] objects = getAll();
		this.clear();
		object2node.clear();
		return objects;
	}

	public IC3DIntersectableObject[] getAll() {
		return (IC3DIntersectableObject[]) object2node.keySet().toArray(
				new IC3DIntersectableObject[object2node.size()]);

	}

	/**
	 * Attempt to shrink the octree. Has no effect if the octree is already of
	 * the minimum size.
	 */
	public boolean validateShrink() {
		// The shrink check uses the approximate box, but the rebuild uses the exact one.
		boolean shrinked = shrink();
		if (shrinked) {
			resize(compBoundingBox());
		}
		return shrinked;
	}

	/**
	 * Grows the octree if the given box does not fit into it.
	 */
	public boolean validateGrow(final C3DBoundingBox bb) {
		boolean shouldGrow = grow(bb);
		if (!shouldGrow) {
			return false;
		}
		// The new root must enclose both the stored objects and the incoming box.
		C3DBoundingBox all = compBoundingBox();
		all.add(bb);
		resize(all);
		return true;
	}

	private void resize(C3DBoundingBox bb) {
		// retrieve and remove all objects
		IC3DIntersectableObject[] all = removeAll();
		// update midpoint and half dim
		midp = bb.getCenter().c;

		// ext holds the minimum x, y, z at 0..2 and the maximum at 3..5; halfExt becomes half of
		// the longest side.
		float halfExt = 0;
		for (int i = 0; i < 3; i++) {
			halfExt = Math.max(bb.ext[3 + i] - bb.ext[i], halfExt);
		}
		halfExt *= 0.5f;

		// Starting again from the minimum lets the tree get smaller as well; the loop yields the
		// smallest halfDimMin·2^k not below halfExt. Example: sides 10, 4, 6 and halfDimMin 1 give
		// halfExt 5, so halfDim goes 1, 2, 4, 8.
		halfDim = halfDimMin;
		while (halfDim < halfExt) {
			halfDim *= 2f;
		}

		// Half the y extent. In the example above, delta is 2 and 8 - 2 > 0.2, so the centre y
		// moves from 2 to 1.9.
		float delta = 0.5f * (bb.ext[4] - bb.ext[1]);
		tryLowerMidpoint(delta);

		// re-add all
		for (IC3DIntersectableObject o : all) {
			add(o);
		}
	}

	private void tryLowerMidpoint(float delta) {
		// Lowers the centre in y by a tenth of halfDimMin whenever halfDim exceeds delta by more
		// than 0.2·halfDimMin.
		if (halfDim - delta > halfDimMin * 0.2f) {
			midp[1] -= 0.1f * halfDimMin;
		}
	}

	private boolean grow(C3DBoundingBox bb) {
		if (!bb.isValid()) {
			return false;
		}
		final float[] ext = bb.ext;
		final float[] m = midp;
		final float hd = halfDim;
		// True when the box sticks out of the root cube through any face.
		return (ext[3] > m[0] + hd) || (ext[0] < m[0] - hd)
				|| (ext[4] > m[1] + hd) || (ext[1] < m[1] - hd)
				|| (ext[5] > m[2] + hd) || (ext[2] < m[2] - hd);
	}

	private boolean shrink() {
		C3DBoundingBox bb = compBoundingBoxApprox();
		if (!bb.isValid()) {
			return false;
		}
		final float[] ext = bb.ext;
		final float hd = halfDim;
		// Shrinks only above the minimum size, and only if every side of the box is shorter than
		// halfDim, which is half the cube's width.
		return (hd > halfDimMin) && (ext[3] - ext[0] < hd)
				&& (ext[4] - ext[1] < hd) && (ext[5] - ext[2] < hd);
	}

	void findIntersectingNodes(C3DBoundingBox bb, BitSet output) {
		new CChildrenCollector(this, bb, output);
	}

	void findVisibleNodes(float[][] f, BitSet output) {
		new CVisibleNodeFinder(this, f, output);

	}

	void findAllNodes(BitSet output) {
		new CAllNodeFinder(this, output);
	}

	/**
	 * Computes the midpoint (relative to the octree's midpoint) and the half
	 * dimension of the given node.
	 */
	void compCoords(int idx, float[] midp, float[] halfDims) {
		final int l = getNodeLevel(idx);

		final int[] xyz = tempInt3;
		getNodeCoordinates(idx, l, xyz);

		// With cell index c along an axis, the centre lies at 2c+1 half-cells from the lower face.
		// Example: level 1, c = 1 gives -halfDim + (halfDim/2)·3 = halfDim/2.
		xyz[0] = (xyz[0] << 1) + 1;
		xyz[1] = (xyz[1] << 1) + 1;
		xyz[2] = (xyz[2] << 1) + 1;

		halfDims[0] = halfDim / (1 << l);

		midp[0] = -halfDim + halfDims[0] * xyz[0];
		midp[1] = -halfDim + halfDims[0] * xyz[1];
		midp[2] = -halfDim + halfDims[0] * xyz[2];
	}

	int findNode(IC3DObject object, IOctreeVisitor vis) {
		return findNode(object.getBoundingBox(), vis);
	}

	int findNode(C3DBoundingBox bb, IOctreeVisitor vis) {
		int father = 0;
		int level = 0;
		// Copied because the descent moves this midpoint at every level.
		final float midp[] = this.midp.clone();
		float halfDim = this.halfDim;
		int occupiedBits;

		// Descends at most getDepth()-1 times and stops as soon as the box crosses a midplane. Bit
		// 1 selects upper x, 2 upper y and 4 upper z; a box that only touches a plane goes to the
		// lower side.
		while (level++ < getDepth() - 1) {
			if (bb.ext[3] <= midp[0]) {
				occupiedBits = 0;
			} else if (bb.ext[0] >= midp[0]) {
				occupiedBits = 1;
			} else {
				break;
			}

			if (bb.ext[4] <= midp[1]) {
				/* lower half, no offset */
			} else if (bb.ext[1] >= midp[1]) {
				occupiedBits += 2;
			} else {
				break;
			}

			if (bb.ext[5] <= midp[2]) {
				/* lower half, no offset */
			} else if (bb.ext[2] >= midp[2]) {
				occupiedBits += 4;
			} else {
				break;
			}

			// Each ancestor gets visit and the final node gets visitLast, so each node on the path
			// is counted once.
			vis.visit(father, getNode(father));

			halfDim *= 0.5f;
			father = getChildNode(occupiedBits, father);
			compNewMidp(midp[0], midp[1], midp[2], halfDim, occupiedBits, midp);
		}
		vis.visitLast(father, getNode(father));
		return father;
	}

	/**
	 * Bit 0 sets the x sign, bit 1 the y sign and bit 2 the z sign, with a set bit meaning
	 * +halfDim; values outside 0..7 leave res unchanged.
	 */
	protected static void compNewMidp(float x, float y, float z,
			float halfDim, int occup, float res[]) {
		switch (occup) {
		case 0:
			res[0] = x - halfDim;
			res[1] = y - halfDim;
			res[2] = z - halfDim;
			break;

		case 1:
			res[0] = x + halfDim;
			res[1] = y - halfDim;
			res[2] = z - halfDim;
			break;

		case 2:
			res[0] = x - halfDim;
			res[1] = y + halfDim;
			res[2] = z - halfDim;
			break;

		case 3:
			res[0] = x + halfDim;
			res[1] = y + halfDim;
			res[2] = z - halfDim;
			break;

		case 4:
			res[0] = x - halfDim;
			res[1] = y - halfDim;
			res[2] = z + halfDim;
			break;

		case 5:
			res[0] = x + halfDim;
			res[1] = y - halfDim;
			res[2] = z + halfDim;
			break;

		case 6:
			res[0] = x - halfDim;
			res[1] = y + halfDim;
			res[2] = z + halfDim;
			break;

		case 7:
			res[0] = x + halfDim;
			res[1] = y + halfDim;
			res[2] = z + halfDim;
			break;

		default:
			break;
		}
	}

	public C3DBoundingBox compBoundingBox() {
		final C3DBoundingBox bb = new C3DBoundingBox();
		for (IC3DIntersectableObject o : object2node.keySet()) {
			bb.add(o.getBoundingBox());
		}
		return bb;
	}

	/*
	 * Approximates the bounding box from the objects stored in the top two
	 * levels and the cubes of the non-empty nodes of the third level.
	 */
	public C3DBoundingBox compBoundingBoxApprox() {
		C3DBoundingBox bb = new C3DBoundingBox();
		// Add objects of the root and first level nodes
		assert getDepth() >= 3;
		for (int i = 0; i < 1 + 8 * 1; ++i) {
			IC3DIntersectableObject[] objs = getNode(i).getObjects();
			if (objs != null) {
				for (IC3DIntersectableObject o : objs) {
					// The node array is a hash table, so empty slots are null.
					if (o != null) {
						bb.add(o.getBoundingBox());
					}
				}
			}
		}
		// Add virtual cube volumes
		for (int i = 9; i < 1 + 8 + 8 * 8; ++i) {
			// The subtree count is non-zero when any object lies in this cube or below it, so the
			// whole cube stands in for those objects.
			if (!getNode(i).isSubtreeEmpty()) {
				compCoords(i, tmpMidp, tmpHalfDim);

				// compCoords is relative to the root centre, so midp is added.
				tmpMidp[0] += midp[0];
				tmpMidp[1] += midp[1];
				tmpMidp[2] += midp[2];

				// Each cube contributes its two opposite corners at ±0.99 of its half size.
				tmpHalfDim[0] *= 0.99f;

				bb.add(tmpP.set(tmpMidp[0] - tmpHalfDim[0], tmpMidp[1]
						- tmpHalfDim[0], tmpMidp[2] - tmpHalfDim[0]));
				bb.add(tmpP.set(tmpMidp[0] + tmpHalfDim[0], tmpMidp[1]
						+ tmpHalfDim[0], tmpMidp[2] + tmpHalfDim[0]));
			}
		}
		return bb;
	}

	public boolean isEmpty() {
		return object2node.isEmpty();
	}

	/**
	 * findNode calls visit on each ancestor and visitLast on the node it returns.
	 */
	public interface IOctreeVisitor {
		public void visit(int idx, C3DObjectOctreeNode octreenode);

		public void visitLast(int idx, C3DObjectOctreeNode octreenode);
	}

	/**
	 * The constructor runs the entire search; results are left in output.
	 */
	static final class CChildrenCollector {

		private final C3DObjectOctree octree;
		private final BitSet output;
		private final C3DBoundingBox bb;
		private final float[] tmpmidp = new float[3];

		public CChildrenCollector(C3DObjectOctree octree, C3DBoundingBox bb,
				BitSet output) {
			this.octree = octree;
			this.output = output;
			this.bb = bb;
			getChildren(0, 0, octree.midp[0], octree.midp[1], octree.midp[2],
					octree.halfDim);
		}

		private void getChildren(int idx, int level, float x, float y, float z,
				float halfdim) {
			// A per-axis interval overlap test in which touching faces count; a node that fails it
			// is skipped together with its whole subtree.
			if (Math.max(bb.ext[0], x - halfdim) <= Math.min(bb.ext[3], x
					+ halfdim)
					&& Math.max(bb.ext[1], y - halfdim) <= Math.min(bb.ext[4],
							y + halfdim)
					&& Math.max(bb.ext[2], z - halfdim) <= Math.min(bb.ext[5],
							z + halfdim)) {

				// Only nodes that hold objects themselves are reported, but traversal still goes
				// through nodes whose objects lie only in descendants.
				if (!octree.getNode(idx).isNodeEmpty()) {
					output.set(idx);
				}

				if (level < octree.getDepth() - 1) {
					float nhalfd = 0.5f * halfdim;

					for (int i = 0; i < 8; ++i) {
						int nidx = getChildNode(i, idx);

						if (!octree.getNode(nidx).isSubtreeEmpty()) {
							C3DObjectOctree.compNewMidp(x, y, z, nhalfd, i,
									tmpmidp);
							getChildren(nidx, level + 1, tmpmidp[0],
									tmpmidp[1], tmpmidp[2], nhalfd);
						}
					}
				}
			}
		}

	}

	/**
	 * Sets a bit for every node with a non-zero subtree count, including nodes whose objects all
	 * lie in descendants.
	 */
	private static final class CAllNodeFinder {

		private final C3DObjectOctree octree;
		private final BitSet output;

		public CAllNodeFinder(C3DObjectOctree octree, BitSet output) {
			this.octree = octree;
			this.output = output;
			getAllNodes(0, 0);
		}

		private void getAllNodes(int idx, int level) {
			if (!octree.getNode(idx).isSubtreeEmpty()) {
				output.set(idx);
			}

			if (level < octree.getDepth() - 1) {
				for (int i = 0; i < 8; ++i) {
					int nidx = C3DOctree.getChildNode(i, idx);

					if (!octree.getNode(nidx).isSubtreeEmpty()) {
						getAllNodes(nidx, level + 1);
					}
				}
			}
		}
	}

	private final static class CVisibleNodeFinder {

		private C3DObjectOctree octree;
		private float[][] frustum;
		private BitSet output;
		private float[] tmpmidp = new float[3];

		public CVisibleNodeFinder(C3DObjectOctree octree, float[][] f,
				BitSet output) {
			this.octree = octree;
			this.frustum = f;
			this.output = output;
			getVisibleNodes(0, 0, octree.midp[0], octree.midp[1],
					octree.midp[2], octree.halfDim);
		}

		private void getVisibleNodes(int idx, int level, float x, float y,
				float z, float halfdim) {
			final C3DObjectOctreeNode o = octree.getNode(idx);

			// The sphere test runs first; the twelve triangle tests, two for each face of the
			// eight-point frustum, run only while nothing has matched yet.
			boolean clip = OverlapUtilities.sphereFrustum3D(x, y, z, halfdim,
					frustum);
			float[] adder = { halfdim, halfdim, halfdim };

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[0],
						frustum[1], frustum[2]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[0],
						frustum[2], frustum[3]);

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[4],
						frustum[5], frustum[6]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[4],
						frustum[6], frustum[7]);

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[2],
						frustum[3], frustum[7]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[2],
						frustum[7], frustum[6]);

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[0],
						frustum[1], frustum[4]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[1],
						frustum[4], frustum[5]);

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[0],
						frustum[3], frustum[7]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[0],
						frustum[7], frustum[4]);

			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[1],
						frustum[2], frustum[6]);
			if (!clip)
				clip = OverlapUtilities.triBox3D(x, y, z, adder, frustum[1],
						frustum[6], frustum[5]);

			if (clip) {
				if (!o.isNodeEmpty()) {
					output.set(idx);
				}

				if (level < octree.getDepth() - 1) {
					float nhalfd = 0.5f * halfdim;

					for (int i = 0; i < 8; ++i) {
						int nidx = getChildNode(i, idx);

						if (!octree.getNode(nidx).isSubtreeEmpty()) {
							C3DObjectOctree.compNewMidp(x, y, z, nhalfd, i,
									tmpmidp);
							getVisibleNodes(nidx, level + 1, tmpmidp[0],
									tmpmidp[1], tmpmidp[2], nhalfd);
						}
					}
				}
			}
		}
	}

	/**
	 * Used by remove to undo the counts that CAdder adds along an object's path.
	 */
	static final class CRemover implements IOctreeVisitor {

		public void visit(int idx, C3DObjectOctreeNode node) {
			node.dec();
		}

		@Override
		public void visitLast(int idx, C3DObjectOctreeNode node) {
			node.dec();
		}
	}

	public static final class CAdder implements IOctreeVisitor {

		/**
		 * Increases the node size by 1.
		 */
		public void visit(int idx, C3DObjectOctreeNode node) {
			node.inc();
		}

		/**
		 * Increases the node size by 1.
		 */
		public void visitLast(int idx, C3DObjectOctreeNode node) {
			node.inc();
		}
	}

}
