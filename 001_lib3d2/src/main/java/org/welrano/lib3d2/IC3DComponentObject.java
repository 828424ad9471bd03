/*
 * A mutable object with UI vertices whose parent getSuperObject returns.
 */
package org.welrano.lib3d2;

public interface IC3DComponentObject extends IC3DMutableObject, IC3DUIVertexProvider {
	IC3DMutableObject getSuperObject();
}
