package org.welrano.graph;

/**
 * Lays out the children of one container, one level of the hierarchy: the children lay out their
 * own children when the layouter asks them for their size.
 *
 * @param <T> the type of the nodes laid out
 */
public interface IGVNodeLayouterSL<T extends GVNode> {
	/** The direction the layout runs in */
	enum Orientation {
		NORTH, EAST, SOUTH, WEST
	}

	Orientation getOrientation();

	/**
	 * Sets the size of each child of the container and its place relative to the container.
	 *
	 * @return the size taken by the children
	 */
	Dimension layout(IGraphModel model, int givenWidth, int givenHeight, IGVNodeContainer container);
}
