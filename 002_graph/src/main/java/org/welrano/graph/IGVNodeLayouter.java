package org.welrano.graph;

/**
 * Layouter of a whole graph view, whose orientation can be changed.
 *
 * @param <T> the type of the nodes laid out
 */
public interface IGVNodeLayouter<T extends GVNode> extends IGVNodeLayouterSL<T> {
	void setOrientation(IGVNodeLayouterSL.Orientation orientation);
}
