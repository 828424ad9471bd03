/*
 * Marker interface with no methods and no supertypes of its own.
 */
package org.welrano.lib3d2;

public interface IC3DUIEdgeProvider {}
