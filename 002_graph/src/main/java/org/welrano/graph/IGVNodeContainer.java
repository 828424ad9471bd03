package org.welrano.graph;

/**
 * Something whose children are graph view nodes: a node, or the whole graph view (whose children
 * are the root nodes).
 */
public interface IGVNodeContainer {
	/** The child nodes, never null */
	GVNode[] getGVNodeChildren();
}
