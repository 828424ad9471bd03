package org.welrano.graph;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree layouter: lays out the children of a container as a forest along the edges between them.
 * A child no other child points to is a tree root; the trees follow one another across the
 * orientation, and each node's successors come after it along the orientation, one subtree after
 * the other. Each child is attached to the first node that reaches it, so cycles are cut.
 * <p>
 * Spacing: minimalHSpacing apart horizontally, {@link #SPACING} vertically; the gap after the
 * first level is widened to hold the container's infix label. Nodes hidden along the edges take
 * no room and sit on the out port of their parent in the tree, so their edges shrink to a point.
 * Children get their natural size; the given size is not used.
 *
 * @param <T> the type of the nodes laid out
 */
public class TreeNL<T extends GVNode> implements IGVNodeLayouter<T> {

	/** Where a parent sits across its subtree */
	public enum Align {
		/** At the start, level with its first child */
		ROOT
	}

	/** The vertical space between two nodes */
	static final int SPACING = 10;
	/** The grid nodes snap to */
	static final int GRID = 10;
	private final IGraphRenderer renderer;
	private Orientation orientation;
	private int minimalHSpacing = 20;
	private boolean collapseAlongEdges, alignToGrid;

	public TreeNL(IGraphRenderer renderer) {
		this(renderer, Orientation.EAST, Align.ROOT);
	}

	/**
	 * @param align where parents sit across their subtree
	 */
	public TreeNL(IGraphRenderer renderer, Orientation orientation, Align align) {
		this.renderer = renderer;
		this.orientation = orientation;
	}

	public void setMinimalHSpacing(int minimalHSpacing) {
		this.minimalHSpacing = minimalHSpacing;
	}

	/**
	 * Whether a collapsed node also hides its successors along the edges, not only the nodes below
	 * it.
	 */
	public void collapseAlongEdges(boolean collapseAlongEdges) {
		this.collapseAlongEdges = collapseAlongEdges;
	}

	/** Whether visible nodes snap to a grid of {@link #GRID} */
	public void alignToGrid(boolean alignToGrid) {
		this.alignToGrid = alignToGrid;
	}

	@Override
	public Orientation getOrientation() {
		return orientation;
	}

	@Override
	public void setOrientation(Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public Dimension layout(IGraphModel model, int givenWidth, int givenHeight, IGVNodeContainer container) {
		GVNode[] nodes = container.getGVNodeChildren();
		Map<GVNode, List<GVNode>> successors = new IdentityHashMap<>();
		for (GVNode node : nodes) {
			successors.put(node, new ArrayList<>());
		}
		Map<GVNode, Boolean> pointedTo = new IdentityHashMap<>();
		for (IGMEdge edge : model.getGMEdges()) {
			GVNode source = renderer.getGVNode(edge.getGMSource());
			GVNode target = renderer.getGVNode(edge.getGMTarget());
			if (source != target && successors.containsKey(source) && successors.containsKey(target)) {
				successors.get(source).add(target);
				pointedTo.put(target, true);
			}
		}
		// The tree: roots first, then the nodes only reached through a cycle
		Map<GVNode, List<GVNode>> kids = new IdentityHashMap<>();
		List<GVNode> roots = new ArrayList<>();
		for (int pass = 0; pass < 2; pass++) {
			for (GVNode node : nodes) {
				if (!kids.containsKey(node) && (pass == 1 || !pointedTo.containsKey(node))) {
					roots.add(node);
					grow(node, successors, kids);
				}
			}
		}
		if (collapseAlongEdges) {
			for (GVNode root : roots) {
				hideAlongEdges(root, kids);
			}
		}
		for (GVNode node : nodes) {
			node.doLayout(model, -1, -1);
		}
		boolean horizontal = StackNLSL.horizontal(orientation);
		int firstGap = Math.max(horizontal ? minimalHSpacing : SPACING, StackNLSL.infix(container, orientation));
		int[] extent = new int[2];
		int cross = 0;
		for (GVNode root : roots) {
			int end = place(root, 0, cross, firstGap, kids, extent);
			if (root.isVisible()) {
				cross = end + (horizontal ? SPACING : minimalHSpacing);
			}
		}
		if (alignToGrid && isMirrored()) {
			extent[0] = snap(extent[0]);
		}
		for (GVNode node : nodes) {
			StackNLSL.mirror(node, orientation, extent[0]);
		}
		return StackNLSL.size(orientation, extent[0], extent[1]);
	}

	private boolean isMirrored() {
		return orientation == Orientation.WEST || orientation == Orientation.NORTH;
	}

	private static int snap(int value) {
		return (value + GRID - 1) / GRID * GRID;
	}

	private static void grow(GVNode node, Map<GVNode, List<GVNode>> successors, Map<GVNode, List<GVNode>> kids) {
		List<GVNode> children = new ArrayList<>();
		kids.put(node, children);
		for (GVNode successor : successors.get(node)) {
			if (!kids.containsKey(successor)) {
				children.add(successor);
				grow(successor, successors, kids);
			}
		}
	}

	private static void hideAlongEdges(GVNode node, Map<GVNode, List<GVNode>> kids) {
		for (GVNode child : kids.get(node)) {
			child.setVisibleRecr(node.isVisible() && !node.isCollapsed());
			hideAlongEdges(child, kids);
		}
	}

	/**
	 * Places a node and its subtree, the node level with its first child.
	 *
	 * @param gap the space between the node and its children along the orientation
	 * @param extent the largest end along and across the orientation, grown here
	 * @return where the subtree ends across the orientation
	 */
	private int place(GVNode node, int main, int cross, int gap, Map<GVNode, List<GVNode>> kids, int[] extent) {
		boolean visible = node.isVisible();
		int mainSize = visible ? StackNLSL.mainSize(node, orientation) : 0;
		int crossSize = visible ? StackNLSL.crossSize(node, orientation) : 0;
		if (visible && alignToGrid) {
			// The far end becomes the near one when mirrored, so that is the end to snap
			main = isMirrored() ? snap(main + mainSize) - mainSize : snap(main);
			cross = snap(cross);
		}
		StackNLSL.put(node, orientation, main, cross);
		int end = cross + crossSize;
		if (visible) {
			extent[0] = Math.max(extent[0], main + mainSize);
			extent[1] = Math.max(extent[1], end);
		}
		boolean horizontal = StackNLSL.horizontal(orientation);
		int mainGap = horizontal ? minimalHSpacing : SPACING;
		int next = cross;
		for (GVNode child : kids.get(node)) {
			if (child.isVisible()) {
				int childEnd = place(child, main + mainSize + gap, next, mainGap, kids, extent);
				end = Math.max(end, childEnd);
				next = childEnd + (horizontal ? SPACING : minimalHSpacing);
			} else {
				place(child, main + mainSize, cross + crossSize / 2, mainGap, kids, extent);
			}
		}
		return end;
	}
}
