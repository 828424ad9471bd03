package org.welrano.graph;

/**
 * A port on the border of a node box: its place relative to the box (0 is the left or top side, 1
 * the right or bottom side) and its index among the ports of the node.
 */
public class GInPort {
	final float x, y;
	final int index;

	public GInPort(float x, float y, int index) {
		this.x = x;
		this.y = y;
		this.index = index;
	}

	/** The absolute x of this port on the given node */
	int getX(GVNode node) {
		return node.absX + Math.round(x * node.width);
	}

	/** The absolute y of this port on the given node */
	int getY(GVNode node) {
		return node.absY + Math.round(y * node.height);
	}
}
