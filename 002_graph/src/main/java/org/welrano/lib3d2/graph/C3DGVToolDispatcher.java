/*
 * Connects the generic mouse-tool dispatcher to a 3D graph view, steering selection, hover,
 * tooltips, cursor and double-click handling between the graph, its canvas and the owning viewer.
 * The viewer creates it with its canvas, graph and scene, then hands it to the canvas. Clicked or
 * dragged view nodes (GVNode) become model-node selections before reaching the base class, and a
 * double-click over an object is forwarded to the viewer's open listeners.
 */
package org.welrano.lib3d2.graph;

import java.util.Collection;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.graph.Dimension;
import org.welrano.graph.GInPort;
import org.welrano.graph.GVNode;
import org.welrano.graph.IGMNode;
import org.welrano.graph.IGraphModel;
import org.welrano.graph.IGraphRenderer;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.lib3d2.ui3d.UI3DRoot;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;

public final class C3DGVToolDispatcher extends AdvancedToolDispatcher<C3DGraph> {

    private C3DGraphViewer graphViewer;

    private C3DOnscreen canvas;

    C3DGraph graph;

    boolean allowEdgeDrag;

    /**
     * When false, setTooltip does nothing at all, so whatever tooltip text the canvas last had
     * stays in place.
     */
    protected boolean showTooltips;

    public C3DGVToolDispatcher(C3DGraphViewer graphViewer, C3DOnscreen canvas, C3DGraph graph,
            C3DRenderCore renderCore) {
        super(graph, graph);
        initRenderUnit(renderCore, new UI3DRoot());
        this.graphViewer = graphViewer;
        this.canvas = canvas;
        this.graph = graph;
    }

    @Override
    public void runDoubleClickAction(Vector3Df mousePositionWorld, IC3DObject hover) {
        // Fires only when an object is under the cursor; the event carries the graph's current
        // selection, not the hovered object itself.
        if (hover != null)
            graphViewer.fireOpen(new OpenEvent(graphViewer, graph.getSelection()));
    }

    public void setAllowEdgeDrag(boolean allowEdgeDrag) {
        this.allowEdgeDrag = allowEdgeDrag;
    }

    public void setShowTooltips(boolean showTooltips) {
        this.showTooltips = showTooltips;
    }

    public ISelectionProvider getSelectionProvider() {
        return graph;
    }

    @Override
    protected ISelectionProvider initSelectionProviderAndListeners(C3DGraph graph) {
        this.graph = graph;
        return graph;
    }

    @Override
    protected void setViewCursor(Cursor cursor) {
        canvas.setCursor(cursor);
    }

    // Dragging right (or straight down) selects intersecting objects, dragging left selects contained ones
    public IC3DIntersectableObject.IntersectionMode getIntersectionMode(UIVector p1, UIVector p2) {
        // Worked cases: (10,20)→(30,5) has rising x and gives INTERSECTS_OBJECT; (10,20)→(10,5)
        // has equal x and falling y and gives CONTAINS_OBJECT; identical points give
        // INTERSECTS_OBJECT.
        Point sp1 = p1.getSWT();
        Point sp2 = p2.getSWT();
        return sp1.x <= sp2.x && (sp1.x != sp2.x || sp1.y <= sp2.y)
                ? IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT
                : IC3DIntersectableObject.IntersectionMode.CONTAINS_OBJECT;
    }

    @Override
    public void setModelSelection(Collection<?> elements, ITarget.SelectionMode selectionMode) {
        // The identity set adds each model node once, even when several view nodes share it.
        // Elements that are not GVNodes are dropped, so a collection without nodes reaches the
        // base class as an empty set.
        Set<IGMNode> gmnodes = new IdentityHashSet<IGMNode>();
        for (Object elem : elements)
            if (elem instanceof GVNode)
                gmnodes.add(((GVNode) elem).getGMNode());
        super.setModelSelection(gmnodes, selectionMode);
    }

    @Override
    public void setTooltip(Object underCursor) {
        // The else belongs to the inner instanceof test: with tooltips on, any object that is not
        // a node clears the text.
        if (showTooltips)
            if (underCursor instanceof GVNode) {
                GVNode gvnode = (GVNode) underCursor;
                IGMNode gmnode = gvnode.getGMNode();
                // Shows the model node's toString, not the view node's.
                canvas.setToolTipText(gmnode.toString());
            } else
                canvas.setToolTipText(null);
    }

    public boolean showHoverSelection() {
        return true;
    }

    @Override
    public void setHoverSelection(IC3DObject underCursor) {
        // Only graph nodes get hover feedback; any other object is passed on as null, which clears
        // the hover.
        super.setHoverSelection(underCursor instanceof GVNode ? underCursor : null);
    }

    /**
     * An invisible node that performs no layout, since doLayout returns null. Because it is
     * hidden, the viewer's frameable-object list leaves it out.
     */
    static class SimpleGVNode extends GVNode {
        GInPort inport = new GInPort(0.5f, 0.5f, 0);

        public SimpleGVNode(IGraphRenderer graphRenderer) {
            super(graphRenderer, null);
            setVisible(false);
        }

        @Override
        public Dimension doLayout(IGraphModel model, int constraintW, int constraintH) {
            return null;
        }
    }

}
