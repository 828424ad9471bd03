/*
 * Lets the user rescale the root transform of a 3D component by dragging a handle: a bar from the
 * local origin ending in a cube, for one axis or, when planar, for all three axes together.
 * intersects ray-tests the cube in local space and records the screen offset between cursor and
 * handle end. begin stores the starting scale, drag turns cursor motion into a factor applied to
 * that stored scale, and end resets the factor. The static scratch vectors are shared by every
 * instance and are overwritten by each call.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class UI3DScaleHandle extends UI3DAbstractAffineHandle {

    /**
     * LENGTH is the unscaled bar length in local units; LENGTH_MIN / LENGTH = 0.25 is the smallest
     * factor an axis drag can set.
     */
    static final float LENGTH = 64;
    static final float LENGTH_MIN = LENGTH / 4;
    static final float S = 6;
    final UI3DMoveAxis axis;
    private final Vector3Df startScale = new Vector3Df();
    private UIVector start;
    private UIVector offset;
    /**
     * Drag factor that calcHandle(ctx, s, e) uses to lengthen the bar; it is 1 outside a drag.
     */
    private float scale = 1;
    private static final Vector3Df handleS = new Vector3Df();
    private static final Vector3Df handleE = new Vector3Df();
    private static final Vector3Df handleD = new Vector3Df();
    private static final Vector3Df origin = new Vector3Df();
    private static final Vector3Df dir = new Vector3Df();
    private static final float halfSizes[] = new float[3];
    private static final Vector3Df center = new Vector3Df();
    private static final Vector3Df p2 = new Vector3Df();
    /**
     * Created on first render and refilled with the two bar endpoints every frame; released in
     * onNodeDisposal.
     */
    C3DVboBuilder vboBuilder = null;

    public UI3DScaleHandle(UI3DScaleComponent owner, UI3DMoveAxis axis) {
        super(owner);
        this.axis = axis;
    }

    /**
     * Returns Float.MAX_VALUE for no hit, otherwise the depth of the handle end along the camera
     * view direction; the view ray is moved into local space so the box can be tested axis-aligned
     * there.
     */
    @Override
    public float intersects(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector mousePos, float mouseDist) {
        if (!this.isEnabled()) {
            return Float.MAX_VALUE;
        }

        final float alpha = getAlpha(ctx);
        if (alpha < 0.1f) {
            return Float.MAX_VALUE;
        }

        ctx.getViewRay(mousePos, origin, dir);
        pointToLocalSpace(origin, origin);
        directionToLocalSpace(dir, dir);

        calcHandle(ctx, handleS, handleE);
        final float scale = getUniformScale(ctx, handleS);

        // 73.708 is LENGTH + 1.618 * S (64 + 9.708), matching the stretch and shift render gives
        // the axis cube.
        if (axis.planar) {
            center.set(0, 0, 0);
        } else {
            // bar length plus the offset of the stretched cube at its end
            this.axis.position.mul(73.708f * scale, center);
        }

        // Half extents are S for axis cubes and 2 * S for the planar one, times the uniform scale;
        // an axis cube is 1.618 times longer on its own axis, so at scale 1 it spans 12 by 12 by
        // 19.416.
        halfSizes[0] = halfSizes[1] = halfSizes[2] = S * (axis.planar ? 2 : 1) * scale;
        if (!axis.planar) {
            halfSizes[axis.ordinal()] *= 1.618f;
        }
        origin.add(dir, p2);
        if (OverlapUtilities.rayBox3D(center.c, halfSizes, origin.c, p2.c)) {

            // Storing handle end minus cursor lets drag add it back, so the handle end stays under
            // the cursor instead of jumping to it.
            start = ctx.mapToViewport(handleE).getScreenPos();
            offset = start.sub(mousePos);
            this.scale = 1;

            return -ctx.getCamera().getNegatedViewVector().dot(handleE); // TODO: the distance should be the distance to the surface. 
        }
        return Float.MAX_VALUE;
    }

    float getAlpha(C3DContext ctx) {
        return axis.planar ? 1 : axis.getAlpha(this, ctx);

    }

    @Override
    public void begin(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector mousePos) {
        // drag multiplies this stored scale, so each drag's factor is relative to the press-time
        // scale, not cumulative.
        startScale.set(this.component.getRoot().getTransform().s());
    }

    @Override
    public void drag(C3DContext ctx,
            AbstractToolDispatcher<?> tool, UIVector mousePos) {

        calcHandle(ctx, handleS, handleE);
        directionToRenderSpace(axis.direction, handleD);

        final UIVector offsetMousePos = mousePos.add(offset);
        // Crossing the view vector twice with the axis gives a normal perpendicular to the axis,
        // so the plane through handleE contains the axis line and faces the camera.
        if (axis.planar == false) {
            Vector3Df p1 = ctx.getCamera().getNegatedViewVector();
            p1.cross(handleD, p1);
            p1.cross(handleD, p1);
            final Vector3Df hitPos = ctx.mapToRenderCoordinatesPlanar(offsetMousePos, p1, -p1.dot(handleE));
            // The cursor ray missed the plane; the scale is left unchanged for this event.
            if (hitPos == null) {
                return;
            }

            hitPos.sub(handleS, hitPos);
            directionToLocalSpace(hitPos, hitPos);
            // Distance from the bar start along the axis, in bar lengths: with uniform scale 1, a
            // hit 128 units out gives 2, doubling that axis's start scale.
            scale = axis.direction.dot(hitPos) / (LENGTH * getUniformScale(ctx, handleS));
            // The bar never gets shorter than LENGTH_MIN, so the scale stays positive.
            scale = Math.max(scale, LENGTH_MIN / LENGTH);

            Vector3Df s = this.component.getRoot().getTransform().s();
            s.c[this.axis.ordinal()] = startScale.c[this.axis.ordinal()] * scale;
            this.component.getRoot().getTransform().s(s);
        } else {
            // The planar handle uses the plane through handleE with normal handleD; the cursor's x
            // is paired with the press-time y so only horizontal motion counts.
            final float dd = -handleD.dot(handleE);

            final Vector2Df p1 = offsetMousePos.getGL();
            final Vector2Df p2 = start.getGL();
            Vector3Df hitPos = ctx.mapToRenderCoordinatesPlanar(UIVector.fromGL(p1.x(), p2.y()), handleD, dd);
            if (hitPos != null) {
                hitPos.sub(handleE, hitPos);
                directionToLocalSpace(hitPos, hitPos);
                // Distance from handleE in bar lengths, negated left of the start, plus 1: 32
                // units right at uniform scale 1 gives 1.5, 32 left gives 0.5.
                scale = hitPos.length() / (LENGTH * getUniformScale(ctx, handleS));

                if (p1.x() < p2.x()) {
                    scale = -scale;
                }
                scale += 1;
            } else {
                // Fallback when the ray misses the plane: horizontal pixels over viewport width,
                // times 8, plus 1, so 50 px on 400 px gives 2; a zero width becomes 400 so the
                // division stays finite.
                int viewPortWidth = (int) (ctx.getViewport().getSize().getGL().x());
                if (viewPortWidth == 0) {
                    viewPortWidth = 400;
                }
                scale = (p1.x() - p2.x()) / viewPortWidth;
                scale = 1 + 8 * scale;
            }

            final Vector3Df s = component.getRoot().getTransform().s();
            s.set(startScale);
            s.mulEq(scale);
            component.getRoot().getTransform().s(s);
        }
    }

    @Override
    public void end(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector mousePos) {
        this.scale = 1;
    }

    @Override
    protected void onNodeDisposal(GL4 gl) {
        if (vboBuilder != null) {
            vboBuilder.dispose(gl);
            vboBuilder = null;
        }
    }

    static final float[] mat = new float[16];

    /**
     * Draws the bar as a blended thick line and the cube at its end, skipped below 0.1 axis alpha
     * just as intersects ignores such handles.
     */
    @Override
    protected void render(GL4 gl, C3DContext ctx, float alpha, MatricesStack mvp, IRenderer.IImmutableState state) {
        if (!this.needsRendering()) {
            return;
        }

        final float Xalpha = getAlpha(ctx);
        if (Xalpha < 0.1f) {
            return;
        }
        alpha *= Xalpha;

        // render the bar
        final float s = this.axis.planar ? 1 : component.getRoot().getTransform().s().c[this.axis.ordinal()];
        calcHandle(ctx, handleS, handleE, s);

        {
            IRenderer.IImmutableState state1 = ctx.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
            {
                state1 = calcColor(ctx.getRenderer(), axis.color, alpha, isEnabled(), selected, axis.planar, state1);
                IRenderer.IImmutableState lineState = ctx.setThickLinesShader(gl, state1, ctx.lineWidth, false);
                if (vboBuilder == null) {
                    vboBuilder = new C3DVboBuilder();
                }
                vboBuilder.beginUpdate();
                vboBuilder.vertex(handleS.c, 0);
                vboBuilder.vertex(handleE.c, 0);
                vboBuilder.endUpdateAndDraw(ctx, gl, lineState, mvp, GL4.GL_LINES);
            }

            // render the handle
            mvp.getMv().pushMatrix();
            // The cube is placed at handleE, turned by the root basis and the axis rotation, then
            // stretched 1.618 times; the axis cube is also shifted by size in the stretched frame
            // so its near face meets the bar end.
            mvp.getMv().translate(handleE.c[0], handleE.c[1], handleE.c[2]);

            state1 = ctx.getRenderer().setUnitOn(state1, IRenderer.UnitOn.CULL_FACE);

            component.getRoot().getTransform().getBasis().toArrayColumnFirst(mat);
            mvp.getMv().multMatrix(mat);

            axis.setupRotation(gl, mvp);

            final float size = S * getUniformScale(ctx, handleS);

            if (!axis.planar) {
                mvp.getMv().scale(1.618f, 1, 1);
                mvp.getMv().translate(size, 0, 0);
            } else {
                mvp.getMv().scale(1.618f, 1.618f, 1.618f);
            }

            final C3DGLSLProgram shader = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "nvcHeadLight");

            state1 = ctx.getRenderer().setProgram(state1, shader);
            ctx.getQuadrics().drawCallSolidCube(gl, ctx, state1, mvp.getMvCurrent(null), mvp.getProjCurrent(null), size * 2);
            mvp.getMv().popMatrix();
        }
    }

    void calcHandle(C3DContext ctx, Vector3Df s, Vector3Df e) {
        calcHandle(ctx, s, e, scale);
    }

    /**
     * s becomes the local origin in render space and e the point LENGTH * scale * uniform scale
     * along axis.position, with the uniform scale taken at the transformed s.
     */
    void calcHandle(C3DContext ctx, Vector3Df s, Vector3Df e, float scale) {
        s.set(0, 0, 0);
        pointToRenderSpace(s, s);
        final float size = LENGTH * scale * getUniformScale(ctx, s);
        axis.position.mul(size, e);
        pointToRenderSpace(e, e);
    }

    public UI3DMoveAxis getAxis() {
        return axis;
    }

}
