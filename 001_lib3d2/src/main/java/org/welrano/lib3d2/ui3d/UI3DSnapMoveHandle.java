/*
 * Moves a component along one axis by dragging and snaps the result to scene geometry. begin
 * records the start translation and where the cursor ray meets a camera-facing plane containing
 * the axis. drag meets that plane again, turns the difference into a local offset along the axis,
 * adds it to the start translation and passes the point to snap. snap asks the tool's snapper for
 * a position held to the axis line and, when a valid snap object comes back, uses that position in
 * local space. SnapMoveHandleTargets decides which objects may be snapped to.
 */
package org.welrano.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DGraphElement;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.snapper.ISnapConstraint;
import org.welrano.lib3d2.snapper.SnapResults;
import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class UI3DSnapMoveHandle extends UI3DMoveHandle {

    private Vector3Df centerPosStart = new Vector3Df();
    private Vector3Df mouseStartRenderPos = new Vector3Df();
    private SnapResults lastSnapResults = new SnapResults();

    public UI3DSnapMoveHandle(UI3DComponent owner, UI3DMoveAxis axis) {
        super(owner, axis);
    }

    protected SnapTargets getSnapTargets(AbstractToolDispatcher<?> tool) {
        return this.new SnapMoveHandleTargets(tool);
    }

    /**
     * One axis constraint along handleD through startPos; handleD must already hold the
     * render-space axis, which drag sets before calling snap. normal is not used here.
     */
    protected List<ISnapConstraint> getSnapConstraints(Vector3Df startPos, Vector3Df normal) {
        final List<ISnapConstraint> constraints = new ArrayList<>(1);
        ISnapConstraint constraint = new ISnapConstraint.Axis(handleD, startPos, 0.001f);
        constraints.add(constraint);
        return constraints;
    }

    /**
     * Crossing the view vector twice with handleD gives a unit normal perpendicular to the axis,
     * so the plane through the handle end contains the axis.
     */
    protected Vector3Df getNormal(C3DContext ctx) {

        Vector3Df normal = ctx.getCamera().getNegatedViewVector();
        normal.cross(handleD, normal);
        normal.cross(handleD, normal);
        normal = normal.normalized();
        return normal;
    }

    /**
     * Keeps only the component along axis.direction: with direction (1, 0, 0), (3, 4, 0) becomes
     * (3, 0, 0).
     */
    protected Vector3Df projectToAxis(Vector3Df hitPos) {
        final float d = axis.direction.dot(hitPos);
        hitPos.set(axis.direction);
        hitPos.mulEq(d);
        return hitPos;
    }

    @Override
    public void begin(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector mousePos) {
        super.begin(ctx, tool, mousePos);
        lastSnapResults.clear();

        centerPosStart = getTranslation().vec();

        Vector3Df s = new Vector3Df();
        Vector3Df e = new Vector3Df();
        calcHandle(ctx, s, e);
        directionToRenderSpace(axis.direction, handleD);

        Vector3Df p1 = getNormal(ctx);
        // Null when the ray misses the plane; drag then returns early until the next begin.
        mouseStartRenderPos = ctx.mapToRenderCoordinatesPlanar(mousePos, p1, -p1.dot(e));

        // Only a UI3DMoveComponent refreshes its intersection mask, using the transform origin in
        // render space.
        if (this.component instanceof UI3DMoveComponent) {
            ((UI3DMoveComponent) this.component).refreshIntersectionMask(tool, component.getRoot().getTransform().getOriginInRenderSpace());
        }
    }

    @Override
    public void drag(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector mousePos) {
        Vector3Df s = new Vector3Df();
        Vector3Df e = new Vector3Df();
        Vector3Df hitPos;
        calcHandle(ctx, s, e);
        // handleD must be updated before getNormal and snap, since both read it.
        directionToRenderSpace(axis.direction, handleD);
        Vector3Df p1 = getNormal(ctx);
        hitPos = ctx.mapToRenderCoordinatesPlanar(mousePos, p1, -p1.dot(e));
        if (hitPos == null || mouseStartRenderPos == null) {
            return;
        }
        // The offset is measured from the press point, not the handle, so the component does not
        // jump on the first drag event.
        hitPos.sub(mouseStartRenderPos, hitPos);
        directionToLocalSpace(hitPos, hitPos);
        hitPos = projectToAxis(hitPos);
        hitPos.add(centerPosStart, hitPos);
        hitPos = snap(ctx, tool, hitPos, Vector3Df.ZERO, p1);

        setTranslation(hitPos);
    }

    /**
     * val is local; it goes to render space and then to screen coordinates because the snapper
     * searches around a screen position. offset is added before and subtracted after, so the
     * result stays in val's frame.
     */
    private Vector3Df snap(C3DContext ctx, AbstractToolDispatcher<?> tool, Vector3Df val, Vector3Df offset, Vector3Df normal) {
        val = pointToRenderSpace(val.add(offset), null);
        UIVector pos = ctx.mapToViewport(val).getScreenPos();

        // compute snap.
        List<ISnapConstraint> constraints = getSnapConstraints(val, normal);
        this.lastSnapResults.set(tool.getSnapper().computeSnaps(ctx, tool, pos, constraints, getSnapTargets(tool)));
        // The snapper receives null to highlight when no valid snap object was found.
        tool.getSnapper().highlightSnaps(this.lastSnapResults.getValidSnapObject() != null ? this.lastSnapResults : null, tool);
        if (this.lastSnapResults.getValidSnapObject() != null && this.lastSnapResults.getSnapPosition() != null) {
            val = lastSnapResults.getSnapPosition();
            val = pointToLocalSpace(val, null);
            val.sub(offset, val);
        }
        return val;
    }

    public SnapResults getLastSnapResults() {
        return lastSnapResults;
    }

    protected class SnapMoveHandleTargets extends SnapTargets {

        private AbstractToolDispatcher<?> ctx;

        public SnapMoveHandleTargets(AbstractToolDispatcher<?> ctx) {
            this.ctx = ctx;
            // Graph, shape, feature and center targets are always used; dynamic shapes are added
            // unless the dispatcher is an AdvancedToolDispatcher with a selected graph element.
            this.snapTo(SnapTarget.GRAPH, SnapTarget.SHAPE, SnapTarget.FEATURES, SnapTarget.CENTER).allowDisable();
            boolean shouldAddDynamicTarget = true;
            Collection<IC3DMutableObject> objects = (ctx instanceof AdvancedToolDispatcher) ? ((AdvancedToolDispatcher<?>) ctx).getSelectedMutableObjects() : null;
            if (objects != null && objects.stream().anyMatch(i -> i instanceof IC3DGraphElement)) {
                shouldAddDynamicTarget = false;
            }
            if (shouldAddDynamicTarget) {
                this.snapTo(SnapTarget.DYNAMIC_SHAPE);
            }
        }

        @Override
        public boolean isValidObject(IC3DIntersectableObject object, IC3DIntersectableObject input) {
            if (!(object instanceof C3DBufferGeometry.Face) && UI3DSnapMoveHandle.this.component.isSelfIntersecting(object)) {
                return false;
            }

            return !this.isComponentSelected(this.ctx.getC3DContext(), object);
        }

        @Override
        public boolean isValidSnap(IC3DIntersectableObject object, Vector3Df val) {
            if (object instanceof C3DBufferGeometry.Face) {
                if (UI3DSnapMoveHandle.this.component.isSelfIntersecting(object)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * True only for a buffer-geometry component whose container is among the context's
         * selected objects.
         */
        private boolean isComponentSelected(C3DContext ctx, IC3DIntersectableObject snapFound) {
            if (snapFound instanceof C3DBufferGeometry.Component) {
                C3DBufferGeometry.Component comp = (C3DBufferGeometry.Component) snapFound;
                if (comp == snapFound && ctx.getSelectedObjects().contains(comp.getContainer())) {
                    return true;
                }
            }
            return false;
        }
    }

}
