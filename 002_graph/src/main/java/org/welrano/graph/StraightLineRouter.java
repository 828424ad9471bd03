package org.welrano.graph;

/**
 * Routes each edge as one straight segment from the out port of its source to the in port of its
 * target. The ports are the middles of the sides that face each other: the source's east side and
 * the target's west side when the target lies further east, the other way round otherwise.
 */
public class StraightLineRouter implements IGVEdgeRouter {
	static final GInPort WEST_PORT = new GInPort(0f, 0.5f, 0);
	static final GInPort EAST_PORT = new GInPort(1f, 0.5f, 0);

	/** Keeps nothing between two routings */
	@Override
	public void reset() {
	}

	@Override
	public void setupEdges(GVEdge[] edges, GVNode[] rootNodes, GVNode[] nodes) {
		for (GVEdge edge : edges) {
			GVNode source = edge.getSource(), target = edge.getTarget();
			if (source != null && target != null) {
				edge.setPoints(ports(source, target));
			}
		}
	}

	/**
	 * @return out port x, y, in port x, y
	 */
	static int[] ports(GVNode source, GVNode target) {
		boolean east = 2 * target.absX + target.width >= 2 * source.absX + source.width;
		GInPort out = east ? EAST_PORT : WEST_PORT, in = east ? WEST_PORT : EAST_PORT;
		return new int[] { out.getX(source), out.getY(source), in.getX(target), in.getY(target) };
	}
}
