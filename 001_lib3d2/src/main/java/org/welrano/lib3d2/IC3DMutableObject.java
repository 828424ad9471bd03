/*
 * Joins vertex access, origin, basis, intersection and relocation for objects whose vertices are
 * rewritten from a float array at an offset.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.trans.IC3DBasisProvider;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.lib3d2.trans.IC3DRelocatable;

public interface IC3DMutableObject extends
		IC3DVertexProvider,
		IC3DOriginProvider,
		IC3DBasisProvider,
		IC3DIntersectableObject,
		IC3DRelocatable {

	void updateVertices(float[] vertices, int offset);

}
