package org.welrano.graph;

/**
 * Graph view edge: the route of a model edge as a polyline of npoints points in layout
 * coordinates, set by an {@link IGVEdgeRouter}.
 */
public class GVEdge {
	protected final IGraphRenderer renderer;
	final IGMEdge gmEdge;
	protected int[] xpoints = new int[0], ypoints = new int[0];
	protected int npoints;

	public GVEdge(IGraphRenderer renderer, IGMEdge gmEdge) {
		this.renderer = renderer;
		this.gmEdge = gmEdge;
	}

	GVNode getSource() {
		return renderer.getGVNode(gmEdge.getGMSource());
	}

	GVNode getTarget() {
		return renderer.getGVNode(gmEdge.getGMTarget());
	}

	/**
	 * Sets the route from (x, y) pairs.
	 */
	void setPoints(int... xy) {
		npoints = xy.length / 2;
		xpoints = new int[npoints];
		ypoints = new int[npoints];
		for (int i = 0; i < npoints; i++) {
			xpoints[i] = xy[2 * i];
			ypoints[i] = xy[2 * i + 1];
		}
		pointsChanged();
	}

	/**
	 * Called after the route changed.
	 */
	protected void pointsChanged() {
	}
}
