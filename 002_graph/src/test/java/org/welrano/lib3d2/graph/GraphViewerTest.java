/*
 * Opens a small flat model in a graph viewer inside an SWT shell and checks what the viewer builds
 * from it. The checks cover node views at their layout positions, edges between facing sides,
 * model change notifications, selection, framing, color schemes and the palette texture. One
 * shell, viewer and model serve every test, so a test that changes the model, the collapse state
 * or the color scheme restores it in a finally block. The model keeps its listeners in a list.
 * That lets a test play the model's part in notifying the viewer, and lets the class teardown
 * check that disposal unregisters them.
 */
package org.welrano.lib3d2.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.graph.GVEdge;
import org.welrano.graph.GVNLook;
import org.welrano.graph.GVNode;
import org.welrano.graph.IGMEdge;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphModelListener;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;

/**
 * A graph model shown in a graph viewer in an SWT shell. Needs an X display (Xvfb).
 */
public class GraphViewerTest {

	static class Node implements IGMNode {
		final String label;

		Node(String label) {
			this.label = label;
		}

		public boolean hasGraphLabel() {
			return true;
		}

		public String getGraphLabel() {
			return label;
		}

		public GraphLabelPosition getGraphLabelPosition() {
			return GraphLabelPosition.CENTER_LEFT_SPC;
		}
	}

	record Edge(IGMNode getGMSource, IGMNode getGMTarget) implements IGMEdge {
	}

	/** Flat model: r points to a and b */
	static class Model implements IGraphModel {
		final Node r = new Node("root"), a = new Node("a"), b = new Node("b");
		/**
		 * Plain arrays that a test swaps out to change the model and swaps back afterwards.
		 */
		IGMNode[] nodes = { r, a, b };
		IGMEdge[] edges = { new Edge(r, a), new Edge(r, b) };

		public IGMNode[] getGMNodes() {
			return nodes;
		}

		public IGMEdge[] getGMEdges() {
			return edges;
		}

		/**
		 * Every node is both a root and a leaf; the only structure is the two edges.
		 */
		public IGMNode[] getGMRootNodes() {
			return nodes;
		}

		public IGMNode[] getGMChildren(IGMNode node) {
			return new IGMNode[0];
		}

		public IGMNode getGMParent(IGMNode node) {
			return null;
		}

		public IGMNode getGMRoot(IGMNode node) {
			return node;
		}

		public boolean isLeaf(IGMNode node) {
			return true;
		}

		final List<IGraphModelListener> listeners = new ArrayList<>();

		public void addGraphModelListener(IGraphModelListener listener) {
			listeners.add(listener);
		}

		public void removeGraphModelListener(IGraphModelListener listener) {
			listeners.remove(listener);
		}
	}

	static Shell shell;
	static C3DGraphViewer viewer;
	static C3DGraph graph;
	static C3DContext context;
	static final Model model = new Model();
	static final Set<Object> shownAfterInput = new HashSet<>();

	@BeforeClass
	public static void showModel() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		viewer = new C3DGraphViewer(shell);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		graph = (C3DGraph) viewer.getGraphRenderer();
		context = viewer.getControl().getC3DContext();
		shell.setSize(300, 200);
		shell.open();
		viewer.setInput(model);
		// Taken right after setInput, before any event loop runs, so it records what the first
		// input put in the view at once.
		context.getVisibleObjects().forEach(shownAfterInput::add);
	}

	@AfterClass
	public static void close() {
		viewer.dispose();
		shell.dispose();
		// the disposed viewer's graph no longer listens to the model
		assertEquals(List.of(), model.listeners);
	}

	@Test
	public void inputGivesNodesAtLayoutPositionsAndEdgesBetweenThem() {
		C3DGVNode[] nodes = graph.getGVNodes();
		assertEquals(3, nodes.length);
		for (IGMNode n : model.nodes) {
			C3DGVNode node = graph.getGVNode(n);
			assertSame(n, node.getGMNode());
			// The node's vertices minus its text's: four, the corners of a box.
			assertEquals(4, node.getVertexCount() - node.getText3DObj().getVertexCount());
			// the drawn box is the laid out one (layout y grows downward, render y upward)
			float[] v = node.getVertexAttr()[0];
			C3DBoundingBox box = new C3DBoundingBox();
			// The first attribute holds three floats per vertex, so the first twelve floats are
			// the four box corners.
			for (int i = 0; i < 12; i += 3)
				box.add(v[i], v[i + 1], v[i + 2]);
			assertEquals(node.absX, box.getMinX(), 0);
			assertEquals(node.absX + node.width, box.getMaxX(), 0);
			// Example: a node laid out at absY 10 and 20 high spans render y from -30 to -10.
			assertEquals(-node.absY - node.height, box.getMinY(), 0);
			assertEquals(-node.absY, box.getMaxY(), 0);
		}
		C3DGVNode r = graph.getGVNode(model.r);
		GVEdge[] edges = graph.getGVEdges();
		assertEquals(2, edges.length);
		for (int i = 0; i < 2; i++) {
			// each edge runs from the root's right side to its target's left side
			C3DGVNode target = graph.getGVNode(model.edges[i].getGMTarget());
			// The layout puts both targets east of r, past its right side.
			assertTrue(target.absX > r.absX + r.width);
			C3DBoundingBox box = ((C3DGVEdge) edges[i]).getBoundingBox();
			assertEquals(r.absX + r.width, box.getMinX(), 0);
			assertEquals(target.absX, box.getMaxX(), 0);
		}
		// the first input reaches the view
		assertTrue(shownAfterInput.containsAll(List.of(nodes)));
		assertTrue(shownAfterInput.containsAll(List.of(edges)));
	}

	@Test
	public void aNodeAddedToTheModelShowsAfterRefresh() {
		IGMNode[] nodes = model.nodes;
		IGMEdge[] edges = model.edges;
		Node c = new Node("c");
		IGMEdge rc = new Edge(model.r, c);
		try {
			// the model tells its listeners, the caller refreshes the viewer
			model.nodes = new IGMNode[] { model.r, model.a, model.b, c };
			model.edges = new IGMEdge[] { edges[0], edges[1], rc };
			// Nodes are announced before the edge that needs them; the removal below runs in the
			// reverse order.
			model.listeners.forEach(l -> l.nodesAdded(model, new IGMNode[] { c }));
			model.listeners.forEach(l -> l.edgesAdded(model, new IGMEdge[] { rc }));
			viewer.refresh();
			assertEquals(4, graph.getGVNodes().length);
			assertEquals(3, graph.getGVEdges().length);
			C3DGVNode node = graph.getGVNode(c);
			// c, a successor of r, is laid out east of it like a and b.
			assertTrue(node.absX > graph.getGVNode(model.r).absX);
			assertTrue(context.getVisibleObjects().contains(node));
		} finally {
			// Restores the model and reports the removal, so later tests again see three nodes and
			// two edges.
			model.nodes = nodes;
			model.edges = edges;
			model.listeners.forEach(l -> l.edgesRemoved(model, new IGMEdge[] { rc }));
			model.listeners.forEach(l -> l.nodesRemoved(model, new IGMNode[] { c }));
			viewer.refresh();
		}
	}

	@Test
	public void selectionReachesListenersAndIgnoresOtherModels() {
		assertTrue(viewer.getSelection().isEmpty());
		List<ISelection> told = new ArrayList<>();
		viewer.addSelectionChangedListener(e -> told.add(e.getSelection()));
		// The second argument is JFace's reveal flag, off here.
		viewer.setSelection(new StructuredSelection(model.a), false);
		assertEquals(1, told.size());
		assertEquals(List.of(model.a), ((IStructuredSelection) told.get(0)).toList());
		assertEquals(List.of(model.a), ((IStructuredSelection) viewer.getSelection()).toList());
		// The model element a maps to its view in the 3D context's selection.
		assertEquals(List.of(graph.getGVNode(model.a)), new ArrayList<>(context.getSelectedObjects()));
		// a node of another model selects nothing in the view
		viewer.setSelection(new StructuredSelection(new Model().a), false);
		assertTrue(context.getSelectedObjects().isEmpty());
	}

	@Test
	public void hiddenNodesAreNotFramed() {
		C3DGVNode r = graph.getGVNode(model.r);
		// Collapsing r hides a and b, which r reaches along its edges; only r stays frameable.
		graph.setCollapsedRecursive(List.of(r), true);
		try {
			Set<Object> framed = new HashSet<>();
			viewer.getControl().getFrameableObjects().forEach(framed::add);
			assertEquals(Set.of(r), framed);
		} finally {
			graph.setCollapsedRecursive(List.of(r), false);
		}
	}

	@Test
	public void colorSchemeTakesEffectAtOnce() {
		C3DGVNode a = graph.getGVNode(model.a);
		// Copied so the later comparison sees the values from before the scheme change, even if
		// the array is updated in place.
		float[] uv = a.getVertexAttr()[1].clone();
		// A one-element array, so the look's answer can change after the look is installed.
		GVNode.GVNShape[] shape = { GVNode.GVNShape.BOX };
		viewer.setColorScheme(new GVNLook() {
			public GVNode.GVNShape getShape(IGMNode node) {
				return shape[0];
			}

			public RGB getBackgroundColor0(IGMNode node) {
				return new RGB(1, 2, 3);
			}
		});
		try {
			// The new background color changes the node's second vertex attribute at once, with no
			// refresh.
			assertFalse(Arrays.equals(uv, a.getVertexAttr()[1]));
			// deck side, slide, five shadow layers and the collapse marker
			shape[0] = GVNode.GVNShape.PSHELF_ITEM;
			// The shape changes only through the array, with no new setColorScheme call, and the
			// face count is expected to follow already.
			assertEquals(8, a.getFaceCount() - a.getText3DObj().getFaceCount());
		} finally {
			// Installs a default look, so later tests see the usual boxes.
			viewer.setColorScheme(new GVNLook());
		}
		// back to a box of four corners
		assertEquals(4, a.getVertexCount() - a.getText3DObj().getVertexCount());
	}

	@Test
	public void paletteTilesStayOnTheTexture() {
		for (int i = 0; i < 300; i++) {
			// 300 opaque colors, stepping by 16 in the low bytes.
			int argb = 0xff000000 | i << 4;
			C3DGVColorPalette.ColorInfo c = C3DGVColorPalette.getColorInfo(new C3DGVColorPalette.ColorInfo(argb, argb, 0, -1));
			// Turns the tile's u and v, less one texel, into pixel coordinates on a 256 pixel
			// texture; v is flipped to give an image row.
			int x = Math.round((c.u - C3DGVColorPalette.TEXEL_SIZE) * 256), y = Math.round((1 - c.v - C3DGVColorPalette.TEXEL_SIZE) * 256);
			assertTrue(y < 256);
			// y below 256 keeps the tile on the texture, and the pixel 8 in from that corner must
			// hold the requested color.
			assertEquals(argb, C3DGVColorPalette.PALETTE.getRGB(x + 8, y + 8));
		}
	}
}
