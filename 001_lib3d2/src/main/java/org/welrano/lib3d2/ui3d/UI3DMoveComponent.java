package org.welrano.lib3d2.ui3d;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.IC3DGraphNode;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.snapper.SnapResults;
import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.math.Vector3Df;

/**
 * Move gizmo with a free, a planar and three axis handles. It also keeps the set of objects a drag
 * must not snap to, because they move along with the drag.
 */
public class UI3DMoveComponent extends UI3DAffineTransformComponent
{
    /**
     * Identity-based, so lookups match only the exact instances stored. isSelfIntersecting adds a
     * second pass for components that were remapped.
     */
    private Set<IC3DObject> intersectionMask = new IdentityHashSet<>();

    public UI3DMoveComponent()
    {
        addHandle(new UI3DFreeMoveHandle(this));
        addHandle(new UI3DPlanarMoveHandle(this));
        addHandle(new UI3DSnapMoveHandle(this, UI3DMoveAxis.X));
        addHandle(new UI3DSnapMoveHandle(this, UI3DMoveAxis.Y));
        addHandle(new UI3DSnapMoveHandle(this, UI3DMoveAxis.Z));
    }

    @Override
    public void updateSelectedHandle(IUI3DHandle selectedHandle)
    {
        // While a handle is held, only that handle stays visible.
        if (selectedHandle != null) {
            hideOtherHandles(selectedHandle);
        } else {
            // restore all handles in case the previously selected handle
            // is still focused
            setHandlesVisible(true);
        }
    }

    /**
     * @param dispatcher
     * @param point
     *        One point on the mouse button press event provides the only object to be self - intersected if not taken
     *        along from the selection This point needs to be taken with the same snapper as dragging during dragging
     *        the mouse is involved (so far we only have one snapper - it is shared among all snappers to compute
     *        positions suitably for the state of the system).
     */
    public void refreshIntersectionMask(AbstractToolDispatcher<?> dispatcher, Vector3Df point)
    {
        // Cleared first, so any early return leaves an empty mask and nothing counts as
        // self-intersecting for this drag.
        intersectionMask.clear();
        Collection<IC3DMutableObject> sel = dispatcher instanceof AdvancedToolDispatcher
                ? ((AdvancedToolDispatcher<?>) dispatcher).getSelectedMutableObjects() : null;
        if (sel == null) {
            return;
        }

        // gather objects to add to our intersection mask... snapping objects first, add current selection as well.
        Set<IC3DMutableObject> objs = new HashSet<>();
        // Collected into a set, so an object that is both under the point and selected is visited
        // once.
        objs.addAll(getMutableObjectsUnderPoint(dispatcher, point));
        objs.addAll(sel);

        if (objs.isEmpty()) {
            return;
        }
        // for each object in the selection, incl. snapped objects see whether its sub-objects are in the current
        // selection - those need to be added to the mask as well - unless they were explicitly selected.
        for (IC3DMutableObject obj : objs) {
            // obtain floating buffer geometry from the object -in case
            // it is a buffergeometry component itself -.... we need that for being able to figure out whether certain
            // vertices, edges, faces are part of the snapping object
            C3DBufferGeometry objBfc = null;
            if (obj instanceof C3DBufferGeometry.Component) {
                objBfc = ((C3DBufferGeometry.Component) obj).getGeometry();
            }

            // if the object that we take along is within the selection, add
            // make it a self-intersecting object
            if (selectionContainsObj(sel, obj) || objBfc != null && sel.contains(objBfc.getContainer())) {
                intersectionMask.add(obj);
            } else {
                continue;
            }

            // process the object and add relevant object from it s components.

            if (obj instanceof C3DBufferGeometry.Face) {
                C3DBufferGeometry.Face f = (C3DBufferGeometry.Face) obj;
                // A face has as many vertices as edges, so one index walks both.
                for (int i = 0; i < f.getEdgeCount(); ++i) {
                    intersectionMask.add(f.getEdge(i));
                    intersectionMask.add(f.getVertex(i));
                }
            } else if (obj instanceof IC3DGraphNode) {
                List cEdges = ((IC3DGraphNode) obj).getConnectedEdges();
                if (cEdges != null) {
                    CollectionUtilities.addAll(intersectionMask, cEdges);
                } else {
                    // A graph node without a connected-edge list is taken out of both the
                    // selection and the mask.
                    sel.remove(obj);
                    intersectionMask.remove(obj);
                }
            } else if (obj instanceof C3DBufferGeometry.Vertex) {
                C3DBufferGeometry.Vertex v = (C3DBufferGeometry.Vertex) obj;
                // Every edge and face touching the dragged vertex is masked, so the vertex cannot
                // snap onto geometry it drags along.
                Set<? extends C3DBufferGeometry.Edge> edges = objBfc.findEdgesFromVertex(v, false);
                Set<? extends C3DBufferGeometry.Face> faces = C3DBufferGeometry.findFacesFromVertex(objBfc, v);
                intersectionMask.addAll(edges);
                intersectionMask.addAll(faces);
            } else if (obj instanceof C3DBufferGeometry.Edge) {
                C3DBufferGeometry.Edge e = (C3DBufferGeometry.Edge) obj;
                List<? extends C3DBufferGeometry.Face> faces = C3DBufferGeometry.findFacesFromEdge(objBfc, e);
                // Edges sharing both end vertices with e are masked too, along with the adjacent
                // faces and both endpoints.
                Set<? extends C3DBufferGeometry.Edge> edges = C3DBufferGeometry.findEdgesFromVertices(objBfc, e.getVertex(0), e.getVertex(1));
                intersectionMask.addAll(faces);
                intersectionMask.addAll(edges);
                intersectionMask.add(e.getVertex(0));
                intersectionMask.add(e.getVertex(1));
            }
        }
    }

    /**
     * Snap to the various IC3DObjects that are below the point - this is used for adding the snap-object to the
     * interaction mask for prevention of self-intersection - e.g. when dragging an edge that is connected to a
     * vertex. By adding it to the mask that vertex does not snap.
     */
    private Set<IC3DMutableObject> getMutableObjectsUnderPoint(AbstractToolDispatcher<?> dispatcher, Vector3Df point)
    {
        // use GRAPH always - vertex, edge detection and because we're interested to the snap object.
        // use SHAPE for vertex and edge detection
        // use FACES fur main snap object detection.
        SnapTargets flags = new SnapTargets().snapTo(SnapTargets.SnapTarget.GRAPH, SnapTargets.SnapTarget.SHAPE,
                SnapTargets.SnapTarget.FACES);
        // GRAPH and SHAPE find vertices and edges, and FACES finds the main object hit. All three
        // are needed so any part under the press point can enter the mask.
        SnapResults grec = dispatcher.getSnapper().computeSnaps(dispatcher, point, flags, null);

        Set<IC3DMutableObject> objs = new HashSet<>(); // collect the mutable snap objects into a set
        for (int i = 0; i < grec.size(); ++i) {
            // Snap objects are swapped for their mutable counterparts where possible. Anything
            // still not mutable is dropped, because the selection holds only mutable objects.
            Object shapeObj = UI3DRoot.trySubstituteWithMutableObject(grec.getSnapResult(i).getValidSnapObject());
            if (shapeObj instanceof IC3DMutableObject) {
                objs.add((IC3DMutableObject) shapeObj);
            }
        }
        return objs;
    }

    /**
     * @param sel
     * @param obj
     * @return true if the object or a corresponding object with current components is contained in the IC3DObjects above
     */
    public boolean selectionContainsObj(Collection<IC3DMutableObject> sel, IC3DObject obj)
    {
        // Linear scan over the selection. A selected buffer component also matches when the
        // component it currently maps to equals obj.
        for (IC3DMutableObject sobj : sel) {
            if (sobj.equals(obj)) {
                return true;
            }
            if (sobj instanceof C3DBufferGeometry.Component) {
                if (((Object) C3DBufferGeometry.mapToCurrentComponent((C3DBufferGeometry.Component) sobj)).equals(obj)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isSelfIntersecting(IC3DObject obj)
    {
        // The identity hit is checked first. The loop then catches masked components whose current
        // mapping is exactly this instance.
        if (intersectionMask.contains(obj)) {
            return true;
        }
        if (obj instanceof C3DBufferGeometry.Component) {
            for (Object o : intersectionMask) {
                if (o instanceof C3DBufferGeometry.Component && ((obj) == C3DBufferGeometry.mapToCurrentComponent((C3DBufferGeometry.Component) o))) {
                    return true;
                }
            }
        }

        return false;
    }
}
