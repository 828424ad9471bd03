package org.welrano.graph;

/**
 * Told about structure changes of a graph model.
 */
public interface IGraphModelListener {
	void nodesAdded(IGraphModel model, IGMNode[] nodes);

	void nodesRemoved(IGraphModel model, IGMNode[] nodes);

	void edgesAdded(IGraphModel model, IGMEdge[] edges);

	void edgesRemoved(IGraphModel model, IGMEdge[] edges);

	/** The children of node are now the given ones */
	void parentChanged(IGraphModel model, IGMNode node, IGMNode[] children);
}
