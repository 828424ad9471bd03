/*
 * Rotation handle drawn as one torus arc covering a quarter of the circle, with a gap of GAP_DEG
 * cut from each end. The arc, and the full circle shown while dragging, are built lazily in initUI
 * on the first render and rebuilt after onNodeDisposal. intersects accepts hits near the circle
 * and inside the arc's angular range, records the start direction, the quarter's start angle and
 * the current rotation, and the inherited drag turns them into a new Euler angle. begin and end
 * bracket the drag through isClicked. Discrete angle steps are always off and snapping never
 * targets axes.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.attrib.C3DHeadlightNode;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.lib3d2.leaf.C3DTorus;
import org.welrano.lib3d2.snapper.RotateSnapTargets;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;

public class UI3DRotateHandleQuarterCircles extends UI3DRotateHandle {

    public static final float GAP_DEG = 4;
    public static final float ARC_DEG_STEP = 2; 
    /**
     * Step between circle points: 180 points at 2 degrees each cover the full 360 degrees.
     */
    public static final float ARC_RAD_STEP = (float) Math.toRadians(ARC_DEG_STEP);
    
    private static final float ARCLINE_WIDTH = 0.015f;
    private static final float CIRLE_LINE_WIDTH = 1.5f;
    
    /**
     * Set by intersects and read by renderSegment here; it is separate from the inherited
     * startAngle that begin computes.
     */
    float startAngle = 0;
    boolean isClicked = false;
    C3DRotateXYZ torusTransform;

    /**
     * Torus arc drawn as the handle.
     */
    C3DHeadlightNode arcTorusNode = null;

    /**
     * Circle that's drawn while the handle is selected and clicked, showing the plane in which it's rotating
     */
    C3DLine circleLine = null;

    @SuppressWarnings("OverridableMethodCallInConstructor")
    public UI3DRotateHandleQuarterCircles(UI3DComponent root, UI3DRotateAxis axis) {
        super(root, axis);
        // Replaces the parent's targets: axes are excluded here, while the parent excludes
        // adjacent faces.
        this.snapTargets = new RotateSnapTargets()
                .snapToAll()
                .dontSnapTo(RotateSnapTargets.RotateSnapTarget.AXES);

    }

    private void initUI() {
        // Both nodes are rebuilt together if either is missing or was disposed, so the arc and the
        // circle always share one color object.
        if (this.arcTorusNode == null || this.circleLine == null || arcTorusNode.isDisposed() || circleLine.isDisposed()) {
            C3DColor color = new C3DColor(axis.color, component.getAlpha());
            // created with an initial color, updated before each render
            C3DTorus torus = new C3DTorus("Arc", ARCLINE_WIDTH);
            arcTorusNode = new C3DHeadlightNode(color, torus);
            this.circleLine = new C3DLine(color);
            int gapraysI = Math.round(ARC_DEG_STEP);
            int rays = Math.round(180f);
            // The arc gets 12 segments around the tube and round(45) - 2*2 = 41 along its length,
            // for an arc of 90 - 2*4 = 82 degrees.
            torus.setNumSegments(12, Math.round((90f / 2f)) - 2 * gapraysI);
            torus.setEndAngle(90f - 2 * GAP_DEG);
            torusTransform = new C3DRotateXYZ(-90f, -GAP_DEG, 0, this.arcTorusNode);
            for (int i = 0; i < rays; ++i) {
                // Unit circle in the XY plane, last point at 358 degrees; render scales it by the
                // handle radius.
                circleLine.add(new Vector3Df(Math.cos(ARC_RAD_STEP * i), Math.sin(ARC_RAD_STEP * i), 0));
            }
        }
    }

    @SuppressWarnings("ValueReturnedByMethodCall")
    @Override
    public float intersects(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos, float maxDist) {
        // Without a root there is no transform to measure against.
        if (component.getRoot() == null) {
            return Float.MAX_VALUE;
        }

        if (!isVisible()) {
            return Float.MAX_VALUE;
        }

        Vector3Df axisRenderSpace = new Vector3Df();
        Vector3Df o = new Vector3Df();

        float radius = calcHandle(ctx, o);

        directionToRenderSpace(axis.axis, axisRenderSpace);
        // map into plane under given handle at given center with given radius
        Vector3Df q = ctx.mapToRenderCoordinatesPlanar(pos, axisRenderSpace, -axisRenderSpace.dot(o));
        if (q == null) {
            return Float.MAX_VALUE;
        }

        float deltaRadius = q.distance(o) / radius;
        // With axis.deltaRadius 0.2, the hit accepts distances between 0.9 and 1.1 times the
        // radius.
        if (!(deltaRadius < 1 + axis.deltaRadius * 0.5 && deltaRadius > 1 - axis.deltaRadius * 0.5)) { // hit range is half the ring width above and below the circle
            return Float.MAX_VALUE;
        }

        // start in render space
        q.sub(o, start);
        start.normalize();

        // Angle of the hit direction from the basis row of the next axis, measured with
        // angleRefplane against the handle axis.
        double angle = Math.toDegrees(component.getRoot().getTransform().getBasis()
                .getRowVec((axis.ordinal() + 1) % 3).angleRefplane(start, axisRenderSpace));
        // Only 4 to 86 degrees hit, matching the drawn arc and leaving the gaps unclickable.
        if (angle < GAP_DEG || angle > 90 - GAP_DEG) {
            return Float.MAX_VALUE;
        }
        // start angle of the quarter that was hit
        startAngle = (angle > 90f / 2) ? 0f : 90f;
        if (axis.ordinal() == 0) {
            startAngle = 90f - startAngle;
        }
        // current rotation
        alpha = component.getRoot().getTransform().r().c[axis.ordinal()];

        // Distance of the hit from the circle in render units: a ratio of 1.05 with radius 100
        // gives 5.
        return Math.abs(deltaRadius - 1) * radius; // distance from the circle
    }

    @Override
    @SuppressWarnings("UnnecessaryLocalVariable")
    protected void render(GL4 gl, C3DContext ctx, float a, MatricesStack mvpStack, IRenderer.IImmutableState renderState) {

        C3DColor color = calcColor(axis.color, a, this.isEnabled(), this.selected, true);

        IRenderer.IImmutableState stateSolid = color.iStateColor4(ctx.getRenderer(), renderState);
        // Polygon offset pushes the handle's depth slightly so it draws over coplanar geometry.
        IRenderer.IImmutableState stateOffset = ctx.getRenderer().setPolygonOffsetOn(stateSolid, 0.5f, 0.5f);
        IRenderer.IImmutableState stateWire = ctx.getRenderer().setBlendOn(stateOffset, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

        // Must come before setColor, since the nodes may be null or disposed here.
        initUI();
        arcTorusNode.setColor(color);
        circleLine.setColor(color);
        render(gl, ctx, false, mvpStack, IRenderer.PolygonMode.FILL, stateWire);
        
    }
    
    @Override
    void render(GL4 gl, C3DContext ctx, boolean wireframe, MatricesStack mvpStack, IRenderer.PolygonMode renderMode, IRenderer.IImmutableState renderState) {
        if (!needsRendering()) {
            return;
        }
        
        Vector3Df o = new Vector3Df();
        float radius = calcHandle(ctx, o);

        mvpStack.getMv().pushMatrix();

        float[] b = new float[16];
        component.getRoot().getTransform().getBasis().toArrayColumnFirst(b);

        // place
        mvpStack.getMv().translate(o.c[0], o.c[1], o.c[2]);
        mvpStack.getMv().multMatrix(b);
        mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[0], 1, 0, 0);
        mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[1], 0, 1, 0);
        mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[2], 0, 0, 1);

        // orient to the handle's axis
        if (axis.rotateFromX != null)
        {
            // Signs are opposite to the parent's orientation, matching the arc geometry built in
            // initUI.
            mvpStack.getMv().rotate(-90, axis.rotateFromX.c[0], axis.rotateFromX.c[1], axis.rotateFromX.c[2]);
        }
        mvpStack.getMv().rotate(90, 0, -1, 0);

        // set size
        mvpStack.getMv().scale(radius, radius, radius);

        float deltaRadius = axis.deltaRadius;

        // quarter arcs
        torusTransform.renderNode(gl, ctx, mvpStack, renderState);
        // isClicked is true only between begin and end, so the circle and swept segment show only
        // while this handle is dragged.
        if (isSelected() && isClicked) {
            // full circle of the rotation plane
            IRenderer.IImmutableState lineState = ctx.setThickLinesShader(gl, renderState, CIRLE_LINE_WIDTH, false);
            circleLine.renderNode(gl, ctx, mvpStack, lineState);
            // draw arc to center
            renderSegment(gl, ctx, 1.0f - 0.5f * deltaRadius, mvpStack, renderState);
        }
        mvpStack.getMv().popMatrix();
        
    }

    private void renderSegment(GL4 gl, C3DContext ctx, float radius, MatricesStack mvpStack, IRenderer.IImmutableState renderState) {
        float rot = getRot();
        if (rot != 0) {
            // For the X axis the sweep starts at startAngle - rot; with startAngle 90 and rot 30
            // it begins at 60.
            float sa = (axis.ordinal() == 0) ? (startAngle - rot) : startAngle;
            ctx.getQuadrics().drawCallPartialDisk(gl, ctx, renderState, mvpStack.getMvCurrent(null), mvpStack.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0, radius, 64, 1, sa, rot);
        }
    }

    @Override
    protected void onNodeDisposal(GL4 gl) {
        if (arcTorusNode != null) {
            arcTorusNode.dispose(gl);
            // Nulled so the next initUI builds fresh nodes.
            arcTorusNode = null;
        }
        if (circleLine != null) {
            circleLine.dispose(gl);
            circleLine = null;
        }
        super.onNodeDisposal(gl);
    }

    /**
     * Done immediately before drags start
     *
     * @param ctx
     * @param pos
     */
    @Override
    public void begin(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos) {
        // Set before the parent begin computes the start angle and configures the snapper.
        isClicked = true;
        super.begin(ctx, tool, pos);

    }

    /**
     * Done when the drag ends
     *
     * @param ctx
     * @param pos
     */
    @Override
    public void end(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos) {
        // Parent end runs first, clearing the snapped direction and unsnapping.
        super.end(ctx, tool, pos);
        isClicked = false;
    }

    @Override
    protected boolean isDiscreteAnglesEnabled(ITarget.IToolOptions options) {
        // Forces the parent drag to skip angle quantization.
        return false;
    }
}
