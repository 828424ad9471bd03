package org.welrano.graph;

/**
 * Routes each edge as three axis-parallel segments: horizontally from the out port of its source
 * to halfway, vertically to the height of the target's in port, and horizontally into it. The
 * ports are those of {@link StraightLineRouter}.
 */
public class HVHLineRouter implements IGVEdgeRouter {

	/** Keeps nothing between two routings */
	@Override
	public void reset() {
	}

	@Override
	public void setupEdges(GVEdge[] edges, GVNode[] rootNodes, GVNode[] nodes) {
		for (GVEdge edge : edges) {
			GVNode source = edge.getSource(), target = edge.getTarget();
			if (source != null && target != null) {
				int[] p = StraightLineRouter.ports(source, target);
				int midX = (p[0] + p[2]) / 2;
				edge.setPoints(p[0], p[1], midX, p[1], midX, p[3], p[2], p[3]);
			}
		}
	}
}
