/*
 * Keeps a bounding box over a changing set of objects, tracked by identity. add widens six extents
 * and records which object set each one. remove throws the extents away only if the removed object
 * set one of them. getBB then rebuilds them from the objects that remain.
 */
package org.welrano.lib3d2;

import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.Tuple2;
import org.welrano.util.ArrayUtilities;

public class C3DSmartBoundingBox {

	private Tuple2<IC3DObject[], float[]> ext;
	private Set<IC3DObject> objects;

	public C3DSmartBoundingBox() {
		clear();
	}

	public void clear() {
		objects = new IdentityHashSet<IC3DObject>();
		// The first three slots start at Float.MAX_VALUE and act as minima; the last three start
		// at -Float.MAX_VALUE and act as maxima. The first object with a box therefore sets all
		// six.
		ext = new Tuple2<IC3DObject[], float[]>(new IC3DObject[6], new float[] { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE });
	}

	public void add(IC3DObject object) {
		C3DBoundingBox bb = object.getBoundingBox();
		// After a remove has discarded the extents, added objects only join the set; getBB folds
		// them in when it rebuilds.
		if (bb != null && ext != null) {
			for (int i = 0; i < 3; i++) {
				if (bb.ext[i] < ext.right[i]) {
					ext.left[i] = object;
					ext.right[i] = bb.ext[i];
				}
			}
			for (int i = 3; i < 6; i++) {
				if (bb.ext[i] > ext.right[i]) {
					ext.left[i] = object;
					ext.right[i] = bb.ext[i];
				}
			}
		}
		objects.add(object);
	}

	public void remove(IC3DObject object) {
		objects.remove(object);
		if (ext != null && ArrayUtilities.contains(ext.left, object)) {
			ext = null;
		}
	}

	public C3DBoundingBox getBB() {
		if (ext == null) {
			// clear replaces the set, so the old set is kept here and each of its objects is added
			// again.
			Set<IC3DObject> objects2 = objects;
			clear();
			for (IC3DObject ico : objects2) {
				add(ico);
			}
		}
		return objects.isEmpty() ? new C3DBoundingBox() : new C3DBoundingBox(ext.right);
	}
}
