package org.welrano.lib3d2.tesselator;

/* Cached copy of a vertex. */

class CachedVertex {
	/**
	 * The fields are public and mutable, and data holds the client's per-vertex object.
	 */
	public double x, y, z;

	public Object data;
}
