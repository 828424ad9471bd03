package org.welrano.lib3d2.tesselator;

/**
 * Vertices form a circular doubly linked list, since next and prev are never null.
 */
class GLUvertex {

	public GLUvertex next; /* next vertex (never NULL) */
	public GLUvertex prev; /* previous vertex (never NULL) */
	public GLUhalfEdge anEdge; /* a half-edge with this origin */
	public Object data; /* client's data */

	/* Internal data, maintained during tessellation. */
	public double x, y, z;/* vertex position */

	public double s, t; /* projection of the position onto the sweep plane */

	public int pqHandle; /*
						 * to allow deletion from priority queue
						 */
}
