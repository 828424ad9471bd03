package org.welrano.lib3d2.tesselator;

/**
 * Faces form a circular doubly linked list, since next and prev are never null.
 */
class GLUface {
	public GLUface next; /* next face (never NULL) */

	public GLUface prev; /* previous face (never NULL) */

	public GLUhalfEdge anEdge; /* a half edge with this left face */

	public GLUface trail; /* "stack" for conversion to strips */

	public boolean marked; /* flag for conversion to strips */

	public boolean inside; /* this face is in the polygon interior */
}
