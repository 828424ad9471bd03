/*
 * Marks a graph element as an edge; it adds no methods.
 */
package org.welrano.lib3d2;

public interface IC3DGraphEdge extends IC3DGraphElement {}
