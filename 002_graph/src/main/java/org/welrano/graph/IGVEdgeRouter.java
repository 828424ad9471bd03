package org.welrano.graph;

/**
 * Computes the polylines of the edges of a laid out graph view.
 */
public interface IGVEdgeRouter {
	/** Forgets what was kept from the last routing */
	void reset();

	/** Sets the points of each edge from the absolute positions of the nodes */
	void setupEdges(GVEdge[] edges, GVNode[] rootNodes, GVNode[] nodes);
}
