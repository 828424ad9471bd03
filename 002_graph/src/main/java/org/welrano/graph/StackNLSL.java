package org.welrano.graph;

/**
 * Single-level layouter that puts the visible children of a container in one row (EAST, WEST) or
 * one column (SOUTH, NORTH), in the order given and running in the direction of the orientation,
 * below a gap at the top. The gap after the first child is widened to hold the container's infix
 * label. Hidden children stay at 0, 0. Children get their natural size; the given size is not
 * used.
 */
public class StackNLSL implements IGVNodeLayouterSL<GVNode> {
	/** The space between two children */
	static final int SPACING = 4;
	private final Orientation orientation;
	private final int topGap;

	public StackNLSL(Orientation orientation, int topGap) {
		this.orientation = orientation;
		this.topGap = topGap;
	}

	/** The space above the children */
	public int getTopGap() {
		return topGap;
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}

	@Override
	public Dimension layout(IGraphModel model, int givenWidth, int givenHeight, IGVNodeContainer container) {
		GVNode[] children = container.getGVNodeChildren();
		int main = 0, cross = 0, gap = Math.max(SPACING, infix(container, orientation));
		for (GVNode child : children) {
			child.doLayout(model, -1, -1);
			if (child.isVisible()) {
				put(child, orientation, main, 0);
				main += mainSize(child, orientation) + gap;
				cross = Math.max(cross, crossSize(child, orientation));
				gap = SPACING;
			}
		}
		main = Math.max(0, main - gap);
		for (GVNode child : children) {
			if (child.isVisible()) {
				mirror(child, orientation, main);
				child.addY(topGap);
			}
		}
		Dimension size = size(orientation, main, cross);
		size.height += topGap;
		return size;
	}

	static boolean horizontal(Orientation orientation) {
		return orientation == Orientation.EAST || orientation == Orientation.WEST;
	}

	/** Places a node at a position along and across the orientation */
	static void put(GVNode node, Orientation orientation, int main, int cross) {
		if (horizontal(orientation)) {
			node.setLocation(main, cross);
		} else {
			node.setLocation(cross, main);
		}
	}

	static int mainSize(GVNode node, Orientation orientation) {
		return horizontal(orientation) ? node.width : node.height;
	}

	static int crossSize(GVNode node, Orientation orientation) {
		return horizontal(orientation) ? node.height : node.width;
	}

	/** Turns a layout that runs east or south into one that runs west or north, in a given length */
	static void mirror(GVNode node, Orientation orientation, int length) {
		if (orientation == Orientation.WEST) {
			node.setLocation(length - node.getX() - node.width, node.getY());
		} else if (orientation == Orientation.NORTH) {
			node.setLocation(node.getX(), length - node.getY() - node.height);
		}
	}

	/** The length the infix label of a node container takes along the orientation */
	static int infix(IGVNodeContainer container, Orientation orientation) {
		if (!(container instanceof GVNode)) {
			return 0;
		}
		GVNode node = (GVNode) container;
		return horizontal(orientation) ? node.infixTextWidth : node.infixTextHeight;
	}

	static Dimension size(Orientation orientation, int main, int cross) {
		Dimension size = new Dimension();
		size.width = horizontal(orientation) ? main : cross;
		size.height = horizontal(orientation) ? cross : main;
		return size;
	}
}
