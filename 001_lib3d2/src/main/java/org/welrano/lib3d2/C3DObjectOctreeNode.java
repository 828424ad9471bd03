package org.welrano.lib3d2;

import java.util.Arrays;

/**
 * Octree node contains one or multiple objects. The number of objects in a node
 * is variable.
 */
public final class C3DObjectOctreeNode {

	/**
	 * The objects contained in that node, stored in a hash array whose length
	 * is a power of two.
	 */

	private IC3DIntersectableObject[] objects = null;

	/**
	 * The number of objects in this node and its subnodes.
	 */
	private int size;

	/* Number of objects in the hash array */
	private int count;

	/* Hash index mask, hash array length minus one */
	private int idxMask = 511;

	/**
	 * Adds an object to this node unless it is already contained.
	 */
	public void add(IC3DIntersectableObject object) {

		if (objects == null) {
			objects = new IC3DIntersectableObject[idxMask + 1];
		}

		// Growing before probing guarantees a free slot, so the probe loop ends.
		if (count >= objects.length) {
			IC3DIntersectableObject[] old = objects;
			idxMask <<= 1;
			idxMask |= 1;
			objects = new IC3DIntersectableObject[idxMask + 1];
			count = 0;
			for (IC3DIntersectableObject o : old) {
				if (o != null) {
					add(o);
				}
			}
		}

		int i = object.hashCode();

		while (true) {
			// Masking also maps negative hash codes into range.
			i &= idxMask;

			// Identity comparison; an object already present leaves count unchanged.
			if (objects[i] == object) {
				break;
			} else if (objects[i] == null) {
				objects[i] = object;
				count++;
				break;
			}
			i++;
		}

	}

	public void remove(IC3DIntersectableObject object) {

		int num = object.hashCode();

		for (int i = 0; i <= idxMask; i++) {
			int probe = num + i;
			int slot = probe & idxMask;

			if (objects[slot] == object) {
				objects[slot] = null;
				count--;
				// Reinsert the rest of the probe cluster so later lookups still reach it.
				for (int j = (slot + 1) & idxMask; objects[j] != null; j = (j + 1) & idxMask) {
					IC3DIntersectableObject moved = objects[j];
					objects[j] = null;
					count--;
					add(moved);
				}
				if (count == 0) {
					// A null array makes isNodeEmpty true. The next add reallocates at the current
					// mask, which keeps any earlier growth.
					objects = null;
				}
				return;
			}
		}
	}

	public void dec() {
		size--;
	}

	/**
	 * size counts the whole subtree and is driven by the octree visitors, separately from count.
	 */
	public void inc() {
		size++;
	}

	/**
	 * Clears all data, but does not cascade the operation to subnodes.
	 */
	public void clear() {
		objects = null;
		count = 0;
		size = 0;
	}

	boolean isNodeEmpty() {
		if (objects == null) {
			return true;
		}
		return false;
	}

	boolean isSubtreeEmpty() {
		if (size == 0) {
			return true;
		}
		return false;
	}

	public IC3DIntersectableObject[] getObjects() {
		return objects;
	}

	public int getSize() {
		return size;
	}

}
