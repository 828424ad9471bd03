/*
 * A JFace ContentViewer that shows an IGraphModel as nodes in an orthographic 3D scene on an SWT
 * canvas. The constructor builds, in order, the scene and its units, the canvas over that scene,
 * the graph renderer with a tree layout and line router, and finally the tool dispatcher, which
 * needs all three. Selection events raised by the graph are passed on unchanged to the viewer's
 * selection listeners. Double-clicks come back from the dispatcher through fireOpen. Most public
 * methods delegate to the graph, and input given to the viewer reaches it through inputChanged.
 */
package org.welrano.lib3d2.graph;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.graph.GVNLook;
import org.welrano.graph.GVNode;
import org.welrano.graph.HVHLineRouter;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGVNodeLayouter;
import org.welrano.graph.IGVNodeLayouterSL;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphRenderer;
import org.welrano.graph.TreeNL;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.preferences.C3DDefaultPreferences;
import org.welrano.ui.hid.ITargetCameraNavigation;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.util.SafeRunnable;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.services.IDisposable;

public final class C3DGraphViewer extends ContentViewer implements IDisposable {
	private static final C3DContext.Flag[] DEFAULT_FLAGS = { C3DContext.Flag.MODEL_HIERARCHY,
			C3DContext.Flag.ISOLATE_OFF, C3DContext.Flag.ORTHOGONAL, C3DContext.Flag.LIGHT_OFF,
			C3DContext.Flag.TEXTURED, C3DContext.Flag.WIREFRAME_ON_SHADED_ON, C3DContext.Flag.SHADOWS_OFF,
			C3DContext.Flag.SSAO_OFF, C3DContext.Flag.INFO_DISPLAY_OFF, C3DContext.Flag.AXES_OFF,
			C3DContext.Flag.COMPASS_OFF, C3DContext.Flag.GRID_OFF, C3DContext.Flag.GIZMOS_OFF,
			C3DContext.Flag.ANIMATE_CAM, C3DContext.Flag.BACKGROUND_WHITE, C3DContext.Flag.FRAME_CONSTRAINED,
			C3DContext.Flag.CAM_SHORTCUTS_OFF };

	private C3DOnscreen canvas;

	private C3DScene scene;

	private C3DGraph graph;

	private C3DGVToolDispatcher toolDispatcher;

	/**
	 * ListenerList ignores a listener added twice and iterates over a snapshot, so listeners can
	 * be removed while fireOpen is running.
	 */
	private final ListenerList<IOpenListener> openListeners = new ListenerList<IOpenListener>();

	/**
	 * Passes the graph's event through as it is, so the listeners see the graph as the event
	 * source rather than this viewer.
	 */
	private final ISelectionChangedListener selectionChangedListener = new ISelectionChangedListener() {
		@Override
		public void selectionChanged(SelectionChangedEvent event) {
			fireSelectionChanged(event);
		}
	};

	public C3DGraphViewer(Composite parent) {
		scene = new C3DScene(DEFAULT_FLAGS);
		// Units are created before the canvas because the canvas is built over this scene.
		scene.createUnits();

		canvas = new C3DOnscreen(parent, 768, scene, true, new C3DDefaultPreferences("_graph_viewer")) {
			@Override
			public EnumSet<ITargetCameraNavigation.NavigationMode> getAllowedNavigationModes() {
				return ITargetCameraNavigation.OBJECT;
			}

			@Override
			public Iterable<? extends Object> getFrameableObjects() {
				// This reads the graph field, which is assigned only after the canvas is created,
				// so framing cannot happen before the constructor finishes. Hidden nodes are left
				// out of the result.
				Set<GVNode> nodeSet = new IdentityHashSet<GVNode>();
				for (GVNode gvnode : C3DGraphViewer.this.graph.getGVNodes())
					if (gvnode.isVisible())
						nodeSet.add(gvnode);
				return nodeSet;
			}
		};
		graph = new C3DGraph(scene);
		// The layouter and router must be in place before the first input is set, because refresh
		// relies on them.
		setDefaultGraphLayout();
		graph.addSelectionChangedListener(selectionChangedListener);

		// The scene also serves as the render core for the dispatcher's own render unit.
		toolDispatcher = new C3DGVToolDispatcher(this, canvas, graph, scene);

		toolDispatcher.setTool(toolDispatcher.getSelectionTool());

		// Inserting the dispatcher's render unit lets tool overlays, such as the selection
		// rectangle, draw inside the same scene.
		scene.insert(toolDispatcher.getRenderUnit());
		toolDispatcher.setShowTooltips(true);
		canvas.setToolDispatcher(toolDispatcher);
	}

	public void dispose() {
		graph.dispose();
		canvas.dispose();
		openListeners.clear();
	}

	public void refresh() {
		// Without input there is nothing to lay out, so refresh does nothing.
		if (getInput() != null)
			graph.refresh();
	}

	@Override
	public C3DOnscreen getControl() {
		return canvas;
	}

	public ISelection getSelection() {
		return graph.getSelection();
	}

	public void setSelection(ISelection selection, boolean reveal) {
		graph.setSelection(selection, reveal, true);
	}

	protected void inputChanged(Object input, Object oldInput) {
		// Any input that is not a graph model, including null, clears the graph.
		graph.setInput(input instanceof IGraphModel ? (IGraphModel) input : null);
	}

	public void setFocus() {
		canvas.setFocus();
	}

	public void allowRedraw() {
		graph.allowRedraw();
	}

	public void preventRedraw() {
		graph.preventRedraw();
	}

	public void frameNodes(Collection<? extends IGMNode> nodesToFrame) {
		graph.frameNodes(canvas.getC3DContext(), nodesToFrame);
	}

	public void frameAllNodes() {
		graph.frameAllNodes();
	}

	public GVNode getGVHover() {
		IC3DObject hover = canvas.getC3DContext().getHoverObject();
		// Edges and other scene objects under the cursor are reported as null.
		return hover instanceof GVNode ? (GVNode) hover : null;
	}

	public void setColorScheme(GVNLook colorScheme) {
		graph.setLook(colorScheme);
	}

	public void addOpenListener(IOpenListener listener) {
		openListeners.add(listener);
	}

	public void removeOpenListener(IOpenListener listener) {
		openListeners.remove(listener);
	}

	public void fireOpen(final OpenEvent event) {
		for (final IOpenListener l : openListeners)
			SafeRunnable.run(new SafeRunnable() {
				public void run() {
					l.open(event);
				}
			});
	}

	public IGraphRenderer getGraphRenderer() {
		return graph;
	}

	private void setDefaultGraphLayout() {
		// Roots sit on the west side and the tree grows eastward, with at least 40 units of
		// horizontal gap. Positions snap to a grid, and the routed edges are drawn as
		// horizontal-vertical-horizontal segments.
		TreeNL layouter = new TreeNL(graph, IGVNodeLayouterSL.Orientation.EAST, TreeNL.Align.ROOT);
		layouter.setMinimalHSpacing(40);
		layouter.collapseAlongEdges(true);
		layouter.alignToGrid(true);
		graph.setLayouter((IGVNodeLayouter) layouter);
		graph.setRouter(new HVHLineRouter());
	}

	public C3DOnscreen getCanvas() {
		return canvas;
	}
}
