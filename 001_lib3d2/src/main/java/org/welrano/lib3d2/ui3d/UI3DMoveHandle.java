package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Single-axis translation handle: a line from the gizmo origin to the axis tip plus a cone arrow,
 * kept at a constant screen size by the uniform scale.
 */
public class UI3DMoveHandle extends UI3DAbstractAffineHandle {
    /**
     * Default length of translation axis
     */
    public static final float AXIS_DEFAULT_LENGTH = 64.0f;

    /**
     * Default radius of axis circle
     */
    public static final float DISK_DEFAULT_RADIUS = 25.0f;

    /**
     * Default size of the arrow at the end of the axis
     */
    public final static float ARROW_DEFAULT_SIZE = 16;

    /**
     * Default size of the diameter of the pick sphere
     */
    public final static float SPHERE_DEFAULT_SIZE = 8;

    /**
     * Length of translation axis
     */
    protected float axisLength = AXIS_DEFAULT_LENGTH;

    /**
     * Radius of axis circle
     */
    protected float diskRadius = DISK_DEFAULT_RADIUS;

    /**
     * Length of arrow at end of translation axis. The arrow tip begins at the end of the full axis length.
     */
    private float arrowSize = ARROW_DEFAULT_SIZE;

    /**
     * Line drawing line width
     */
    private float lineWidth = 1.0f;

    /**
     * Store arrow flag visibility to let derived class influence its visibility
     */
    private boolean isArrowVisible = true;

    /**
     * Buffer to store the translation vector in render coordinates.
     */
    protected final Vector3Df handleD = new Vector3Df();

    /**
     * Graphics elements buffer for axis line drawing
     */
    protected C3DVboBuilder vboBuilderLine = null;

    /**
     * Translation axis
     */
    protected final UI3DMoveAxis axis;

    /**
     * Current drag offset
     */
    protected UIVector offset;

    // ------------------------------------------------------------------------
    // public api
    // ------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param axis The axis
     */
    public UI3DMoveHandle(UI3DComponent component, UI3DMoveAxis axis) {
        super(component);

        this.axis = axis;
    }

    // ------------------------------------------------------------------------
    // IUI3DAffineHandle
    // ------------------------------------------------------------------------

    @Override
    public float intersects(C3DContext c3DContext, AbstractToolDispatcher<?> toolProxy, UIVector pickPos,
        float minDistance) {
        // Invisible, faded or disabled handles report Float.MAX_VALUE, which pickHandle treats as
        // no hit.
        if (!canBeIntersected(c3DContext)) {
            return Float.MAX_VALUE;
        }

        // Ray will be used here in local space

        // Make those values local so that derived classes can also use them
        Vector3Df viewRayOrigin = new Vector3Df();
        Vector3Df viewRayDirection = new Vector3Df();

        // Get the view ray to intersect with the arrowheads
        c3DContext.getViewRay(pickPos, viewRayOrigin, viewRayDirection);

        // The ray is moved into local space so the pick box below can be built there.
        pointToLocalSpace(viewRayOrigin, viewRayOrigin);
        directionToLocalSpace(viewRayDirection, viewRayDirection);

        Vector3Df wsHandlePos = new Vector3Df();
        Vector3Df handlePos = new Vector3Df();
        calcHandle(c3DContext, wsHandlePos, handlePos);
        float sc = getUniformScale(c3DContext, wsHandlePos);

        // Intersect with a box in the direction equal to the arrow head
        Vector3Df handleCenter = axis.position.mul(axisLength * sc);
        // Move the arrow to be at the position of the handle, in local space
        handleCenter.addEq(getTranslation());
        // The box center lies one arrow length past the axis end: axis.position * axisLength * sc,
        // plus the translation, plus direction * arrowSize * sc.
        handleCenter.addEq(axis.direction.mul(arrowSize * sc));

        // Build extents of box
        Vector3Df extent = new Vector3Df();
        // These are half extents: arrowSize 16 at scale 1 gives 8 per side. The step below adds
        // the same amount along the axis, so for the X axis the half extents become 16, 8, 8.
        extent.x(0.5f * arrowSize * sc);
        extent.y(0.5f * arrowSize * sc);
        extent.z(0.5f * arrowSize * sc);

        // Increase the extent along the axis to make picking extent bigger along axis
        extent.addEq(new Vector3Df(//
            Math.abs(axis.direction.x()), //
            Math.abs(axis.direction.y()), // Used abs because interesting only length here
            Math.abs(axis.direction.z()))//
            .mul(extent.x()));

        // The ray test takes two points, so the end point is the origin plus one direction step.
        Vector3Df viewRayEnd = viewRayOrigin.add(viewRayDirection);

        // Check if the view ray goes through the arrow
        if (OverlapUtilities.rayBox3D(handleCenter.c, //
            extent.c, //
            viewRayOrigin.c, //
            viewRayEnd.c))
        {
            // Store mouse position during intersection test so that we don't need to recompute the handle screen
            // position
            offset = c3DContext.mapToViewport(handlePos).getScreenPos().sub(pickPos);

            // Return the negative view vector for simulating distance to camera plane
            return -c3DContext.getCamera().getNegatedViewVector().dot(handleCenter);
        }
        return Float.MAX_VALUE;
    }

    /**
     * Pixel distance from the pick point to the handle base on screen, not to the tip.
     */
    public float screenDistance(C3DContext context, AbstractToolDispatcher<?> toolProxy, UIVector pickPos) {
        Vector3Df wsHandlePos = new Vector3Df();
        Vector3Df handlePos = new Vector3Df();
        calcHandle(context, wsHandlePos, handlePos);
        return context.mapToViewport(wsHandlePos).getScreenPos().distanceSWT(pickPos);
    }

    @Override
    public void drag(C3DContext c3DContext, AbstractToolDispatcher<?> toolProxy, UIVector pickPos) {
        // offset is set only by a hit in intersects and equals the tip's screen position minus the
        // press point. Adding it keeps the grab point on the tip instead of jumping the tip to the
        // cursor.
        Vector3Df wsHandlePos = new Vector3Df();
        Vector3Df handlePos = new Vector3Df();
        calcHandle(c3DContext, wsHandlePos, handlePos);

        // handleD is the axis direction in render space, used to build the drag plane.
        directionToRenderSpace(axis.direction, handleD);

        // Apply the offset on the mouse to get the moved position while dragging the widget
        UIVector pickPosWoOffset = pickPos.add(offset);

        // Unproject to world coordinates to get the intersection point to the view-ray

        Vector3Df viewVector = c3DContext.getCamera().getNegatedViewVector();

        // normal is the same vector object returned by the camera, and the cross products below
        // write into it.
        Vector3Df normal = viewVector;

        // Plane normal: the part of the view vector perpendicular to the handle axis, so the
        // dragging plane contains the axis

        normal.cross(handleD, normal);
        normal.cross(handleD, normal);

        // The plane n·x + d = 0 passes through the current tip, so d = -n·handlePos.
        float distance = -normal.dot(handlePos);

        // Use the plane method to get the intersection point with the view ray independent of translation along the
        // view direction
        Vector3Df newPos = c3DContext.mapToRenderCoordinatesPlanar(pickPosWoOffset, normal, distance);

        // When there is no intersection with the plane, the transform stays unchanged.
        if (newPos == null) {
            return;
        }

        // Calculate the difference
        newPos.sub(handlePos, newPos);

        // Transform to local space
        directionToLocalSpace(newPos, newPos);

        // Project onto translation axis
        float dot = axis.direction.dot(newPos);

        // Now it shall move the direction and the projection on the axis defines the length of the move
        handlePos.set(axis.direction);
        // handlePos is reused as scratch. The move is the axis direction scaled by the projected
        // length, so any motion off the axis is dropped.
        handlePos.mulEq(dot);

        // Add new translation and set the transform
        Vector3Df pos = handlePos.add(getTranslation());
        // The move is relative to the current translation. For example, translation (1,0,0) on the
        // X axis with dot 2.5 gives (3.5,0,0).
        setTranslation(pos);
    }

    @Override
    public void end(C3DContext c3DContext, AbstractToolDispatcher<?> toolProxy, UIVector pickPos) {
        // The snapper is released before the base end runs.
        toolProxy.getSnapper().unsnap(toolProxy);

        super.end(c3DContext, toolProxy, pickPos);
    }

    @Override
    protected void onNodeDisposal(GL4 gl) {
        if (vboBuilderLine != null) {
            vboBuilderLine.dispose(gl);
            // Nulled so the next render builds a fresh buffer.
            vboBuilderLine = null;
        }
    }

    @Override
    protected void render(GL4 gl, C3DContext c3DContext, float vpsp, MatricesStack matricesStack,
        IRenderer.IImmutableState currentState) {
        if (!needsRendering()) {
            return;
        }

        // Alpha under 0.1 comes back as 0 and skips rendering; the same test blocks picking.
        float alpha = getAlphaWithVisibilityAndThresholdCheck(c3DContext);

        // No need to render component with zero alpha
        if (alpha == 0.0f) {
            return;
        }

        // Modulate with opacity
        alpha *= vpsp;

        // The buffer is created lazily on the first draw and released in onNodeDisposal.
        if (vboBuilderLine == null) {
            vboBuilderLine = new C3DVboBuilder();
        }

        IRenderer.IImmutableState s = c3DContext.getRenderer().setPolygonOffsetOn(currentState, 0.5f, 0.5f);

        // Kick off rendering...
        s = UI3DAbstractAffineHandle.calcColor(c3DContext.getRenderer(), axis.color, alpha, isEnabled(), selected,
            axis.planar, s);
        s = c3DContext.getRenderer().setBlendOn(s, IRenderer.BlendFunc.SRC_ALPHA,
            IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

        render(gl, c3DContext, matricesStack, s);
    }

    /**
     * Render the widget
     *
     * @param gl
     *        The GL context to be used
     * @param c3dContext
     *        The C3DContext to be used
     * @param matStack
     *        MatrixStack to store the matrices state
     * @param currentState
     *        The current state
     */
    protected void render(GL4 gl, C3DContext c3dContext, MatricesStack matStack, IRenderer.IImmutableState currentState) {
        C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(c3dContext.renderHost, "nvcHeadLight");

        // Line with thick lines as shader
        IRenderer.IImmutableState lineState = c3dContext.setThickLinesShader(gl, currentState,
            (lineWidth * c3dContext.lineWidth), false);

        // Calc translate handle position
        Vector3Df wsHandlePos = new Vector3Df();
        Vector3Df handlePos = new Vector3Df();
        calcHandle(c3dContext, wsHandlePos, handlePos);

        // Put the points into the generic data part
        vboBuilderLine.beginUpdate();
        // The line runs from the base to the tip, both in render space.
        vboBuilderLine.vertex(wsHandlePos.c, 0);
        vboBuilderLine.vertex(handlePos.c, 0);
        vboBuilderLine.endUpdateAndDraw(c3dContext, gl, lineState, matStack, GL4.GL_LINES);

        if (!this.isArrowVisible) {
            return;
        }

        // Draw the solid arrow
        IRenderer.IImmutableState cullFaceState = c3dContext.getRenderer().setUnitOn(currentState,
            IRenderer.UnitOn.CULL_FACE);

        // sc already includes arrowSize. With 16 at scale 1, the cone is 32 long with a base
        // radius of 8.
        float sc = arrowSize * getUniformScale(c3dContext, handlePos);

        // Draw the arrow at the other end of the handle
        matStack.getMv().pushMatrix();
        matStack.getMv().translate(handlePos.x(), handlePos.y(), handlePos.z());
        matStack.getMv().multMatrix(getBasis(null));
        // Root rotation in degrees, applied X, then Y, then Z; calcHandle uses the same order in
        // radians.
        matStack.getMv().rotate(component.getRoot().getTransform().r().x(), 1.0f, 0.0f, 0.0f);
        matStack.getMv().rotate(component.getRoot().getTransform().r().y(), 0.0f, 1.0f, 0.0f);
        matStack.getMv().rotate(component.getRoot().getTransform().r().z(), 0.0f, 0.0f, 1.0f);
        axis.setupRotation(gl, matStack);
        matStack.getMv().rotate(90.0f, 0.0f, 1.0f, 0.0f);
        cullFaceState = c3dContext.getRenderer().setProgram(cullFaceState, program);
        // A cylinder with top radius 0 is a cone, drawn with 16 slices and 1 stack.
        c3dContext.getQuadrics().drawCallCylinder(gl, c3dContext, cullFaceState, matStack.getMvCurrent(null),
            matStack.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0.5f * sc, 0.0d, 2.0f * sc, 16, 1);
        // Flipped so the disk caps the cone base facing the other way. With face culling on, the
        // facing decides whether the cap shows.
        matStack.getMv().rotate(180.0f, 0.0f, 1.0f, 0.0f);
        c3dContext.getQuadrics().drawCallDisk(gl, c3dContext, cullFaceState, matStack.getMvCurrent(null),
            matStack.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0.0d, 0.5f * sc, 16, 1);
        matStack.getMv().popMatrix();
    }

    /**
     * @param context
     * @return The alpha value of this handle given the visibility parameters and model-state check and viewing thresholds
     */
    protected float getAlphaWithVisibilityAndThresholdCheck(C3DContext context) {
        // Check if handle must be drawn axis or part of a handle must not be drawn
        if (!isVisible()) {
            return 0.0f;
        }

        // Start to calc alpha
        float alpha = axis.getAlpha(this, context);

        // Discard when totally invisible and sort out this during the intersection test later
        if (alpha < 0.1f) {
            // Below 0.1 counts as invisible for both drawing and picking.
            return 0.0f;
        }

        return alpha;
    }

    /**
     * Check before mousePicking intersection in #intersect that this handle can be picked, meaning if it is currently
     * disabled, if the alpha is 0 or if it is not visible or other conditions in sub-classes.
     *
     * @param context
     * @return false if its clear that it cannot be intersected - otherwise true.
     */
    protected boolean canBeIntersected(C3DContext context) {
        // Picking needs nonzero alpha and an enabled handle.
        if (0 != getAlphaWithVisibilityAndThresholdCheck(context) && isEnabled()) {
            return true;
        }

        return false;
    }

    protected float[] getBasis(float[] basis) {
        return component.getRoot().getTransform().getBasis().toArrayColumnFirst(basis);
    }

    /**
     * Calculates the new position of the handle
     *
     * @param c3dContext
     *        The C3DContext to get the correct scaling of the widget
     * @param outWsHandlePos
     *        The base of the handle in render space
     * @param outHandlePos
     *        The tip of the handle in render space
     */
    protected void calcHandle(C3DContext c3dContext, Vector3Df outWsHandlePos, Vector3Df outHandlePos) {
        float sc;
        Vector3Df handlePos = new Vector3Df();

        // This is the ultimative geometric position of the untransformed handle
        Vector3Df trans = getTranslation();

        // Save this position in render space
        pointToRenderSpace(trans, outWsHandlePos);

        // Get the scaling so that the displayed handle has always the same size and transform the position by the
        // scaling
        sc = getUniformScale(c3dContext, outWsHandlePos);
        // Scale is taken at the base's render position so the handle keeps a constant on-screen
        // size. Tip offset before rotation: axisLength 64 at scale 0.5 puts the tip 32 units along
        // axis.position.
        axis.position.mul(axisLength * sc, handlePos);

        // -----------------------------------------
        // Get the rotation matrix
        // -----------------------------------------
        Matrix4x4f tmpTranslate = new Matrix4x4f();
        Matrix4x4f rotationMat = Matrix4x4f.identity();

        Vector3Df rotation = component.getRoot().getTransform().r();

        // Euler angles are converted from degrees and applied X, then Y, then Z, matching the
        // arrow rotation in render.
        rotationMat.rotate(MathUtilities.deg2rad(rotation.x()), 1.0, 0.0, 0.0, tmpTranslate);
        rotationMat.rotate(MathUtilities.deg2rad(rotation.y()), 0.0, 1.0, 0.0, tmpTranslate);
        rotationMat.rotate(MathUtilities.deg2rad(rotation.z()), 0.0, 0.0, 1.0, tmpTranslate);

        // The tip offset is rotated by the root's rotation before the translation is added.
        rotationMat.multiply3v(handlePos, handlePos);

        Vector3Df toPosition = handlePos;
        // toPosition is the same vector as handlePos, so this modifies it in place.
        toPosition.addEq(trans);

        // Return in render space
        pointToRenderSpace(toPosition, outHandlePos);
    }

    /**
     * Set translation along this handle axis to the given value.
     *
     * @param trans
     *        translation vector
     */
    protected void setTranslation(Vector3Df trans) {
        // Writes the root transform, so every handle of the component moves together.
        component.getRoot().getTransform().t(trans);
    }

    /**
     * @return The current translation along this handle axis.
     */
    protected Vector3Df getTranslation() {
        return component.getRoot().getTransform().t();
    }

    /**
     * Set the new sizes of the widget.
     *
     * @param axisLength
     *        Length of translation axis
     * @param diskRadius
     *        Radius of axis circle
     * @param arrowSize
     *        Size of the arrow at the end of the axis
     */
    public void setSizes(float axisLength, float diskRadius, float arrowSize) {
        // The new sizes take effect on the next render and pick, since the line buffer is refilled
        // every frame.
        this.axisLength = axisLength;
        this.diskRadius = diskRadius;
        this.arrowSize = arrowSize;
    }

    public UI3DMoveAxis getAxis() {
        return axis;
    }

    /**
     * @param isArrowVisible
     *        Indicates if the arrow should be drawn
     */
    protected void setArrowVisible(boolean isArrowVisible) {
        this.isArrowVisible = isArrowVisible;
    }

    /**
     * Sets the line drawing width
     *
     * @param lineWidth
     *        The line width in pixels
     */
    public void setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
    }
}
