/*
 * Decides whether a given 3D object counts as visible here.
 */
package org.welrano.lib3d2;

public interface IC3DVisibilityFilter {
	boolean isVisible(IC3DObject o);
}
