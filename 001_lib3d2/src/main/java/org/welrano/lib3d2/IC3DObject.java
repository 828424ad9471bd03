/*
 * The base 3D object type, reporting its bounding box and face count.
 */
package org.welrano.lib3d2;

public interface IC3DObject {
	
	C3DBoundingBox getBoundingBox();
	
	int getFaceCount();
	
}
