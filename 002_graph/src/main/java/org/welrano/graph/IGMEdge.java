package org.welrano.graph;

/**
 * A directed edge of a graph model.
 */
public interface IGMEdge {
	/** The node the edge starts at */
	IGMNode getGMSource();

	/** The node the edge ends at */
	IGMNode getGMTarget();
}
