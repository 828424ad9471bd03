/*
 * Drives selection in a live graph viewer by sending synthetic SWT mouse events to its canvas. The
 * tests check the selection, the hover and what the selection and open listeners heard. One shell,
 * viewer and model are built once for the class and shared by both tests. Screen points come from
 * node bounding boxes mapped through the current camera, so the setup waits for the view to settle
 * before anything is clicked.
 */
package org.welrano.lib3d2.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.LockSupport;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.graph.IGMNode;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.ui.tools.DefaultSelectionTool;
import org.welrano.lib3d2.ui.tools.SelectionTool;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITargetToolDispatcher;

/**
 * Selecting in a graph viewer with the pointer: SWT mouse events on the canvas go through the
 * input manager and the tool dispatcher to the selection tool. Needs an X display (Xvfb).
 */
public class GraphSelectionTest {
	static Shell shell;
	static C3DGraphViewer viewer;
	static C3DOnscreen canvas;
	static final GraphViewerTest.Model model = new GraphViewerTest.Model();
	/**
	 * Each selection or open event appends the selected elements as one list; a test clears these
	 * before the part it checks.
	 */
	static final List<Object> told = new ArrayList<>(), opened = new ArrayList<>();

	@BeforeClass
	public static void showModel() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		viewer = new C3DGraphViewer(shell);
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		canvas = viewer.getControl();
		// outside OSGi the tool registry is empty: set the tool the viewer asks the registry for
		SelectionTool tool = new DefaultSelectionTool();
		tool.configure(SelectionTool.ID, "Select");
		((C3DGVToolDispatcher) canvas.getData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY)).setTool(tool);
		shell.setSize(400, 300);
		shell.open();
		viewer.setInput(model);
		// look straight down on the graph
		canvas.getC3DContext().getCamera().getRotate().x(0);
		canvas.getC3DContext().getCamera().getRotate().y(0);
		viewer.frameAllNodes();
		// Pumps SWT events for about 300 ms, sleeping 2 ms whenever none is pending, so the shell
		// opens and the framing has time to run.
		long end = System.currentTimeMillis() + 300;
		while (System.currentTimeMillis() < end)
			if (!Display.getDefault().readAndDispatch())
				LockSupport.parkNanos(2_000_000);
		// Ends any camera animation still running and draws at once, so at() maps through the
		// final camera.
		canvas.getC3DContext().getCamera().flushAnimation();
		canvas.doRedrawSync();
		// Added after setup, so only the tests' own actions are recorded.
		viewer.addSelectionChangedListener(e -> told.add(((IStructuredSelection) e.getSelection()).toList()));
		viewer.addOpenListener(e -> opened.add(((IStructuredSelection) e.getSelection()).toList()));
	}

	@AfterClass
	public static void close() {
		viewer.dispose();
		shell.dispose();
	}

	/** Where a layout point of a node shows, fx and fy as fractions of its width and height */
	static Point at(IGMNode n, float fx, float fy) {
		// The y fraction counts down from the top because render y grows upward, and the point is
		// taken at the box's largest z. Fractions outside 0 to 1 give points beside the node.
		C3DBoundingBox b = ((C3DGraph) viewer.getGraphRenderer()).getGVNode(n).getBoundingBox();
		C3DContext ctx = canvas.getC3DContext();
		return ctx.mapToViewport(new Vector3Df(b.getMinX() + fx * (b.getMaxX() - b.getMinX()),
				b.getMaxY() - fy * (b.getMaxY() - b.getMinY()), b.getMaxZ())).getScreenPos().getSWT();
	}

	static void mouse(int type, Point p, int stateMask) {
		Event e = new Event();
		e.x = p.x;
		e.y = p.y;
		// Button 1 for presses and releases and none for moves; during a drag, moves carry BUTTON1
		// in the state mask instead.
		e.button = type == SWT.MouseMove ? 0 : 1;
		e.stateMask = stateMask;
		// notifyListeners delivers the event synchronously, so the selection can be checked right
		// after.
		canvas.notifyListeners(type, e);
	}

	static void click(Point p, int stateMask) {
		mouse(SWT.MouseDown, p, stateMask);
		mouse(SWT.MouseUp, p, stateMask);
	}

	static void drag(Point from, Point to) {
		mouse(SWT.MouseDown, from, 0);
		// The drag passes through its midpoint before reaching the end point.
		mouse(SWT.MouseMove, new Point((from.x + to.x) / 2, (from.y + to.y) / 2), SWT.BUTTON1);
		mouse(SWT.MouseMove, to, SWT.BUTTON1);
		mouse(SWT.MouseUp, to, SWT.BUTTON1);
	}

	static Object selection() {
		return ((IStructuredSelection) viewer.getSelection()).toList();
	}

	@Test
	public void clickSelectsInTheModifiersModeAndDoubleClickOpens() {
		// hovering a node highlights it
		mouse(SWT.MouseMove, at(model.a, 0.5f, 0.5f), 0);
		assertSame(((C3DGraph) viewer.getGraphRenderer()).getGVNode(model.a), viewer.getGVHover());
		told.clear();
		click(at(model.a, 0.5f, 0.5f), 0);
		// The plain click yields exactly one selection event, holding only a.
		assertEquals(List.of(List.of(model.a)), told);
		// Shift adds, Ctrl toggles
		click(at(model.b, 0.5f, 0.5f), SWT.SHIFT);
		assertEquals(Set.of(model.a, model.b), Set.copyOf((List<?>) selection()));
		// MOD1 is Ctrl (Command on macOS); clicking the selected a again removes it.
		click(at(model.a, 0.5f, 0.5f), SWT.MOD1);
		assertEquals(List.of(model.b), selection());
		// a plain click beside the nodes clears the selection
		Point r = at(model.r, 0.5f, 0.5f);
		// A point 40 pixels above r's center, expected to miss every node.
		click(new Point(r.x, r.y - 40), 0);
		assertEquals(List.of(), selection());
		// a double click selects, then opens
		opened.clear();
		click(at(model.r, 0.5f, 0.5f), 0);
		// Two clicks in a row on r form a double click: the first selects r, and the pair opens
		// it.
		click(at(model.r, 0.5f, 0.5f), 0);
		assertEquals(List.of(List.of(model.r)), opened);
	}

	@Test
	public void dragToTheRightSelectsWhatTheRectangleTouchesToTheLeftWhatItContains() {
		// Dragging left to right from inside a to inside b only touches both nodes, yet both are
		// selected.
		drag(at(model.a, 0.2f, 0.5f), at(model.b, 0.8f, 0.5f));
		assertEquals(Set.of(model.a, model.b), Set.copyOf((List<?>) selection()));
		// The same span dragged right to left contains neither node whole, so nothing is selected.
		drag(at(model.b, 0.8f, 0.5f), at(model.a, 0.2f, 0.5f));
		assertEquals(List.of(), selection());
		// From beyond a's lower right to beyond its upper left, so a lies wholly inside the
		// right-to-left rectangle.
		drag(at(model.a, 1.1f, 1.1f), at(model.a, -0.1f, -0.1f));
		assertEquals(List.of(model.a), selection());
	}
}
