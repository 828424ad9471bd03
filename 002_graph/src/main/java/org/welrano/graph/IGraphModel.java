package org.welrano.graph;

/**
 * A graph model: nodes nested in a hierarchy, and edges between them.
 */
public interface IGraphModel {
	/** All nodes, at every level of the hierarchy */
	IGMNode[] getGMNodes();

	/** All edges */
	IGMEdge[] getGMEdges();

	/** The nodes without a parent */
	IGMNode[] getGMRootNodes();

	/** The direct children of a node; an empty array for a leaf */
	IGMNode[] getGMChildren(IGMNode node);

	/** The parent of a node, or null for a root node */
	IGMNode getGMParent(IGMNode node);

	/** The root node above a node (the node itself when it is a root) */
	IGMNode getGMRoot(IGMNode node);

	boolean isLeaf(IGMNode node);

	void addGraphModelListener(IGraphModelListener listener);

	void removeGraphModelListener(IGraphModelListener listener);
}
