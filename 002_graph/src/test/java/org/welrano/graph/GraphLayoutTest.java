/*
 * Tests the tree and stack layouters and the HVH router on small in-memory graphs, with no display
 * needed. A G object acts as model, renderer and top-level container at once. TNode views size
 * themselves in doLayout and hand their children to a layouter. G.layout then turns the relative
 * positions into absolute ones, which the overlap, direction and routing checks read. Each test
 * builds its own G, so tests share no state.
 */
package org.welrano.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.welrano.graph.IGVNodeLayouterSL.Orientation;

public class GraphLayoutTest {

	/**
	 * A record, so two N with the same label are equal and share one entry in G's maps; every node
	 * in a test needs its own label.
	 */
	record N(String getGraphLabel) implements IGMNode {
		public boolean hasGraphLabel() {
			return true;
		}

		public GraphLabelPosition getGraphLabelPosition() {
			return GraphLabelPosition.TOP_LEFT;
		}
	}

	record E(IGMNode getGMSource, IGMNode getGMTarget) implements IGMEdge {
	}

	/** A leaf has a fixed size; a node with children puts them right of a PAD wide label, h high */
	static class TNode extends GVNode {
		/**
		 * The size a leaf takes; for a node with children, h is only the least height.
		 */
		final int w, h;

		TNode(G g, String label, int w, int h) {
			super(g, new N(label));
			this.w = w;
			this.h = h;
		}

		@Override
		public Dimension doLayout(IGraphModel model, int givenWidth, int givenHeight) {
			// A hidden node takes no room, which is what lets hidden successors shrink to a point
			// in the tree layout.
			if (!isVisible()) {
				width = height = 0;
			} else if (model.isLeaf(getGMNode())) {
				width = w;
				height = h;
			} else {
				// The layouter places the children relative to this node. They are then shifted
				// right by PAD, and the width grows by the same PAD, so they still fit inside.
				// Example: children spanning 50 give a width of 57.
				Dimension size = getLayouter().layout(model, givenWidth, givenHeight, this);
				width = size.width + G.PAD;
				height = Math.max(h, size.height);
				for (GVNode child : getGVNodeChildren()) {
					child.addX(G.PAD);
				}
			}
			return this;
		}
	}

	/** Model, renderer and graph container in one */
	static class G implements IGraphModel, IGraphRenderer, IGVNodeContainer {
		static final int PAD = 7;
		/**
		 * Insertion-ordered, so children(...) and getGVNodeChildren list nodes in creation order.
		 * That order decides how TreeNL meets them, for instance which node of a cycle becomes a
		 * root.
		 */
		final Map<IGMNode, TNode> views = new LinkedHashMap<>();
		/**
		 * Only nodes created with a parent have an entry; absent ones read as null, which
		 * children(null) uses to find the top-level nodes.
		 */
		final Map<IGMNode, IGMNode> parents = new HashMap<>();
		final List<IGMEdge> edges = new ArrayList<>();
		final TreeNL<TNode> layouter = new TreeNL<>(this);
		/**
		 * Counts refresh calls so a test can check how often the view is asked to update.
		 */
		int refreshes;

		TNode node(String label, int w, int h, TNode parent) {
			TNode node = new TNode(this, label, w, h);
			views.put(node.getGMNode(), node);
			if (parent != null) {
				parents.put(node.getGMNode(), parent.getGMNode());
			}
			return node;
		}

		/**
		 * The GVEdge returned is not kept in G; only the model edge is, and that is what the
		 * layouter reads.
		 */
		GVEdge edge(TNode source, TNode target) {
			IGMEdge edge = new E(source.getGMNode(), target.getGMNode());
			edges.add(edge);
			return new GVEdge(this, edge);
		}

		/** Lays out like the 3D graph: relative positions, then absolute ones */
		Dimension layout() {
			// Relative layout first, then absolute positions from the origin down through every
			// level; the routers and assertions read absX and absY.
			Dimension size = layouter.layout(this, -1, -1, this);
			for (GVNode root : getGVNodeChildren()) {
				abs(0, 0, root);
			}
			return size;
		}

		private void abs(int x, int y, GVNode node) {
			node.absX = x + node.getX();
			node.absY = y + node.getY();
			for (GVNode child : node.getGVNodeChildren()) {
				abs(node.absX, node.absY, child);
			}
		}

		/**
		 * A linear scan that compares parents by identity; given null it yields the nodes that
		 * have no parent.
		 */
		List<IGMNode> children(IGMNode node) {
			List<IGMNode> children = new ArrayList<>();
			for (IGMNode n : views.keySet()) {
				if (parents.get(n) == node) {
					children.add(n);
				}
			}
			return children;
		}

		public IGMNode[] getGMNodes() {
			return views.keySet().toArray(new IGMNode[0]);
		}

		public IGMEdge[] getGMEdges() {
			return edges.toArray(new IGMEdge[0]);
		}

		public IGMNode[] getGMRootNodes() {
			return children(null).toArray(new IGMNode[0]);
		}

		public IGMNode[] getGMChildren(IGMNode node) {
			return children(node).toArray(new IGMNode[0]);
		}

		public IGMNode getGMParent(IGMNode node) {
			return parents.get(node);
		}

		public IGMNode getGMRoot(IGMNode node) {
			return parents.containsKey(node) ? getGMRoot(parents.get(node)) : node;
		}

		/**
		 * A node is a leaf exactly when nothing names it as parent, which TNode.doLayout uses to
		 * choose between its fixed size and laying out its children.
		 */
		public boolean isLeaf(IGMNode node) {
			return children(node).isEmpty();
		}

		public void addGraphModelListener(IGraphModelListener listener) {
		}

		public void removeGraphModelListener(IGraphModelListener listener) {
		}

		public float x2render(float x) {
			return x;
		}

		/**
		 * Layout y grows downward and render y upward, hence the sign flip.
		 */
		public float y2render(float y) {
			return -y;
		}

		public GVNLook getLook() {
			return null;
		}

		public GVNode getGVNode(IGMNode node) {
			return views.get(node);
		}

		@SuppressWarnings("unchecked")
		public <T extends GVNode> T[] getGVChildren(T gvNode) {
			List<IGMNode> children = children(gvNode.getGMNode());
			// Returns null rather than an empty array when the node has no children.
			return children.isEmpty() ? null : (T[]) children.stream().map(views::get).toArray(TNode[]::new);
		}

		public IGVNodeContainer getGVParent(GVNode gvNode) {
			return views.get(parents.get(gvNode.getGMNode()));
		}

		public IGVNodeLayouterSL<?> getLayouter() {
			return layouter;
		}

		/**
		 * Only counts; nothing is redrawn.
		 */
		public void refresh(GVNode node) {
			refreshes++;
		}

		public void setCollapsedRecursive(Collection<? extends GVNode> nodes, boolean collapsed) {
		}

		public GVNode[] getGVNodeChildren() {
			return children(null).stream().map(views::get).toArray(GVNode[]::new);
		}
	}

	/** Visible siblings do not overlap, and children lie inside their parent and the returned size */
	private static void assertNoOverlap(GVNode parent, GVNode[] children) {
		// Hidden children are skipped, both as the node checked and as the other of a pair. Each
		// visible child must lie inside its parent's absolute box and be apart from each visible
		// sibling on at least one axis; then its own children are checked the same way.
		for (GVNode a : children) {
			if (!a.isVisible()) {
				continue;
			}
			assertTrue(a.absX >= parent.absX && a.absX + a.width <= parent.absX + parent.width);
			assertTrue(a.absY >= parent.absY && a.absY + a.height <= parent.absY + parent.height);
			for (GVNode b : children) {
				if (a != b && b.isVisible()) {
					assertTrue(a.getLabel() + " overlaps " + b.getLabel(), a.absX + a.width <= b.absX || b.absX + b.width <= a.absX
							|| a.absY + a.height <= b.absY || b.absY + b.height <= a.absY);
				}
			}
			assertNoOverlap(a, a.getGVNodeChildren());
		}
	}

	/** The successor lies past its parent in the tree, a gap further along the orientation */
	private static void assertBeyond(Orientation o, GVNode parent, GVNode child, int hGap, int vGap) {
		// hGap applies to EAST and WEST, vGap to SOUTH and NORTH; the child must clear the
		// parent's near side by at least that much.
		switch (o) {
		case EAST -> assertTrue(child.absX >= parent.absX + parent.width + hGap);
		case WEST -> assertTrue(child.absX + child.width + hGap <= parent.absX);
		case SOUTH -> assertTrue(child.absY >= parent.absY + parent.height + vGap);
		case NORTH -> assertTrue(child.absY + child.height + vGap <= parent.absY);
		}
	}

	@Test
	public void treeLayoutPlacesSuccessorsPastTheirParentWithoutOverlap() {
		G g = new G();
		TNode a = g.node("a", 30, 20, null), b = g.node("b", 50, 10, null), c = g.node("c", 20, 40, null);
		TNode d = g.node("d", 25, 15, null), e = g.node("e", 40, 20, null);
		TNode c1 = g.node("c1", 15, 15, c), c2 = g.node("c2", 15, 25, c);
		// Every top-level node but e is pointed to, so e is rooted in the first pass. The second
		// pass roots a, the first in creation order, and grows b, c and d from it, which drops the
		// edge from d back to a.
		g.edge(a, b);
		g.edge(a, c);
		g.edge(c, d);
		g.edge(d, a); // a cycle: a is cut loose as the first node
		g.edge(c1, c2);
		g.edge(c1, e); // across containers: ignored
		g.layouter.setMinimalHSpacing(40);
		g.layouter.alignToGrid(true);
		// The same nodes are laid out again for each of the four orientations.
		for (Orientation o : Orientation.values()) {
			g.layouter.setOrientation(o);
			Dimension size = g.layout();
			// Not registered in g; it only gives assertNoOverlap an outer box of the returned size
			// at the origin.
			TNode graph = new TNode(g, "graph", 0, 0);
			graph.width = size.width;
			graph.height = size.height;
			assertNoOverlap(graph, g.getGVNodeChildren());
			// The horizontal gap is the minimal spacing set above, the vertical one TreeNL's;
			// which applies depends on the orientation.
			assertBeyond(o, a, b, 40, TreeNL.SPACING);
			assertBeyond(o, a, c, 40, TreeNL.SPACING);
			assertBeyond(o, c, d, 40, TreeNL.SPACING);
			assertBeyond(o, c1, c2, 40, TreeNL.SPACING);
			// Align.ROOT: the first successor is level with its parent
			assertEquals(o + "", StackNLSL.horizontal(o) ? a.absY : a.absX, StackNLSL.horizontal(o) ? b.absY : b.absX);
			for (GVNode root : g.getGVNodeChildren()) {
				// Top-level nodes must sit on multiples of GRID in both axes, mirrored
				// orientations included. Example for WEST with a 25 wide node at 0: it is placed
				// at snap(25) - 25 = 5, and mirroring in a snapped extent E gives E - 5 - 25 = E -
				// 30, again on the grid.
				assertEquals(0, root.getX() % TreeNL.GRID + root.getY() % TreeNL.GRID);
			}
		}
	}

	@Test
	public void collapsingHidesTheNodesBelowAndAlongEdgesAndShrinksTheirEdges() {
		// a has the child a1, and a, b and c form a chain along edges.
		G g = new G();
		TNode a = g.node("a", 30, 20, null), b = g.node("b", 30, 20, null), c = g.node("c", 30, 20, null);
		TNode a1 = g.node("a1", 10, 10, a);
		GVEdge[] edges = { g.edge(a, b), g.edge(b, c) };
		g.layouter.collapseAlongEdges(true);
		// Collapsing a is expected to ask the renderer for exactly one refresh.
		a.setCollapsedRecursive(true);
		assertEquals(1, g.refreshes);
		g.layout();
		assertTrue(a.isVisible() && a.isCollapsed());
		// a1 is hidden as a's child. b is hidden along the edges because collapseAlongEdges is on,
		// and c because b is hidden.
		assertFalse(a1.isVisible() || b.isVisible() || c.isVisible());
		// b and c have zero size and sit on the out port of their parent in the tree, so every
		// point of each routed edge must be the same.
		new HVHLineRouter().setupEdges(edges, null, null);
		for (GVEdge edge : edges) {
			for (int i = 1; i < edge.npoints; i++) {
				assertEquals(edge.xpoints[0], edge.xpoints[i]);
				assertEquals(edge.ypoints[0], edge.ypoints[i]);
			}
		}
		// hideAlongEdges sets visibility from the parent's state on every layout, so expanding a
		// and laying out again shows all three nodes.
		a.setCollapsedRecursive(false);
		g.layout();
		assertTrue(a1.isVisible() && b.isVisible() && c.isVisible());
	}

	@Test
	public void hvhRouteJoinsTheFacingPortsWithAxisParallelSegments() {
		G g = new G();
		// s is never placed, and the expected points below take its absolute position as the
		// origin.
		TNode s = g.node("s", 30, 20, null), t = g.node("t", 40, 20, null);
		GVEdge edge = g.edge(s, t);
		// doLayout gives the leaves their sizes, 30 by 20 and 40 by 20, which the ports depend on.
		s.doLayout(g, -1, -1);
		t.doLayout(g, -1, -1);
		// One target to the east and one to the west, so both pairings of facing ports are
		// checked.
		for (int tx : new int[] { 100, -100 }) {
			t.absX = tx;
			t.absY = 60;
			new HVHLineRouter().setupEdges(new GVEdge[] { edge }, null, null);
			int n = edge.npoints;
			// Example for tx = 100: the route starts at s's east middle (30, 10) and ends at t's
			// west middle (100, 70). For tx = -100 it runs from (0, 10) to t's east side at x =
			// -60.
			assertEquals(tx > 0 ? s.width : 0, edge.xpoints[0]);
			assertEquals(s.height / 2, edge.ypoints[0]);
			assertEquals(tx > 0 ? tx : tx + t.width, edge.xpoints[n - 1]);
			assertEquals(t.absY + t.height / 2, edge.ypoints[n - 1]);
			for (int i = 1; i < n; i++) {
				// horizontal, vertical, horizontal
				assertEquals(0, i % 2 == 1 ? edge.ypoints[i] - edge.ypoints[i - 1] : edge.xpoints[i] - edge.xpoints[i - 1]);
			}
		}
	}

	@Test
	public void stackLeavesTheInfixGapAfterTheFirstChildAndTheTopGap() {
		G g = new G();
		TNode p = g.node("p", 0, 0, null);
		// z is hidden, so the stack skips it and never moves it. x comes first, so the gap after
		// it is the infix width.
		TNode x = g.node("x", 10, 10, p), z = g.node("z", 5, 5, p), y = g.node("y", 20, 30, p), w = g.node("w", 5, 5, p);
		z.setVisible(false);
		p.infixTextWidth = 30;
		// The gap after x is max(SPACING, 30) = 30, so y starts at 40. After y the gap is 4, so w
		// starts at 64, and the row ends at 69 once the trailing gap is taken off. Height is the
		// tallest child, 30, plus the top gap of 5.
		Dimension size = new StackNLSL(Orientation.EAST, 5).layout(g, -1, -1, p);
		assertEquals(0, x.getX());
		assertEquals(10 + 30, y.getX());
		assertEquals(5, y.getY());
		assertEquals(0, z.getX() + z.getY());
		assertEquals(10 + 30 + 20 + StackNLSL.SPACING, w.getX());
		assertEquals(10 + 30 + 20 + StackNLSL.SPACING + 5, size.width);
		assertEquals(30 + 5, size.height);
	}
}
