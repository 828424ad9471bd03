package org.welrano.graph;

import org.eclipse.swt.graphics.Point;

/**
 * Graph view node: the layout box of a model node. Its position is relative to its container and
 * is set by the container's layouter; absX and absY are absolute and set by the renderer once the
 * layout is done. Width and height come from {@link #doLayout}.
 * <p>
 * A collapsed node hides the nodes below it: a node is visible when its parent is visible and not
 * collapsed. Nodes sort outer ones first.
 */
public abstract class GVNode extends Dimension implements IGVNodeContainer, Comparable<GVNode> {

	/** The shapes a node is drawn with */
	public enum GVNShape {
		/** A rectangle */
		BOX,
		/** A rectangle with an arrow tip on its east side */
		EAST_ARROW,
		/** A deck above a slide holding the children */
		PSHELF_ITEM
	}

	private static final GVNode[] NO_CHILDREN = new GVNode[0];

	/** The absolute position */
	public int absX, absY;
	/** The index of this node among the sorted root nodes; set for root nodes only */
	public int rootNodeIndex;
	/** The size of a label drawn between the children, see {@link IGMNode.GraphLabelPosition} */
	protected int infixTextWidth, infixTextHeight;
	private final IGraphRenderer renderer;
	private final IGMNode gmNode;
	private int x, y;
	private boolean visible = true;
	private boolean collapsed;

	public GVNode(IGraphRenderer renderer, IGMNode gmNode) {
		this.renderer = renderer;
		this.gmNode = gmNode;
	}

	/**
	 * Sets width and height, laying out the children first. A negative given size asks for the
	 * natural size.
	 *
	 * @return the size, or null when the node takes no room
	 */
	public abstract Dimension doLayout(IGraphModel model, int givenWidth, int givenHeight);

	public IGraphRenderer getRenderer() {
		return renderer;
	}

	public IGMNode getGMNode() {
		return gmNode;
	}

	public String getLabel() {
		return String.valueOf(gmNode);
	}

	@Override
	public GVNode[] getGVNodeChildren() {
		GVNode[] children = renderer.getGVChildren(this);
		return children == null ? NO_CHILDREN : children;
	}

	/** The layouter of the children, the one of the renderer */
	public IGVNodeLayouterSL<?> getLayouter() {
		return renderer.getLayouter();
	}

	/** The x relative to the container */
	public int getX() {
		return x;
	}

	/** The y relative to the container */
	public int getY() {
		return y;
	}

	public void setLocation(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public void addX(int dx) {
		x += dx;
	}

	public void addY(int dy) {
		y += dy;
	}

	public float getRenderWidth() {
		return Math.abs(renderer.x2render(absX + width) - renderer.x2render(absX));
	}

	public float getRenderHeight() {
		return Math.abs(renderer.y2render(absY + height) - renderer.y2render(absY));
	}

	/** 1 for a root node, one more for each level below */
	public float getHierarchyLevel() {
		int level = 1;
		for (IGVNodeContainer p = renderer.getGVParent(this); p instanceof GVNode; p = renderer.getGVParent((GVNode) p)) {
			level++;
		}
		return level;
	}

	/** The index of the root node above this node, so that each root tree has its own depth band */
	public int getHierarchyOffet() {
		GVNode root = this;
		for (IGVNodeContainer p = renderer.getGVParent(root); p instanceof GVNode; p = renderer.getGVParent(root)) {
			root = (GVNode) p;
		}
		return root.rootNodeIndex;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isCollapsed() {
		return collapsed;
	}

	/**
	 * Collapses or expands this node and every node below it, then asks the renderer for a new
	 * layout.
	 */
	public void setCollapsedRecursive(boolean collapsed) {
		setCollapsedRecr(collapsed);
		setVisibleRecr(visible);
		renderer.refresh(this);
	}

	private void setCollapsedRecr(boolean collapsed) {
		this.collapsed = collapsed;
		for (GVNode child : getGVNodeChildren()) {
			child.setCollapsedRecr(collapsed);
		}
	}

	/**
	 * Sets the visibility of this node, and of the nodes below it from the collapsed state.
	 */
	void setVisibleRecr(boolean visible) {
		this.visible = visible;
		for (GVNode child : getGVNodeChildren()) {
			child.setVisibleRecr(visible && !collapsed);
		}
	}

	/**
	 * Opens an editor for the node at the given point.
	 *
	 * @return whether an editor was opened; nodes have none unless a subclass adds one
	 */
	public boolean openEditor(Point point) {
		return false;
	}

	@Override
	public int compareTo(GVNode other) {
		return Float.compare(getHierarchyLevel(), other.getHierarchyLevel());
	}
}
