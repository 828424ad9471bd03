/*
 * Mirrors an IGraphModel as 3D view objects: each model node and edge gets a C3DGVNode or
 * C3DGVEdge, kept in maps keyed by the model object. Model events reach graphModelListener, which
 * updates those maps and marks the cached arrays or the layout as stale. The next read through
 * getGVNodes, getDimension or getObjects then runs refreshInternal, which rebuilds the arrays,
 * lays the nodes out, computes absolute positions and routes the edges. Redraws are batched by the
 * nested preventRedraw/allowRedraw pair; when the outermost allowRedraw sees a pending redraw, it
 * pushes the current objects to every attached render host. The same instance also provides the
 * scene's buffer objects and pickable object set and acts as a JFace selection provider.
 */
package org.welrano.lib3d2.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL4;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.SortedFloatMultiMap;
import org.welrano.graph.Dimension;
import org.welrano.graph.GVEdge;
import org.welrano.graph.GVNLook;
import org.welrano.graph.GVNode;
import org.welrano.graph.IGMEdge;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGVEdgeRouter;
import org.welrano.graph.IGVNodeContainer;
import org.welrano.graph.IGVNodeLayouter;
import org.welrano.graph.IGVNodeLayouterSL;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphModelListener;
import org.welrano.graph.IGraphRenderer;
import org.welrano.graph.StraightLineRouter;
import org.welrano.graph.TreeNL;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DObjectSet;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DIntersectionFilter;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.IntersectionInfo;
import org.welrano.lib3d2.buffers.C3DAwtText;
import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.buffers.IC3DBufferObjectProvider;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.ISelectorProvider;
import org.welrano.lib3d2.ui.tools.Selector;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.IDisposable;
import org.welrano.rcp.Trace;
import org.welrano.threads.Exec;
import org.welrano.ui.IEditObjectsChangedListener;
import org.welrano.ui.LeadStructuredSelection;
import org.welrano.ui.SelectionUtilities;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;

public final class C3DGraph implements IDisposable, IC3DDisposable, IGraphRenderer, IGVNodeContainer, IC3DBufferObjectProvider, IC3DOriginProvider, IC3DObjectSetProvider, ISelectorProvider, IUndoContext, ISelectionProvider {

    /**
     * Passed as the first argument of every Trace.m call in this class.
     */
    private static final boolean DBG = false;

    /**
     * Margin in world units used by frameNodes: a bounding box counts as already visible only when
     * it lies at least this far inside each viewport edge, and the same margin is kept when the
     * view is scrolled.
     */
    private final static int SCROLL_BORDER = 32;

    private C3DScene scene;
    private IGraphModel model;
    private IGVEdgeRouter router = new StraightLineRouter();
    /**
     * The default tree layouter is built with this graph as its node container.
     */
    private IGVNodeLayouter<?> layouter = new TreeNL<C3DGVNode>(this);
    private GVNLook look = new GVNLook();
    /**
     * LinkedHashMap, so iteration follows insertion order; that order is used by getObjects and by
     * the unsorted gvNodes array.
     */
    private Map<IGMNode, C3DGVNode> nodeM2V = new LinkedHashMap<IGMNode, C3DGVNode>();
    /**
     * Filled only by parentChanged; getGVChildren returns these arrays as they are stored.
     */
    private Map<IGMNode, C3DGVNode[]> childrenM2V = new HashMap<>();
    /**
     * Insertion order matters because each new C3DGVEdge receives the map size at the moment it is
     * added.
     */
    private Map<IGMEdge, C3DGVEdge> edgeM2V = new LinkedHashMap<IGMEdge, C3DGVEdge>();
    /**
     * gvNodes, gvRootNodes and gvEdges are caches; null means stale, and refreshNodesAndEdges
     * rebuilds only the ones that are null.
     */
    private C3DGVNode[] gvNodes;
    private C3DGVNode[] gvRootNodes;
    private GVEdge[] gvEdges;
    /**
     * Null means the layout is stale; refreshInternal recomputes it, and structureChange and
     * update use null as "nothing laid out since the last change".
     */
    private Dimension dimension;
    /**
     * Pickable objects, built lazily by getC3DObjectSet when empty; every layout or visibility
     * change empties it.
     */
    private C3DObjectSet objectSet = new C3DObjectSet();
    private Selector selector;

    private ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();
    private ISelection currentSelection;
    /**
     * Replaced by a fresh set on each setSelection call rather than cleared.
     */
    private Set<IC3DObject> currentSelection3DObjects = new IdentityHashSet<>();
    /**
     * Nesting depth of preventRedraw calls; doRedraw records that something changed while redraws
     * were held back.
     */
    private int redrawLvl;
    private boolean doRedraw;

    public C3DGraph(C3DScene scene) {
        this.scene = scene;
        selector = new Selector(this);
        // Registers itself with the scene as the buffer object provider; dispose(GL4) removes the
        // registration again.
        scene.setBufferObjectProvider(this);
    }

    public void dispose() {
        C3DUtilities.dispose(this);
    }

    /**
     * Reports disposed whenever no model is set, so a graph that never got input, or got
     * setInput(null), also counts as disposed.
     */
    @Override
    public boolean isDisposed() {
        return model == null;
    }

    @Override
    public void dispose(GL4 gl) {
        // The router is set to null inside this block, so only the first call does the teardown.
        if (router != null) {
            scene.setBufferObjectProvider(null);

            // View nodes are disposed before the maps are dropped, while they can still be
            // reached.
            for (C3DGVNode gvNode : nodeM2V.values()) {
                gvNode.dispose();
            }

            router = null;
            layouter = null;
            if (model != null) {
                // Detaching the listener stops the model from calling into the maps that are
                // nulled below.
                model.removeGraphModelListener(graphModelListener);
            }
            this.model = null;
            nodeM2V = null;
            childrenM2V = null;
            edgeM2V = null;
            gvNodes = null;
            gvRootNodes = null;
            gvEdges = null;
            dimension = null;
            scene = null;
            currentSelection = null;
            currentSelection3DObjects = null;
        }
    }

    public void refresh() {
        try {
            // The preventRedraw/allowRedraw pair lets the doRedraw flag set by structureChange be
            // acted on when allowRedraw returns to level 0.
            preventRedraw();
            structureChange();
        } finally {
            allowRedraw();
        }
    }

    public void setInput(IGraphModel model) {
        Trace.m(DBG, model);
        // Passing the current model again returns at once, with no rebuild or redraw.
        if (this.model == model) {
            return;
        }
        preventRedraw();
        try {
            gvNodes = null;
            gvRootNodes = null;
            gvEdges = null;
            nodeM2V.clear();
            childrenM2V.clear();
            edgeM2V.clear();
            if (this.model != null) {
                this.model.removeGraphModelListener(graphModelListener);
            }
            this.model = model;
            if (model != null) {
                model.addGraphModelListener(graphModelListener);
                // Replays the model's current contents through the listener: nodes first, because
                // edges and parentChanged look up view nodes, which assert they exist. The nested
                // prevent/allow calls in the listener stay above level 0, so only the outer
                // allowRedraw pushes the result.
                graphModelListener.nodesAdded(model, model.getGMNodes());
                graphModelListener.edgesAdded(model, model.getGMEdges());
                for (IGMNode gmNode : model.getGMNodes()) {
                    IGMNode[] children = model.getGMChildren(gmNode);
                    if (children.length > 0) {
                        graphModelListener.parentChanged(model, gmNode, children);
                    }
                }
            }
            structureChange();
        } finally {
            allowRedraw();
        }
    }

    public void frameNodes(C3DContext context, Collection<? extends IGMNode> nodes) {
        if (nodes.isEmpty()) {
            return;
        }
        // Brings layout and node positions up to date before bounding boxes are read.
        refreshInternal();
        C3DBoundingBox iwcB = new C3DBoundingBox();
        for (IGMNode node : nodes) {
            C3DGVNode gvNode = getGVNode(node);
            if (gvNode != null) {
                gvNode.update();
                iwcB.add(gvNode.getBoundingBox());
            }
        }
        // Invalid when none of the given nodes has a view node, so there is nothing to frame.
        if (!iwcB.isValid()) {
            return;
        }
        C3DCameraState cameraState = new C3DCameraState(null, context.getCamera());
        // Visible extent at the point of interest from the camera distance and angle of view: for
        // distance 100 and a 90 degree angle, tan(45°) = 1, so height = 2 * 100 * 1 = 200.
        double height = 2.0 * cameraState.getDistance() * Math.tan(MathUtilities.deg2rad(cameraState.getAngleOfView()) * 0.5);
        double width = height / context.renderHost.getAspectRatio();

        Vector3D poi = cameraState.getPoIWC();
        // Visible rectangle centred on the point of interest; with poi x = 0 and height 200, X
        // runs from -100 to 100.
        double minX = poi.c[0] - height * 0.5;
        double maxX = poi.c[0] + height * 0.5;
        double minY = poi.c[1] - width * 0.5;
        double maxY = poi.c[1] + width * 0.5;
        // bbox of selected is already in viewport
        if (iwcB.getMinX() > minX + SCROLL_BORDER && iwcB.getMaxX() < maxX - SCROLL_BORDER && iwcB.getMinY() > minY + SCROLL_BORDER && iwcB.getMaxY() < maxY - SCROLL_BORDER) {
            return;
        }
        // doesn't fit into viewport at current zoom level--> reframe
        if (maxX - minX <= iwcB.getExtentX() || maxY - minY <= iwcB.getExtentY()) {
            // The box is scaled by 2 about its centre before framing, so the nodes do not fill the
            // whole view edge to edge.
            iwcB.scaleFromCenter(2.0f);
            context.frame(Collections.singleton(iwcB));
            return;
        }
        // translate viewport, only
        double dx = 0;
        // Moves the view just enough to bring the box inside with SCROLL_BORDER to spare. Example:
        // X range -100..100 and a box from 90 to 130 (extent 40) give dx = 130 - (0 + 20 + 32) =
        // 78, so the new centre is at 78.
        if (iwcB.getMaxX() > maxX) {
            dx = iwcB.getMaxX() - (poi.c[0] + iwcB.getExtentX() * 0.5 + SCROLL_BORDER);
        } else if (iwcB.getMinX() < minX) {
            dx = iwcB.getMinX() - (poi.c[0] - iwcB.getExtentX() * 0.5 - SCROLL_BORDER);
        }
        double dy = 0;
        if (iwcB.getMaxY() > maxY) {
            dy = iwcB.getMaxY() - (poi.c[1] + iwcB.getExtentY() * 0.5 + SCROLL_BORDER);
        } else if (iwcB.getMinY() < minY) {
            dy = iwcB.getMinY() - (poi.c[1] - iwcB.getExtentY() * 0.5 - SCROLL_BORDER);
        }
        // Only X and Y of the translation change; Z is kept, so the zoom stays as it was.
        cameraState.getTranslateWC().set(poi.c[0] + dx, poi.c[1] + dy, cameraState.getTranslateWC().c[2]);
        context.applyCameraState(cameraState, Exec.ASYNC);
    }

    /**
     * Frames only the visible root nodes, separately in every attached render host; with none
     * visible, frameNodes returns at its empty check.
     */
    public void frameAllNodes() {
        List<IGMNode> nodes = new ArrayList<>();
        for (C3DGVNode gvNode : getGVRootNodes()) {
            if (gvNode.isVisible()) {
                nodes.add(gvNode.getGMNode());
            }
        }
        for (IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
            frameNodes(renderHost.getC3DContext(), nodes);
        }
    }

    public Dimension getDimension() {
        refreshInternal();
        return dimension;
    }

    public C3DGVNode getGVNode(IGMNode node) {
        return nodeM2V.get(node);
    }

    /**
     * Render X equals layout X, while Y is negated in both directions. Example: y2render(5) = -5,
     * and render2y(-5.7f) = (int) 5.7 = 5, because the int cast truncates.
     */
    public final float x2render(int x) {
        return x;
    }

    public final float x2render(float x) {
        return x;
    }

    public int render2x(float x) {
        return (int) x;
    }

    public final float y2render(int y) {
        return -y;
    }

    public final float y2render(float y) {
        return -y;
    }

    public int render2y(float y) {
        return (int) -y;
    }

    /**
     * Delegates to the current layouter with -1 for both sizes and this graph as container;
     * refreshInternal stores the returned Dimension as the layout extent.
     */
    public Dimension doLayout(IGraphModel graph, int w, int h) {
        return layouter.layout(graph, -1, -1, this);
    }

    /**
     * As a container, the graph's direct children are the root nodes.
     */
    public GVNode[] getGVNodeChildren() {
        return getGVRootNodes();
    }

    /**
     * Rebuilds only stale arrays; unlike getGVNodes it does not lay the nodes out.
     */
    public C3DGVNode[] getGVRootNodes() {
        refreshNodesAndEdges();
        return gvRootNodes;
    }

    /**
     * The setters below only mark the layout stale; without a surrounding prevent/allow pair no
     * redraw is pushed from here, and the new layout is built on the next refreshInternal.
     */
    public void setRouter(IGVEdgeRouter router) {
        this.router = router;
        structureChange();
    }

    public void setOrientation(IGVNodeLayouterSL.Orientation orientation) {
        layouter.setOrientation(orientation);
        structureChange();
    }

    public IGVNodeLayouterSL.Orientation getOrientation() {
        return layouter.getOrientation();
    }

    public IGVEdgeRouter getRouter() {
        return router;
    }

    public void setLayouter(IGVNodeLayouter<?> layouter) {
        this.layouter = layouter;
        structureChange();
    }

    /**
     * Returns null for a node whose children were never recorded by parentChanged.
     */
    public <T extends GVNode> T[] getGVChildren(T gvNode) {
        return (T[]) childrenM2V.get(gvNode.getGMNode());
    }

    /**
     * For a root node the model parent is null, and the lookup of a null key returns null, not
     * this graph.
     */
    public IGVNodeContainer getGVParent(GVNode gvNode) {
        return getGVNode(model.getGMParent(gvNode.getGMNode()));
    }

    /**
     * The graph's origin is 0,0; refreshInternal passes these as the offset for the absolute
     * positions of the root nodes.
     */
    public int getX() {
        return 0;
    }

    public int getY() {
        return 0;
    }

    /**
     * Height and width both call getDimension, so reading them can trigger a full layout.
     */
    public int getHeight() {
        return getDimension().height;
    }

    public int getWidth() {
        return getDimension().width;
    }

    public IGVNodeLayouterSL<?> getLayouter() {
        return layouter;
    }

    @Override
    public void getBufferObjects(Collection<IC3DBufferObject> result) {
        getObjects(result);
    }

    @Override
    public C3DOrigin<?> getOrigin() {
        return scene.getOrigin();
    }

    public GVEdge[] getGVEdges() {
        refreshInternal();
        return gvEdges;
    }

    public C3DGVNode[] getGVNodes() {
        refreshInternal();
        return gvNodes;
    }

    /**
     * Contains the visible nodes and all edges, with edges not filtered by visibility. The set is
     * rebuilt only after one of the layout, update or redraw paths has emptied it.
     */
    @Override
    public C3DObjectSet getC3DObjectSet() {
        if (objectSet.isEmpty()) {
            Set<IC3DIntersectableObject> set = new IdentityHashSet<>();
            for (C3DGVNode gvNode : nodeM2V.values()) {
                if (gvNode.isVisible()) {
                    set.add(gvNode);
                }
            }
            CollectionUtilities.addAll(set, edgeM2V.values());
            objectSet.addAll(set);
        }
        return objectSet;
    }

    @Override
    public Selector getSelector() {
        return selector;
    }

    @Override
    public String getLabel() {
        return I18N.GRAPH.value();
    }

    /**
     * Returns false for every context, including this one.
     */
    @Override
    public boolean matches(IUndoContext context) {
        return false;
    }

    @Override
    public void addSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSelectionChangedListener(ISelectionChangedListener listener) {
        listeners.remove(listener);
    }

    @Override
    public ISelection getSelection() {
        return currentSelection == null ? StructuredSelection.EMPTY : currentSelection;
    }

    /**
     * The provider-interface variant notifies listeners but neither expands nor frames anything.
     */
    @Override
    public void setSelection(ISelection selection) {
        setSelection(selection, false, true);
    }

    public void setSelection(ISelection selection, boolean expand, boolean notify) {
        Trace.m(DBG, selection, notify);
        preventRedraw();
        try {
            // The stored selection holds model objects: an IGMEdge is kept even if it has no view
            // edge, and a view GVNode is replaced by its model node. Elements of any other type
            // are dropped.
            currentSelection3DObjects = new IdentityHashSet<>();
            LeadStructuredSelection lsel = SelectionUtilities.toLeadStructuredSelection(selection);
            Set<Object> elements = new IdentityHashSet<Object>();
            Set<IGMNode> nodesToFrame = new IdentityHashSet<IGMNode>();
            Set<GVNode> nodesToExpand = new IdentityHashSet<GVNode>();
            for (Object o : SelectionUtilities.elements(lsel)) {
                if (o instanceof IGMNode) {
                    selectAndExpandNode(elements, nodesToFrame, nodesToExpand, (IGMNode) o);
                } else if (o instanceof IGMEdge) {
                    elements.add(o);
                    C3DGVEdge gvEdge = edgeM2V.get((IGMEdge) o);
                    if (gvEdge != null) {
                        currentSelection3DObjects.add(gvEdge);
                    }
                } else if (o instanceof IC3DObject) {
                    currentSelection3DObjects.add((IC3DObject) o);
                    if (o instanceof GVNode) {
                        IGMNode gmNode = ((GVNode) o).getGMNode();
                        elements.add(gmNode);
                    }
                }
            }
            currentSelection = new LeadStructuredSelection(elements);
            // Listeners are notified before nodes are expanded and framed, so they see the new
            // selection before the view changes.
            if (notify) {
                final SelectionChangedEvent event = new SelectionChangedEvent(this, currentSelection);
                listeners.forEach(l -> l.selectionChanged(event));
            }
            if (expand) {
                // nodesToExpand holds the view node of each selected node's model root; passing
                // false to setCollapsedRecursive on these is meant to reveal the selected nodes.
                getRenderer().setCollapsedRecursive(nodesToExpand, false);
            }
            for (IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                C3DContext c3DContext = renderHost.getC3DContext();
                // Disposed contexts are skipped, and doRedraw is set only when at least one live
                // context took the new selection.
                if (!c3DContext.isDisposed()) {
                    c3DContext.setSelection(currentSelection3DObjects, null, null, null, IEditObjectsChangedListener.EditObjectMode.NONE);
                    if (expand && !nodesToFrame.isEmpty()) {
                        frameNodes(c3DContext, nodesToFrame);
                    }
                    doRedraw = true;
                }
            }
        } finally {
            allowRedraw();
        }
    }

    /**
     * The node is not used; any refresh request marks the whole layout stale.
     */
    public void refresh(GVNode node) {
        structureChange();
    }

    /**
     * When the {@link GVNode} content changes save for the structure
     *
     * @param node
     */
    public void update(GVNode node) {
        // With dimension already null a layout is pending anyway, so nothing is done. Otherwise it
        // repeats the invalidation of structureChange but skips the hover re-pick.
        if (dimension != null) {
            Trace.m(DBG);
            dimension = null;
            router.reset();
            scene.refreshAllBuffers();
            objectSet.removeAll();
            doRedraw = true;
        }
    }

    /**
     * Batches the collapse changes of all nodes into one redraw.
     */
    @Override
    public void setCollapsedRecursive(Collection<? extends GVNode> nodes, boolean collapsed) {
        preventRedraw();
        try {
            for (GVNode gvNode : nodes) {
                gvNode.setCollapsedRecursive(collapsed);
            }
        } finally {
            allowRedraw();
        }
    }

    public void allowRedraw() {
        // Calls must pair with preventRedraw. Only the pair that brings the counter back to 0
        // acts: for depths 0→1→2→1→0, only the last call pushes. The push collects objects through
        // getObjects, which also lays out, and replaces each host context's objects.
        redrawLvl--;
        if (redrawLvl == 0 && doRedraw) {
            IdentityHashSet<IC3DBufferObject> objects = new IdentityHashSet<>();
            getObjects(objects);
            for (IC3DRenderHost renderHost : scene.getAttachedRenderHosts()) {
                C3DContext c3DContext = renderHost.getC3DContext();
                c3DContext.clearObjects();
                c3DContext.addObjects(objects);
            }
            objectSet.removeAll();
            scene.refreshAllBuffers();
            scene.redrawViews();
        }
    }

    public void preventRedraw() {
        // The pending flag is reset only when entering the outermost level, so flags set by nested
        // calls survive until the outer allowRedraw.
        if (redrawLvl == 0) {
            doRedraw = false;
        }
        redrawLvl++;
    }

    public IGraphModel getGraphModel() {
        return model;
    }

    public GVNLook getLook() {
        return look;
    }

    public void setLook(GVNLook look) {
        this.look = look;
        refresh();
    }

    public IGraphRenderer getRenderer() {
        return this;
    }

    /**
     * Adds all edges, then visible nodes, then the labels of those nodes; hidden nodes and their
     * labels are left out. refreshInternal runs first, so the objects reflect the current layout.
     */
    private void getObjects(Collection<? super IC3DBufferObject> result) {
        refreshInternal();
        List<C3DGVNode> nodes = new ArrayList<>(nodeM2V.size());
        List<C3DAwtText> labels = new ArrayList<>(nodeM2V.size());
        for (C3DGVNode gvNode : nodeM2V.values()) {
            if (gvNode.isVisible()) {
                nodes.add(gvNode);
                C3DAwtText text3DObj = gvNode.getText3DObj();
                if (text3DObj != null) {
                    labels.add(text3DObj);
                }
            }
        }

        CollectionUtilities.addAll(result, edgeM2V.values());
        CollectionUtilities.addAll(result, nodes);
        CollectionUtilities.addAll(result, labels);
    }

    /**
     * Marks the layout as stale; the next refreshInternal lays out and routes again. If dimension
     * is already null, nothing has been laid out since the last change, so only a redraw is asked.
     */
    private void structureChange() {
        if (dimension == null) {
            doRedraw = true;
            return;
        }
        Trace.m(DBG);
        dimension = null;
        router.reset();
        // Clears the hover object on every host so no stale hover survives the change; for
        // onscreen hosts that had one, the cursor position is read now and the hover is picked
        // again on the OpenGL thread.
        for (IC3DRenderHost host : scene.getAttachedRenderHosts()) {
            final C3DContext ctx = host.getC3DContext();
            IC3DObject hoverObject = ctx.getHoverObject();
            // DISPLAY access this must run on the SWT display thread!
            final UIVector cursor = host instanceof C3DOnscreen ? UIVector.fromSWT(Display.getDefault().map(null, (C3DOnscreen) host, Display.getDefault().getCursorLocation())) : null;
            ctx.setHoverObject(null);

            if (hoverObject != null && host instanceof C3DOnscreen) {
                C3DUtilities.runOnOpenGLThread(new Runnable() {
                    @Override
                    public void run() {
                        // The context may have been disposed by the time the runnable runs.
                        if (ctx.isDisposed()) {
                            return;
                        }

                        // Picking rectangle of size PICKING_RECT_SIZE whose corner is the cursor
                        // minus PICKING_RECT_SIZE2.
                        UIRectangle rect = new UIRectangle(cursor.sub(AbstractToolDispatcher.PICKING_RECT_SIZE2), AbstractToolDispatcher.PICKING_RECT_SIZE);
                        float[][] planePWC = ctx.getPickFrustum(rect);
                        float[] pickM44 = ctx.getPickMatrix(rect);
                        Vector3Df rayOriginWCm = new Vector3Df();
                        Vector3Df ray = new Vector3Df();
                        ctx.getViewRay(cursor, rayOriginWCm, ray);
                        SortedFloatMultiMap result;
                        result = getC3DObjectSet().getRayIntersectionMap(ctx, planePWC, pickM44, IC3DIntersectableObject.IntersectionModeRay.OBJECT, rayOriginWCm, ray, new IC3DIntersectionFilter.DefaultIntersectionFilter(ctx.getVisibleObjects()));
                        // Takes the entry with the smallest key not below 0; with no hit the hover
                        // stays cleared and no extra redraw is requested.
                        IC3DIntersectableObject hitObject = result.isEmpty() ? null : ((IntersectionInfo) result.getGreaterOrEqual(0.0f)).object;
                        if (hitObject != null) {
                            ctx.setHoverObject(hitObject);
                            host.doRedraw(Exec.ASYNC);
                        }
                    }
                });
            }
        }
        objectSet.removeAll();
        doRedraw = true;
    }

    /**
     * Every model change reaches the view maps through this listener, and setInput replays the
     * whole model through it.
     */
    private final IGraphModelListener graphModelListener = new IGraphModelListener() {
        // All child view nodes must already exist, since they are looked up, not created; a later
        // call for the same parent replaces the stored array.
        @Override
        public void parentChanged(IGraphModel model, IGMNode node, IGMNode[] children) {
            C3DGVNode[] gvChildren = new C3DGVNode[children.length];
            for (int i = 0; i < children.length; i++) {
                gvChildren[i] = getGVNode(children[i]);
                assert gvChildren[i] != null;
            }
            childrenM2V.put(node, gvChildren);
        }

        public void edgesAdded(IGraphModel model, IGMEdge[] edges) {
            try {
                preventRedraw();
                for (IGMEdge edge : edges) {
                    // The index is the map size before the put: with 3 edges mapped, a new edge
                    // gets index 3.
                    edgeM2V.put(edge, new C3DGVEdge(C3DGraph.this, edge, edgeM2V.size()));
                }
                gvEdges = null;
                structureChange();
            } finally {
                allowRedraw();
            }
        }

        public void edgesRemoved(IGraphModel model, IGMEdge[] edges) {
            try {
                preventRedraw();
                Set<IC3DIntersectableObject> gvRemovedEdges = new IdentityHashSet<IC3DIntersectableObject>();
                for (IGMEdge edge : edges) {
                    C3DGVEdge gvEdge = edgeM2V.remove(edge);
                    gvRemovedEdges.add(gvEdge);
                }
                // The removed edges are also taken out of the cached pick set, and the edge array
                // is rebuilt on the next read.
                objectSet.removeAll(gvRemovedEdges);
                gvEdges = null;
                structureChange();
            } finally {
                allowRedraw();
            }
        }

        // The root array is invalidated only when an added node has no model parent; gvNodes is
        // always invalidated.
        @Override
        public void nodesAdded(IGraphModel model, IGMNode[] nodes) {
            try {
                preventRedraw();
                for (IGMNode node : nodes) {
                    nodeM2V.put(node, new C3DGVNode(C3DGraph.this, node));
                    if (model.getGMParent(node) == null) {
                        gvRootNodes = null;
                    }
                }
                gvNodes = null;
                structureChange();
            } finally {
                allowRedraw();
            }
        }

        public void nodesRemoved(IGraphModel model, IGMNode[] nodes) {
            try {
                preventRedraw();
                Set<IC3DIntersectableObject> gvRemovedNodes = new IdentityHashSet<IC3DIntersectableObject>();
                for (IGMNode node : nodes) {
                    C3DGVNode gvNode = nodeM2V.remove(node);
                    gvRemovedNodes.add(gvNode);
                    // The view node is disposed here and its children entry is dropped, as in
                    // dispose(GL4).
                    gvNode.dispose();
                    childrenM2V.remove(node);
                    if (model.getGMParent(node) == null) {
                        gvRootNodes = null;
                    }
                }
                objectSet.removeAll(gvRemovedNodes);
                gvNodes = null;
                structureChange();
            } finally {
                allowRedraw();
            }
        }
    };

    /**
     * Sorting uses the natural ordering of C3DGVNode, so the array order is independent of map
     * insertion order.
     */
    private void updateGVNodes(C3DGVNode[] nodes) {
        Arrays.sort(nodes);
    }

    private void updateGVRootNodes(GVNode[] rootNodes) {
        Arrays.sort(rootNodes);
    }

    /**
     * Absolute position = relative position + parent's absolute position, applied recursively: a
     * root at (10,20) in the graph at (0,0) gets (10,20), and its child at relative (5,5) gets
     * (15,25).
     */
    private void updateAbsPos(int pX, int pY, GVNode parent) {
        parent.absX = parent.getX() + pX;
        parent.absY = parent.getY() + pY;
        for (GVNode child : parent.getGVNodeChildren()) {
            updateAbsPos(parent.absX, parent.absY, child);
        }
    }

    private void refreshInternal() {
        try {
            // The order matters: the arrays must exist before the layout, absolute positions need
            // the layout, and routing needs the absolute positions.
            refreshNodesAndEdges();
            if (dimension == null) {
                Trace.m(DBG);
                dimension = doLayout(model, -1, -1);
                for (GVNode gvNode : gvRootNodes) {
                    updateAbsPos(getX(), getY(), gvNode);
                }
                router.setupEdges(gvEdges, gvRootNodes, gvNodes);
                scene.refreshAllBuffers();
                doRedraw = true;
                objectSet.removeAll();
            }
        } catch (Throwable e) {
        }
    }

    private void refreshNodesAndEdges() {
        if (gvNodes == null) {
            gvNodes = nodeM2V.values().toArray(new C3DGVNode[nodeM2V.size()]);
            updateGVNodes(gvNodes);
        }
        if (gvRootNodes == null) {
            // Roots follow the model's root list mapped through nodeM2V, then are sorted; without
            // a model the root array is empty.
            if (model != null) {
                List<GVNode> newArray = new ArrayList<GVNode>(model.getGMRootNodes().length);
                for (IGMNode rootNode : model.getGMRootNodes()) {
                    newArray.add(nodeM2V.get(rootNode));
                }
                gvRootNodes = newArray.toArray(new C3DGVNode[newArray.size()]);
                updateGVRootNodes(gvRootNodes);
            } else {
                gvRootNodes = new C3DGVNode[0];
            }
        }
        if (gvEdges == null) {
            gvEdges = edgeM2V.values().toArray(new GVEdge[edgeM2V.size()]);
        }
        int rootNodeIndex = 0;
        // Renumbers the roots in sorted order on every call: three roots get indices 0, 1 and 2.
        for (C3DGVNode gvNode : gvRootNodes) {
            ((GVNode) gvNode).rootNodeIndex = rootNodeIndex++;
        }
    }

    private void selectAndExpandNode(Set<Object> elements, Set<IGMNode> nodesToFrame, Set<GVNode> nodesToExpand, IGMNode gmNode) {
        // The model node is selected and framed even when it has no view node; only an existing
        // view node adds a 3D selection and an expand request for its model root.
        elements.add(gmNode);
        nodesToFrame.add(gmNode);
        C3DGVNode gvNode = getGVNode(gmNode);
        if (gvNode != null) {
            currentSelection3DObjects.add(gvNode);
            nodesToExpand.add(getRenderer().getGVNode(getGraphModel().getGMRoot(gmNode)));
        }
    }
}
