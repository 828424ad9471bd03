/*
 * Renders per-pixel attributes (normal plus depth, and indices) into offscreen framebuffers, with
 * up to two passes per frame, and can also estimate near and far from the depth values it renders.
 * Per-context state lives in AttributeEffectContextState, looked up through C3DContextStateManager
 * by its class key. initEffect advances the frame counter, clears pass requests and captures the
 * matrices, buffer size and projInfo. Requests made after it choose each pass's attributes, and
 * preEffectInstance then allocates or resizes the FBOs. preEffectPass binds and clears a pass's
 * FBO and sets its program; postEffectPass draws the shadow plane, restores the default target
 * and, for the main pass, may run a min/max depth reduction with a PBO readback.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.awt.geom.NoninvertibleTransformException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DGLPixelBuffers;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.misc.IC3DNearFar;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;

/**
 * 
 * Render attributes into a FBO (changes render targets).
 * 
 */
public class C3DAttributeEffectUnit extends C3DAbstractEffectUnit {

    /**
     * One attribute pass: its FBO plus two bitmasks. fboAttributes says what the FBO was built
     * with and passAttributes what this frame asks for; initBuffers rebuilds the FBO whenever they
     * differ.
     */
    private static class AttributePass {
        public C3DGLFrameBufferObject.C3DFBOHandle fbo = new C3DGLFrameBufferObject.C3DFBOHandle();
        /**
         * Zero means no FBO is allocated, which initBuffers takes as the signal to create one.
         */
        public int fboAttributes = 0; // Currently initialized attribute buffers
        public int passAttributes = 0; // Required by this pass
        public String programName = "";
        /**
         * Null for the main pass, since requestMainPass clears it. For the special pass,
         * preEffectPass builds the pass's ParameterHelper from these parameters.
         */
        public RendererHelper.ParameterHelper params = null;
        /**
         * When true, preEffectPass turns off both depth writes and the depth test for this pass.
         */
        public boolean disableDepthMaskAndTest = false;
    }

    /**
     * Per-context state for the attribute unit. It holds both passes, the ping-pong downsampling
     * FBOs, the readback PBO, a frame counter, the near/far estimates and matrices that stay fixed
     * for a frame. dispose releases the GL objects and nulls the fields, so the state must not be
     * used afterwards.
     */
    public static class AttributeEffectContextState implements IC3DDisposable {
        /**
         * Indexed by MAIN_PASS (0) and SPECIAL_PASS (1).
         */
        AttributePass[] passes = new AttributePass[2]; // Main and special pass
        C3DGLFrameBufferObject.C3DFBOHandle downsample1 = new C3DGLFrameBufferObject.C3DFBOHandle(); // Ping-pong downsampling buffers
        C3DGLFrameBufferObject.C3DFBOHandle downsample2 = new C3DGLFrameBufferObject.C3DFBOHandle(); //  ping-pong downsampling.
        C3DGLPixelBuffers downsampleReadbackPbo;
        C3DGLNamedObject.C3DGLHandle downsampleReadbackPboHandle;
        /**
         * Incremented once per initEffect; its parity picks which of the two PBO buffers is
         * written.
         */
        int frame = 0;
        /**
         * A value of -1 marks that no distance has been recorded yet;
         * adjustForChangedCameraDistance applies an offset only once this is positive.
         */
        double previousCameraDistance = -1;
        C3DVboBuilder vboBuilderShadowPlane = new C3DVboBuilder();
        // Near far
        // Reflects actual values in z-buffer
        float near, far, nearCenter, farCenter;
        /**
         * Frame of the last readback. readbackNearFar compares it with frame to decide whether the
         * previous frame's PBO buffer can be mapped.
         */
        int lastNearFarCaptureFrame = 1;

        // Copied in initEffect, staying constant during a frame
        final Matrix4x4 proj = new Matrix4x4();
        final Matrix4x4 view = new Matrix4x4();
        final Matrix4x4 viewInverse = new Matrix4x4();
        // Projection parameters derived from the projection matrix and buffer size
        final float[] projInfo = new float[4];
        /**
         * FBO size from the units coordinator, set in initEffect; used for the pass FBOs, the
         * viewport and projInfo.
         */
        int dimIScaled = 0, dimJScaled = 0;

        /**
         * Fills both pass slots so the passes array never holds null.
         */
        public AttributeEffectContextState() {
            for (int i = 0; i < passes.length; i++)
                passes[i] = new AttributePass();
        }

        /**
         * Releases each pass FBO, both downsample FBOs, the PBO handle and the shadow-plane VBO
         * builder. It null-checks each handle so objects that were never allocated are skipped.
         */
        @Override
        public void dispose(GL4 gl) {
            for (AttributePass pass : passes) {
                if (pass.fbo.handle != null)
                    pass.fbo.handle.dispose(gl);
                pass.fbo = null;
            }
            if (downsample1.handle != null)
                downsample1.handle.dispose(gl);
            if (downsample2.handle != null)
                downsample2.handle.dispose(gl);
            downsample1 = downsample2 = null;
            if (downsampleReadbackPboHandle != null)
                downsampleReadbackPboHandle.dispose(gl);
            downsampleReadbackPboHandle = null;
            downsampleReadbackPbo = null;
            if (vboBuilderShadowPlane != null) {
                vboBuilderShadowPlane.dispose(gl);
            }
            vboBuilderShadowPlane = null;
        }

        // Texture handle with certain attributes
        C3DGLTexture.C3DGLTextureHandle getTexHandle(int passIndex, int attribute) {
            // Normal/depth is always on COLOR_0 when present. Indices go to COLOR_1 only if
            // normal/depth is also allocated, otherwise to COLOR_0, which matches the order
            // initBuffers attaches textures. Example: fboAttributes 3 with REQ_INDICES gives
            // COLOR_1. attribute must be a single bit that is already allocated, or the assert
            // fails.
            AttributePass pass = passes[passIndex];
            C3DGLFrameBufferObject.FBOAttachmentPoint attachPoint = null;
            if (attribute == C3DAttributeEffectUnit.REQ_NORMAL_DEPTH && (pass.fboAttributes & REQ_NORMAL_DEPTH) != 0) {
                attachPoint = C3DGLFrameBufferObject.FBOAttachmentPoint.COLOR_0;
            } else if (attribute == C3DAttributeEffectUnit.REQ_INDICES && (pass.fboAttributes & REQ_INDICES) != 0) {
                if ((pass.fboAttributes & REQ_NORMAL_DEPTH) != 0)
                    attachPoint = C3DGLFrameBufferObject.FBOAttachmentPoint.COLOR_1;
                else
                    attachPoint = C3DGLFrameBufferObject.FBOAttachmentPoint.COLOR_0;
            }
            assert attachPoint != null;
            return pass.fbo.fbo.getTextureHandle(attachPoint);
        }

        /**
         * Valid only after the main pass FBO has been built with REQ_NORMAL_DEPTH.
         */
        C3DGLTexture.C3DGLTextureHandle getNormalDepthTexHandle() {
            return getTexHandle(0, C3DAttributeEffectUnit.REQ_NORMAL_DEPTH);
        }

        /**
         * Clears requests only; fboAttributes is kept, so an existing FBO survives until
         * initBuffers sees a different request.
         */
        public void resetPasses() {
            for (AttributePass pass : passes)
                pass.passAttributes = 0;
        }

        /**
         * Only one special request is allowed per frame, as the assert checks. It replaces the
         * attributes, program, parameters and depth flag outright.
         */
        public void requestSpecialPass(int attributes, String programName, RendererHelper.ParameterHelper parameterHelper, boolean disableDepthMaskAndTest) {
            assert passes[SPECIAL_PASS].passAttributes == 0; // One special pass only, set, used, reset
            passes[SPECIAL_PASS].passAttributes = attributes;
            passes[SPECIAL_PASS].programName = programName;
            passes[SPECIAL_PASS].params = parameterHelper;
            passes[SPECIAL_PASS].disableDepthMaskAndTest = disableDepthMaskAndTest;
        }

        public void requestMainPass(int attributes) {
            // Requests from several callers in a frame are ORed together, and the program follows
            // the combined mask. Example: REQ_NORMAL_DEPTH and then REQ_INDICES gives mask 3 and
            // program "normalDepthIndices". A zero mask leaves programName unchanged.
            passes[MAIN_PASS].passAttributes |= attributes; // Or requests
            if (passes[MAIN_PASS].passAttributes == (REQ_NORMAL_DEPTH | REQ_INDICES))
                passes[MAIN_PASS].programName = "normalDepthIndices";
            else if (passes[MAIN_PASS].passAttributes == REQ_NORMAL_DEPTH)
                passes[MAIN_PASS].programName = "normalDepth";
            else if (passes[MAIN_PASS].passAttributes == REQ_INDICES)
                passes[MAIN_PASS].programName = "indices";
            passes[MAIN_PASS].params = null;
            passes[MAIN_PASS].disableDepthMaskAndTest = false;
        }

        /**
         * Counts the passes with a nonzero request, so the result is 0, 1 or 2; numPasses(context)
         * reports this value.
         */
        public int numPasses() {
            int passes = 0;
            for (AttributePass pass : this.passes) {
                if (pass.passAttributes != 0)
                    passes++;
            }
            return passes;
        }

    }

    /**
     * Each reduction step divides both dimensions by this factor; readNearFarFromDepthBuffer
     * rounds up, initBuffers adds one.
     */
    private static final int DOWNSAMPLE_MIN_MAX_FACTOR = 4;
    /**
     * The reduction loop stops once both dimensions are at most 16, which fits the fixed 16x16
     * readback PBO.
     */
    private static final int DOWNSAMPLE_MIN_MAX_TARGET = 16; // Then we are small enough to be read from a single PBO

    /**
     * Selects readNearFarFromDepthBuffer in postEffectPass; otherwise near and far come from
     * readNearFarFromScene.
     */
    private static final boolean USE_EXACT_DEPTH_READBACK = true;
    /**
     * Subtracted from near and added to far in nearFarSanityCheck.
     */
    private static final float NEAR_FAR_MARGIN = 3;
    private static final float NEAR_FAR_MIN = 0.1f; // Lower bound for near and far
    private static final float FAR_DEFAULT = 4.0f; // Far used when the range collapses
    /**
     * The readback starts the center values at plus or minus Float.MAX_VALUE, so a magnitude of
     * 1e7 or more means the center pixel gave no value and correctEmptySceneCenter replaces it.
     */
    private static final float CENTER_NEAR_FAR_MAX = 1e7f; // Threshold for detecting an empty center reading

    /**
     * 32-bit float channels with nearest filtering keep the stored values exact, with no
     * interpolation between texels.
     */
    private static final C3DGLTexture.C3DGLTextureSettings normalDepthTexSettings = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_RGBA32F, C3DTexture.FilterMode.NEAREST);
    private static final C3DGLTexture.C3DGLTextureSettings indicesTexSettings = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_RGBA32F, C3DTexture.FilterMode.NEAREST);
    /**
     * Three float channels; readbackNearFar takes R as the near candidate and G as the far
     * candidate.
     */
    private static final C3DGLTexture.C3DGLTextureSettings downsampleTexSettings = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_RGB32F, C3DTexture.FilterMode.NEAREST);
    /**
     * Key under which C3DContextStateManager stores and disposes this unit's per-context state.
     */
    public static final Class<AttributeEffectContextState> AttributeEffectContextState_CLS = AttributeEffectContextState.class;

    // Attributes
    public static final int REQ_NORMAL_DEPTH = 1; // RGB normal, A depth
    /**
     * Attribute values are bit flags that may be ORed; 3 means both attributes.
     */
    public static final int REQ_INDICES = 2; // Indices

    // Passes
    public static final int MAIN_PASS = 0; // General content pass
    public static final int SPECIAL_PASS = 1; // Special content pass

    /**
     * Draw-buffer lists for glDrawBuffers, which select the color attachments that receive
     * fragment output.
     */
    private static final int[] COLOR_ATT_0 = { GL4.GL_COLOR_ATTACHMENT0 };
    private static final int[] COLOR_ATT_1 = { GL4.GL_COLOR_ATTACHMENT1 };
    private static final int[] DUAL_COLOR_ATT = { GL4.GL_COLOR_ATTACHMENT0, GL4.GL_COLOR_ATTACHMENT1 };

    public C3DAttributeEffectUnit(C3DRenderCore renderCore) {
        super(renderCore, "Attributes");
    }

    /**
     * Near far values for z reconstruction.
     * For perspective mode: set uniform nearFar to (near,far) and regular zScale (1,0)
     * For ortho mode: set uniform nearFar to (sceneNear,far)
     * and zScale (0,-1).
     */
    static public void getNearFarParams(RendererHelper.ParameterHelper parameterHelper, C3DContext context) {
        // Both branches set the same uniform names, so shaders can reconstruct z without knowing
        // the projection mode.
        final IC3DNearFar nf = context.updateAndGetNearFar();
        if (context.getCamera().perspective) {
            parameterHelper.uniform2f("nearFar", nf.getNear(), nf.getFar());
            parameterHelper.uniform2f("zScale", 1, 0);
        } else {
            parameterHelper.uniform2f("nearFar", nf.getSceneNear(), nf.getFar());
            parameterHelper.uniform2f("zScale", 0, -1);
        }
    }

    /**
     * Draws the shadow plane if present
     */
    public static void drawShadowPlane(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState parentState, C3DVboBuilder vboBuilderShadowPlane) {
        // A null result means there is no shadow plane and nothing is drawn. Otherwise the array
        // holds four xyz corners at offsets 0, 3, 6 and 9.
        final float polys[] = context.light.getShadowPlane(context);
        if (polys == null)
            return;
        // Color is taken per-vertex, diffuse mat set to white
        final RendererHelper.ParameterHelper parameterHelperShadow = new RendererHelper.ParameterHelper();
        parameterHelperShadow.uniform1i("textured", 0);
        parameterHelperShadow.uniform4f("diffuseMat", 1, 1, 1, 1);
        // Each renderer call returns a new state built on the previous one; only shadowBaseState
        // carries the plane's uniforms, polygon offset and face culling.
        IRenderer.IImmutableState shadowBaseState = context.getRenderer().setUniforms(parentState, parameterHelperShadow);
        // Polygon offset moves the plane's depth so it does not fight coplanar geometry in the
        // depth test.
        shadowBaseState = context.getRenderer().setPolygonOffsetOn(shadowBaseState, RendererHelper.PolygonOffsetMode.JAVA_MAPS.factor, RendererHelper.PolygonOffsetMode.JAVA_MAPS.units);
        shadowBaseState = context.getRenderer().setUnitOn(shadowBaseState, IRenderer.UnitOn.CULL_FACE);
        vboBuilderShadowPlane.color(1, 0, 0, 1);
        // Normal points up along +Y, so the plane writes an upward normal into the attribute
        // buffer.
        vboBuilderShadowPlane.normal(0, 1, 0);
        // Form quad from the four plane corners
        vboBuilderShadowPlane.beginUpdate();
        vboBuilderShadowPlane.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
        vboBuilderShadowPlane.vertex(polys, 0);
        vboBuilderShadowPlane.vertex(polys, 3);
        vboBuilderShadowPlane.vertex(polys, 6);
        vboBuilderShadowPlane.vertex(polys, 9);
        // Draws four vertices, which the QUADS triangulation turns into one quad.
        vboBuilderShadowPlane.endUpdateAndDraw(context, gl, shadowBaseState, matricesStack, 4);
    }

    /**
     * Brings a pass's FBO in line with this frame's request. A changed mask disposes the old FBO,
     * so a pass left unrequested for a frame (mask 0) loses its FBO. Example: last frame 1 and now
     * 3 disposes it and rebuilds it with two textures.
     */
    private static void initBuffers(GL4 gl, AttributeEffectContextState contextState, int passIndex) {
        final AttributePass pass = contextState.passes[passIndex];
        if (pass.fboAttributes != 0 && pass.passAttributes != pass.fboAttributes) {
            if (pass.fbo.handle != null)
                pass.fbo.handle.dispose(gl);
            pass.fbo.handle = null;
            pass.fbo.fbo = null;
            pass.fboAttributes = 0;
        }
        assert (pass.fboAttributes == 0 || pass.fboAttributes == pass.passAttributes);
        if (pass.fboAttributes == 0 && pass.passAttributes != 0) {
            // Normal/depth is attached before indices; getTexHandle relies on this order for its
            // attachment points.
            if (pass.passAttributes == (REQ_NORMAL_DEPTH | REQ_INDICES))
                pass.fbo.init(C3DAttributeEffectUnit.normalDepthTexSettings, C3DAttributeEffectUnit.indicesTexSettings, true);
            else if (pass.passAttributes == REQ_NORMAL_DEPTH)
                pass.fbo.init(C3DAttributeEffectUnit.normalDepthTexSettings, true);
            else if (pass.passAttributes == REQ_INDICES)
                pass.fbo.init(C3DAttributeEffectUnit.indicesTexSettings, true);
            pass.fboAttributes = pass.passAttributes;
        }
        // Check for size updates
        assert (pass.fboAttributes == pass.passAttributes);
        if (pass.fboAttributes != 0) {
            int dimI = contextState.dimIScaled;
            int dimJ = contextState.dimJScaled;
            // Resizes only when the scaled size changed, so an unchanged size costs no
            // reallocation.
            boolean fboDimsUpdated = pass.fbo.fbo.getDimI() != dimI || pass.fbo.fbo.getDimJ() != dimJ;
            if (fboDimsUpdated)
                pass.fbo.fbo.setSize(dimI, dimJ);
            // Only the main pass gets downsample FBOs, created lazily.
            if (passIndex == MAIN_PASS) {
                // Has ping-pong buffers for downsampling main pass
                if (contextState.downsample1.fbo == null)
                    contextState.downsample1.init(C3DAttributeEffectUnit.downsampleTexSettings, false);
                if (contextState.downsample2.fbo == null)
                    contextState.downsample2.init(C3DAttributeEffectUnit.downsampleTexSettings, false);
                if (fboDimsUpdated) {
                    // Each level is sized dim/4+1, which is at least the rounded-up size the
                    // reduction draws. Example: 1920x1080 gives 481x271 and then 121x68. Later
                    // levels reuse these two FBOs and only get smaller.
                    dimI = dimI / DOWNSAMPLE_MIN_MAX_FACTOR + 1;
                    dimJ = dimJ / DOWNSAMPLE_MIN_MAX_FACTOR + 1;
                    contextState.downsample1.fbo.setSize(dimI, dimJ);
                    dimI = dimI / DOWNSAMPLE_MIN_MAX_FACTOR + 1;
                    dimJ = dimJ / DOWNSAMPLE_MIN_MAX_FACTOR + 1;
                    contextState.downsample2.fbo.setSize(dimI, dimJ);
                    if (contextState.downsampleReadbackPboHandle != null)
                        contextState.downsampleReadbackPboHandle.dispose(gl);
                    contextState.downsampleReadbackPboHandle = null;
                    contextState.downsampleReadbackPbo = null;
                    // PBO is NOT resized, allowed to stay constant
                    contextState.downsampleReadbackPbo = new C3DGLPixelBuffers(DOWNSAMPLE_MIN_MAX_TARGET, DOWNSAMPLE_MIN_MAX_TARGET, 4 * 3, 2);
                    contextState.downsampleReadbackPboHandle = contextState.downsampleReadbackPbo.newHandle();
                }
            }
        }
    }

    /**
     * Per-context state is released for every attached render host before the base class disposes.
     */
    @Override
    public void dispose() {
        // Also clean up the state of all attached render hosts
        for (IC3DRenderHost wHost : core.getAttachedRenderHosts()) {
            C3DContextStateManager.disposeStateForContext(wHost.getC3DContext(), AttributeEffectContextState_CLS);
        }
        super.dispose();
    }

    @Override
    public void disposeContextSpecificData(C3DContext context) {
        // Releases this unit's state for one context before the base cleanup.
        C3DContextStateManager.disposeStateForContext(context, AttributeEffectContextState_CLS);
        super.disposeContextSpecificData(context);
    }

    /**
     * Runs once per frame, before any pass requests. It bumps the frame, clears requests and
     * captures the projection and view matrices, whose inverse goes into viewInverse.
     */
    @Override
    public void initEffect(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState state, C3DUnitsCoordinator unitsCoordinator) {
        AttributeEffectContextState contextState = C3DContextStateManager.getStateForContext(context, AttributeEffectContextState_CLS);
        contextState.frame++;
        // Reset pass requests for this frame
        contextState.resetPasses();
        contextState.proj.setColumnFirst(context.getProjMatrix());
        contextState.view.setColumnFirst(context.getMVMatrix());
        try {
            // A singular view matrix is only logged, and the frame goes on.
            contextState.view.createInverse(contextState.viewInverse);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        contextState.dimIScaled = unitsCoordinator.getFBODimI(context);
        contextState.dimJScaled = unitsCoordinator.getFBODimJ(context);
        // Prepare projInfo from the projection matrix
        Matrix4x4f mat = context.getShallowCopyProjectionMatrix().getTransform(context.updateAndGetNearFar());
        // Coefficients that map pixel coordinates and depth to view-space position. Example: width
        // 800 and m00 1.0 give projInfo[0] = -0.0025, and m02 0 gives projInfo[2] = 1.
        contextState.projInfo[0] = -2.0f / (contextState.dimIScaled * mat.m00);
        contextState.projInfo[1] = -2.0f / (contextState.dimJScaled * mat.m11);
        contextState.projInfo[2] = (1 - mat.m02) / mat.m00;
        contextState.projInfo[3] = (1 + mat.m12) / mat.m11;
    }

    /**
     * Must run after this frame's requests; it sizes or rebuilds both passes, once per instance
     * (numInstances is 1).
     */
    @Override
    public IRenderer.IImmutableState preEffectInstance(GL4 gl, C3DContext context, MatricesStack matricesStack, int instanceIndex, IRenderer.IImmutableState state) {
        final AttributeEffectContextState contextState = C3DContextStateManager.getStateForContext(context, AttributeEffectContextState_CLS);
        initBuffers(gl, contextState, MAIN_PASS);
        initBuffers(gl, contextState, SPECIAL_PASS);
        return state;
    }

    @Override
    public IRenderer.IImmutableState preEffectPass(GL4 gl, C3DContext context, MatricesStack matricesStack, int passIndex, IRenderer.IImmutableState state) {
        final AttributeEffectContextState contextState = C3DContextStateManager.getStateForContext(context, AttributeEffectContextState_CLS);
        // The pass FBO, viewport and clears below assume initBuffers already allocated a handle; a
        // pass with no request has none.
        final AttributePass pass = contextState.passes[passIndex];
        context.setViewportPrescaled(gl, 0, 0, contextState.dimIScaled, contextState.dimJScaled);
        final IRenderer.Mode uiMode = context.getRenderer().getUiMode(state);
        // State
        assert (pass.fboAttributes == pass.passAttributes);
        pass.fbo.handle.directBind(gl, context);
        // Clear buffers
        if (pass.passAttributes == (REQ_NORMAL_DEPTH | REQ_INDICES)) {
            gl.glDrawBuffers(C3DAttributeEffectUnit.COLOR_ATT_0.length, C3DAttributeEffectUnit.COLOR_ATT_0, 0);
            context.getRenderer().clearColor(0, 0, 1, -Float.MAX_VALUE);
            gl.glDrawBuffers(C3DAttributeEffectUnit.COLOR_ATT_1.length, C3DAttributeEffectUnit.COLOR_ATT_1, 0);
            context.getRenderer().clearColor(0, 0, 0, 0);
            gl.glDrawBuffers(C3DAttributeEffectUnit.DUAL_COLOR_ATT.length, C3DAttributeEffectUnit.DUAL_COLOR_ATT, 0);
        } else if (pass.passAttributes == REQ_NORMAL_DEPTH) {
            context.getRenderer().clearColor(0, 0, 1, -Float.MAX_VALUE);
        } else if (pass.passAttributes == REQ_INDICES) {
            context.getRenderer().clearColor(0, 0, 0, 0);
        } else
            Activator.getDefault().log.warning("Requested attributes for render unit effects is invalid");
        // Depth clears to 1.0, the far end of the depth range.
        context.getRenderer().clearDepth(1.0f);
        // Blending off
        state = context.getRenderer().setUnitOff(state, IRenderer.UnitOff.BLEND);
        // Main-pass program names come from requestMainPass; the special pass supplies its own.
        final C3DGLSLProgram attributesProgram = C3DShaderRegistry.getGLSLProgram(context.renderHost, pass.programName);
        state = context.getRenderer().setProgram(state, attributesProgram);
        // Params
        final RendererHelper.ParameterHelper parameterHelper = new RendererHelper.ParameterHelper(pass.params);
        // DepthCompare passThrough
        parameterHelper.uniform2f("depthNearFar", 0, -1);
        // Texturing follows the UI mode of the incoming state.
        parameterHelper.uniform1i("textured", uiMode == IRenderer.Mode.M_TEXTURED ? 1 : 0);
        parameterHelper.uniform1i("doDepthOffset", 0);
        parameterHelper.uniform1i("shiftChannels", 0);
        parameterHelper.uniform1f(IRenderer.VertexAttr.VIS.getName(), 1.0f); // Full visibility
        state = context.getRenderer().setUniforms(state, parameterHelper);
        // Both changes stack on the returned state, so they last only for this pass.
        if (pass.disableDepthMaskAndTest) {
            // Special pass without depth writes and depth test
            state = context.getRenderer().setDepthMask(state, false);
            state = context.getRenderer().setUnitOff(state, IRenderer.UnitOff.DEPTH_TEST);
        }
        return state;
    }

    /**
     * Uses the camera's near and far directly, with the center values equal to them.
     */
    private static void readNearFarFromScene(C3DContext context, AttributeEffectContextState sate) {
        final IC3DNearFar nf = context.updateAndGetNearFar();
        sate.near = nf.getNear();
        sate.far = nf.getFar();
        sate.nearCenter = sate.near;
        sate.farCenter = sate.far;
    }

    /**
     * Reduces the main pass's attribute texture to at most 16x16 texels, then reads it back. Even
     * steps write downsample1 and odd steps downsample2, each reading the other. Example:
     * 1920x1080 gives 480x270, then 120x68, then 30x17, then 8x5, and the loop stops. The do-while
     * always runs at least one step, even for small buffers.
     */
    private static void readNearFarFromDepthBuffer(GL4 gl, C3DContext context, IRenderer.IImmutableState parentState, AttributeEffectContextState contextState) {
        C3DGLSLProgram minMaxShader = C3DShaderRegistry.getGLSLProgram(context.renderHost, "downsampleMinMax");
        IRenderer.IImmutableState minMaxShaderState = context.getRenderer().setProgram(parentState, minMaxShader);
        // Draw n times starting from scaled version 1:4 of full render unit buffers
        final RendererHelper.ParameterHelper parameterHelperRect = new RendererHelper.ParameterHelper();
        parameterHelperRect.uniform1i("downsampleFactor", DOWNSAMPLE_MIN_MAX_FACTOR);
        IC3DNearFar nf = context.updateAndGetNearFar();
        parameterHelperRect.uniform2f("nearFar", nf.getNear(), nf.getFar());
        int drawDimI = contextState.dimIScaled, drawDimJ = contextState.dimJScaled;
        int pingPongCount = 0;
        C3DGLFrameBufferObject.C3DFBOHandle lastDownsampleHandle = null;
        do {
            // prevMax is the last valid texel of the source, so the shader does not sample past
            // the part of a larger buffer that was written.
            parameterHelperRect.uniform2i("prevMax", drawDimI - 1, drawDimJ - 1);
            parameterHelperRect.uniform1i("firstPass", pingPongCount == 0 ? 1 : 0);
            IRenderer.IImmutableState immutableStateMinMax = context.getRenderer().setUniforms(minMaxShaderState, parameterHelperRect);
            // Ceiling division by 4, e.g. 270 becomes 68.
            drawDimI = drawDimI / DOWNSAMPLE_MIN_MAX_FACTOR + (drawDimI % DOWNSAMPLE_MIN_MAX_FACTOR != 0 ? 1 : 0);
            drawDimJ = drawDimJ / DOWNSAMPLE_MIN_MAX_FACTOR + (drawDimJ % DOWNSAMPLE_MIN_MAX_FACTOR != 0 ? 1 : 0);
            lastDownsampleHandle = (pingPongCount % 2 == 0 ? contextState.downsample1 : contextState.downsample2);
            // Main buffer is used for first source
            IRenderer.IImmutableState immutableStateRect = (pingPongCount == 0 ? contextState.passes[MAIN_PASS].fbo : (pingPongCount % 2 == 0 ? contextState.downsample2 : contextState.downsample1)).fbo.getTextureHandle()
                    .getImmutableState(gl, context, immutableStateMinMax, "normalMap", C3DGLTexture.TextureUnit.NORMAL_MAP_UNIT);
            lastDownsampleHandle.handle.directBind(gl, context);
            context.setViewportPrescaled(gl, 0, 0, drawDimI, drawDimJ);
            context.getQuadrics().drawCallRect(gl, context, immutableStateRect, Matrix4x4.identity, Matrix4x4.identity);
            lastDownsampleHandle.handle.directUnbind(gl, context);
            pingPongCount++;
        } while (drawDimI > DOWNSAMPLE_MIN_MAX_TARGET || drawDimJ > DOWNSAMPLE_MIN_MAX_TARGET);
        // Reads back the last buffer written, then corrects the raw values.
        readbackNearFar(gl, context, contextState, lastDownsampleHandle, drawDimI, drawDimJ);
        correctNearFar(context, contextState);
    }

    /**
     * Starts a read into buffer frame%2 and normally maps the other one, filled the frame before,
     * so values lag one frame. Example: a capture at frame 7 after one at 6 writes 1 and maps 0.
     * After a gap it maps the buffer just written (7 writes 1, maps 1).
     */
    private static void readbackNearFar(GL4 gl, C3DContext context, AttributeEffectContextState state, C3DGLFrameBufferObject.C3DFBOHandle lastDownsampleHandle, int drawDimI, int drawDimJ) {
        // Read back RGB floats through a double-buffered PBO; when frames are consecutive the previous frame's buffer is mapped
        final boolean dispatchLost = (state.frame - state.lastNearFarCaptureFrame != 1);
        state.lastNearFarCaptureFrame = state.frame;
        lastDownsampleHandle.fbo.bindToReadPixels(gl);
        state.downsampleReadbackPboHandle.directBind(gl, context);
        // Write to buffer frame % 2
        state.downsampleReadbackPbo.startRead(gl, state.frame % 2, GL4.GL_RGB, GL4.GL_FLOAT);
        state.downsampleReadbackPboHandle.directUnbind(gl, context);
        lastDownsampleHandle.handle.directUnbind(gl, context);
        ByteBuffer pixelBytesLast = state.downsampleReadbackPbo.mapBuffer(gl, (state.frame + (dispatchLost ? 0 : 1)) % 2);
        final FloatBuffer pixelData = pixelBytesLast.asFloatBuffer();
        final int componentsPerPixel = 3;
        // Accumulate minimum near and maximum far over all pixels
        for (int j = 0; j < drawDimJ; j++) {
            for (int i = 0; i < drawDimI; i++) {
                // The row stride is always 16 pixels, the PBO width, not drawDimI.
                final int baseIndex = (i + j * DOWNSAMPLE_MIN_MAX_TARGET) * componentsPerPixel;
                // Min/max over every read texel, starting from the extremes postEffectPass set.
                state.near = Math.min(pixelData.get(baseIndex), state.near);
                state.far = Math.max(pixelData.get(baseIndex + 1), state.far);
            }
        }
        // Read center-view value
        final int CENTER_PIXEL_X = drawDimI / 2;
        final int CENTER_PIXEL_Y = drawDimJ / 2;
        final int centerBaseIndex = (CENTER_PIXEL_X + CENTER_PIXEL_Y * DOWNSAMPLE_MIN_MAX_TARGET) * componentsPerPixel;
        state.nearCenter = Math.min(pixelData.get(centerBaseIndex), state.nearCenter);
        state.farCenter = Math.max(pixelData.get(centerBaseIndex + 1), state.farCenter);
        state.downsampleReadbackPbo.unmapBuffer(gl);
    }

    /**
     * The order matters. Center healing uses the raw values, the camera offset then shifts all
     * four, and the margin and clamp apply last, to near and far only.
     */
    private static void correctNearFar(C3DContext context, AttributeEffectContextState state) {
        // Heal center values when there is no geometry in the center
        correctEmptySceneCenter(state);
        // Adjust to camera movement
        adjustForChangedCameraDistance(context, state);
        // Apply margin and clamp to a positive range
        nearFarSanityCheck(state);
    }

    /**
     * Example: with no geometry at the center, nearCenter stays at Float.MAX_VALUE and takes near
     * instead.
     */
    private static void correctEmptySceneCenter(AttributeEffectContextState state) {
        if (state.nearCenter >= CENTER_NEAR_FAR_MAX)
            state.nearCenter = state.near;
        if (state.farCenter <= -CENTER_NEAR_FAR_MAX)
            state.farCenter = state.far;
    }

    /**
     * Shifts all four values by the change in camera distance since the last call. Example: 100
     * becoming 110 adds 10 to each.
     */
    private static void adjustForChangedCameraDistance(C3DContext context, AttributeEffectContextState state) {
        final double cameraDistance = context.getCamera().getDistance();
        // Offset near far by the change in camera distance and remember the current distance
        if (state.previousCameraDistance > 0) {
            state.near += cameraDistance - state.previousCameraDistance;
            state.far += cameraDistance - state.previousCameraDistance;
            state.nearCenter += cameraDistance - state.previousCameraDistance;
            state.farCenter += cameraDistance - state.previousCameraDistance;
        }
        state.previousCameraDistance = cameraDistance;
    }

    /**
     * Example: near 1 and far 2 become -2 and 5, then the clamp gives 0.1 and 5. An empty readback
     * (near MAX, far -MAX) ends with near MAX and far 0.1, so the fallback 0.1 and 4.0 applies.
     */
    private static void nearFarSanityCheck(AttributeEffectContextState state) {
        state.near -= NEAR_FAR_MARGIN;
        state.far += NEAR_FAR_MARGIN;
        state.near = Math.max(state.near, NEAR_FAR_MIN);
        state.far = Math.max(state.far, NEAR_FAR_MIN);
        if (state.near >= state.far) {
            state.near = NEAR_FAR_MIN;
            state.far = FAR_DEFAULT;
        }
    }

    /**
     * Draws the shadow plane while the pass FBO is still bound, restores a single draw buffer and
     * binds the default target. Only the main pass continues to the near/far estimate, which runs
     * just when shadows and lighting are on or SSAO uses the interactive radius.
     */
    @Override
    public void postEffectPass(GL4 gl, C3DContext context, MatricesStack matricesStack, int passIndex, final IRenderer.IImmutableState state) {
        final AttributeEffectContextState contextState = C3DContextStateManager.getStateForContext(context, AttributeEffectContextState_CLS);
        // Render the shadow plane into the attribute buffers
        drawShadowPlane(gl, context, matricesStack, state, contextState.vboBuilderShadowPlane);
        if (contextState.passes[passIndex].passAttributes == (REQ_NORMAL_DEPTH | REQ_INDICES))
            gl.glDrawBuffers(C3DAttributeEffectUnit.COLOR_ATT_0.length, C3DAttributeEffectUnit.COLOR_ATT_0, 0);
        // Note: client must rebind its offscreen buffer
        context.bindDefaultRenderTarget(gl);
        // Only main pass has buffers that are downsampled and read back to main memory
        if (passIndex != MAIN_PASS)
            return;
        if ((context.hasShadows() && context.isLighted()) || (context.hasSSAO() && context.light.ssaoRadiusMode == C3DLightState.SSAORadiusMode.INTERACTIVE)) {
            if (USE_EXACT_DEPTH_READBACK) {
                // Extremes are reset so min and max cover only this readback.
                contextState.near = Float.MAX_VALUE;
                contextState.far = -Float.MAX_VALUE;
                contextState.nearCenter = Float.MAX_VALUE;
                contextState.farCenter = -Float.MAX_VALUE;
                // Non-blocking PBO readback
                readNearFarFromDepthBuffer(gl, context, state, contextState);
                // Restore FB
                context.bindDefaultRenderTarget(gl);
            } else
                readNearFarFromScene(context, contextState);
        }
    }

    @Override
    public int numInstances(C3DContext context) {
        // A single instance, so preEffectInstance runs once per frame.
        return 1;
    }

    @Override
    public int numPasses(C3DContext context) {
        final AttributeEffectContextState contextState = C3DContextStateManager.getStateForContext(context, AttributeEffectContextState_CLS);
        // Pass count follows this frame's requests and can be zero.
        return contextState.numPasses();
    }

    @Override
    public IC3DRenderContentUnit.RenderContent requestedContent() {
        return IC3DRenderContentUnit.RenderContent.ATTRIBUTES;

    }

    @Override
    public boolean isActive(C3DContext context) {
        // Always reports active.
        return true;
    }

}
