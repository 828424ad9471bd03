package org.welrano.lib3d2;

/**
 * Tagging interface to mark elements belonging to a graph
 * 
 */
public interface IC3DGraphElement {

}
