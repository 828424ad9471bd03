package org.welrano.graph;

import java.util.Collection;

/**
 * Draws a graph view: maps layout coordinates to render coordinates and model nodes to view nodes.
 */
public interface IGraphRenderer {
	/** The render x of a layout x */
	float x2render(float x);

	/** The render y of a layout y */
	float y2render(float y);

	GVNLook getLook();

	/** The view node of a model node, or null */
	GVNode getGVNode(IGMNode node);

	/** The view children of a view node, or null for a leaf */
	<T extends GVNode> T[] getGVChildren(T gvNode);

	/** The view node above a view node, or null for a root node */
	IGVNodeContainer getGVParent(GVNode gvNode);

	/** The layouter of the children of every container */
	IGVNodeLayouterSL<?> getLayouter();

	/** Lays out again after the structure below the node changed */
	void refresh(GVNode node);

	void setCollapsedRecursive(Collection<? extends GVNode> nodes, boolean collapsed);
}
