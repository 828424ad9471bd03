/*
 * Marker subtype of IC3DVertexProvider that adds no methods of its own.
 */
package org.welrano.lib3d2;

public interface IC3DUIVertexProvider extends IC3DVertexProvider {}
