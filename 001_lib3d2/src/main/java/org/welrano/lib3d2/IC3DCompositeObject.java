/*
 * A mutable object built of sub-objects addressed by an index.
 */
package org.welrano.lib3d2;

public interface IC3DCompositeObject extends IC3DMutableObject, IC3DUIVertexProvider {
	int getSubObjectCount();
	IC3DMutableObject getSubObject(int index);
}
