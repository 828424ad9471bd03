package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector2Df;
import org.welrano.util.Version;

/**
 * The C3DTransparencyEffectUnit implements depth peeling based multi pass transparency.
 * To understand this code we suggest to read first the overall rendering pipeline construction explained in {@link C3DRenderCore}.
 */
public class C3DTransparencyEffectUnit extends C3DAbstractEffectUnit {

	/**
	 * Low quality is 2 passes.
	 */
	private static final int TRANSPARENCY_LOW_QUALITY_PASSES = 2;

	/**
	 * High quality are 6 passes at most.
	 */
	private static final int TRANSPARENCY_HIGH_QUALITY_PASSES = 6;

	/**
	 * Class key used to look up and dispose the per-context state.
	 */
	private static final Class<TransparencyContextState> TransparencyContextState_CLS = TransparencyContextState.class;

	/**
	 * Per-context state, because the FBOs belong to one GL context.
	 */
	public static class TransparencyContextState implements IC3DDisposable {

		// these are the both FBOs during the depth peeling
		C3DGLFrameBufferObject.C3DFBOHandle alphaRenderFbo = new C3DGLFrameBufferObject.C3DFBOHandle();
		C3DGLFrameBufferObject.C3DFBOHandle alphaBlendFbo = new C3DGLFrameBufferObject.C3DFBOHandle();

		/**
		 * The number of depth peeling passes.
		 */
		int numPasses;

		/**
		 * Only FBOs that have a GL handle are released, and the field is dropped afterwards.
		 */
		@Override
		public void dispose(GL4 gl) {
			if (alphaRenderFbo.handle != null) {
				alphaRenderFbo.handle.dispose(gl);
				alphaRenderFbo = null;
			}
			if (alphaBlendFbo.handle != null) {
				alphaBlendFbo.handle.dispose(gl);
				alphaBlendFbo = null;
			}
		}
	}

	public C3DTransparencyEffectUnit(C3DRenderCore core) {
		super(core, "Transparency");
	}

	@Override
	public void evaluateTargetForEffect(GL4 gl, C3DContext context, C3DUnitsCoordinator coordinator) {
		final C3DUnitsCoordinator.RenderUnitContextInfo unitInfo = coordinator.getOrAddUnitInfo(this, context, C3DUnitsCoordinator.RenderUnitContextInfo.class);
		unitInfo.active = true;
		unitInfo.options.clear();
		if (unitInfo.active) {
			if (context.light.transparencyQuality == C3DLightState.TransparencyQuality.LOW) {
				coordinator.addInteractiveOptions(context, unitInfo, EFFECT_TARGET_LOW, EFFECT_TARGET_OPTIONS_LOW);
			} else {
				coordinator.addInteractiveOptions(context, unitInfo, EFFECT_TARGET_HIGH, EFFECT_TARGET_OPTIONS_HIGH);
			}
		} else {
			unitInfo.bestOption = null;
		}
		int[] fboDim = coordinator.getFBODim(context);
		// The 38L literal makes the product long, so large FBOs do not overflow int. Example: 1920
		// x 1080 gives 78,796,800 bytes, set on every offered option.
		long memImpact = 38L * fboDim[0] * fboDim[1];
		unitInfo.options.forEach(impact -> impact.setMemImpact(memImpact));
	}

	@Override
	public void initEffect(GL4 gl, C3DContext context, MatricesStack stack, IImmutableState state, C3DUnitsCoordinator coordinator) {
		final C3DUnitsCoordinator.RenderUnitContextInfo unitInfo = coordinator.getUnitInfo(this, context);
		final TransparencyContextState stateForContext = C3DContextStateManager.getStateForContext(context, TransparencyContextState_CLS);
		if (unitInfo.active) {
			final Vector2Df viewportPos = context.getViewport().getPos().getGL();

			this.samples = context.getSamples();
			// Offsets are scaled to FBO pixels and truncated by the int cast.
			this.offIScaled = (int) (viewportPos.x() * context.viewportScaleX);
			this.offJScaled = (int) (viewportPos.y() * context.viewportScaleY);
			this.dimIScaled = coordinator.getFBODimI(context);
			this.dimJScaled = coordinator.getFBODimJ(context);

			// The cast requires bestOption to be one of the TransparencyEffectTargetOption
			// instances offered in evaluateTargetForEffect.
			stateForContext.numPasses = ((TransparencyEffectTargetOption) unitInfo.bestOption).numPasses;
			// Multisample shader variants are chosen only when samples > 1. The final blend reads
			// the single-sampled blend FBO, so it never needs the MS variant.
			this.progPeelBlendAlpha = C3DShaderRegistry.getGLSLProgram(context.renderHost, samples <= 1 ? "blendWithTextureAlpha" : "blendWithTextureAlphaMS");
			this.progPeelBlendNoAlpha = C3DShaderRegistry.getGLSLProgram(context.renderHost, samples <= 1 ? "blendWithTexture" : "blendWithTextureMS");
			this.progPeelBlendFinal = C3DShaderRegistry.getGLSLProgram(context.renderHost, "blendWithTexture");

		} else {
			// since the unit is not active no pass is performed
			stateForContext.numPasses = 0;
		}

		// allocate the fbos
		allocateFBOs(gl, stateForContext);
	}

	/**
	 * The render FBO is rebuilt whenever its sample count differs from samples. The blend FBO is
	 * always single-sampled. Both are resized together, so checking the render FBO's size is
	 * enough while they stay equal.
	 */
	private void allocateFBOs(GL4 gl, TransparencyContextState state) {
		// first allocate the FBOs
		if ((state.alphaRenderFbo.fbo != null) && (state.alphaRenderFbo.fbo.getFSAALevel() != samples)) {
			state.alphaRenderFbo.handle.dispose(gl);
			state.alphaRenderFbo.fbo = null;
			state.alphaRenderFbo.handle = null;
		}
		if (state.alphaRenderFbo.fbo == null) {
			alphaTexSettings.fsaa = samples;
			depthTexSettings.fsaa = samples;
			state.alphaRenderFbo.init(alphaTexSettings, depthTexSettings, samples);
		}
		if (state.alphaBlendFbo.fbo == null) {
			alphaTexSettingsBlend.fsaa = 1;
			depthTexSettingsBlend.fsaa = 1;
			state.alphaBlendFbo.init(alphaTexSettingsBlend, depthTexSettingsBlend, 1);
		}
		if ((state.alphaRenderFbo.fbo.getDimI() != dimIScaled) || (state.alphaRenderFbo.fbo.getDimJ() != dimJScaled)) {
			state.alphaRenderFbo.fbo.setSize(dimIScaled, dimJScaled, 1);
			state.alphaBlendFbo.fbo.setSize(dimIScaled, dimJScaled, 1);
		}
	}

	@Override
	public IC3DRenderContentUnit.RenderContent requestedContent() {
		return IC3DRenderContentUnit.RenderContent.TRANSPARENT;
	}

	@Override
	public boolean isActive(C3DContext context) {
		return true;
	}

	/**
	 * Per-context state is released for every attached render host before the base cleanup.
	 */
	@Override
	public void dispose() {
		for (IC3DRenderHost host : core.getAttachedRenderHosts()) {
			C3DContextStateManager.disposeStateForContext(host.getC3DContext(), TransparencyContextState_CLS);
		}
		super.dispose();
	}

	@Override
	public void disposeContextSpecificData(C3DContext context) {
		C3DContextStateManager.disposeStateForContext(context, TransparencyContextState_CLS);
		super.disposeContextSpecificData(context);
	}

	// local variables during init process

	int samples;
	int offIScaled;
	int offJScaled;
	int dimIScaled;
	int dimJScaled;

	IImmutableState initialState;

	C3DGLSLProgram progPeelBlendAlpha;
	C3DGLSLProgram progPeelBlendNoAlpha;
	C3DGLSLProgram progPeelBlendFinal;

	final C3DGLTexture.C3DGLTextureSettings alphaTexSettings = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_RGBA, C3DTexture.FilterMode.NEAREST);
	final C3DGLTexture.C3DGLTextureSettings depthTexSettings = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_DEPTH24_STENCIL8, C3DTexture.FilterMode.NEAREST);

	final C3DGLTexture.C3DGLTextureSettings alphaTexSettingsBlend = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_RGBA, C3DTexture.FilterMode.NEAREST);
	final C3DGLTexture.C3DGLTextureSettings depthTexSettingsBlend = new C3DGLTexture.C3DGLTextureSettings(GL4.GL_DEPTH24_STENCIL8, C3DTexture.FilterMode.NEAREST);

	/**
	 * Quality options for the effect.
	 */
	private static final TransparencyEffectTargetOption EFFECT_TARGET_LOW = new TransparencyEffectTargetOption(TRANSPARENCY_LOW_QUALITY_PASSES);
	/**
	 * Intermediate pass counts: 2 + round(4 / 3.0) = 2 + round(1.33) = 3. The next option is 2 +
	 * round(2.67) = 5. HIGH therefore offers 2, 3, 5 and 6 passes.
	 */
	private static final TransparencyEffectTargetOption EFFECT_TARGET_MEDIUM_0 = new TransparencyEffectTargetOption(TRANSPARENCY_LOW_QUALITY_PASSES + Math.round((float) (TRANSPARENCY_HIGH_QUALITY_PASSES - TRANSPARENCY_LOW_QUALITY_PASSES) / 3.0f));
	private static final TransparencyEffectTargetOption EFFECT_TARGET_MEDIUM_1 = new TransparencyEffectTargetOption(TRANSPARENCY_LOW_QUALITY_PASSES + Math.round((float) (TRANSPARENCY_HIGH_QUALITY_PASSES - TRANSPARENCY_LOW_QUALITY_PASSES) / 3.0f * 2.0f));
	private static final TransparencyEffectTargetOption EFFECT_TARGET_HIGH = new TransparencyEffectTargetOption(TRANSPARENCY_HIGH_QUALITY_PASSES);
	private static final TransparencyEffectTargetOption[] EFFECT_TARGET_OPTIONS_LOW = new TransparencyEffectTargetOption[]{EFFECT_TARGET_LOW};
	/**
	 * LOW quality gives the coordinator a single choice. HIGH lets it trade quality against cost
	 * across four pass counts.
	 */
	private static final TransparencyEffectTargetOption[] EFFECT_TARGET_OPTIONS_HIGH = new TransparencyEffectTargetOption[]{EFFECT_TARGET_LOW, EFFECT_TARGET_MEDIUM_0, EFFECT_TARGET_MEDIUM_1, EFFECT_TARGET_HIGH};

	private static final class TransparencyEffectTargetOption extends C3DUnitsCoordinator.ResourceImpact {

		public final int numPasses;

		public TransparencyEffectTargetOption(int numPasses) {
			this.numPasses = numPasses;
			// qualityImpact is derived from where numPasses lies between the LOW and HIGH pass
			// counts.
			this.qualityImpact = MathUtilities.mapTo01(TRANSPARENCY_LOW_QUALITY_PASSES, TRANSPARENCY_HIGH_QUALITY_PASSES, this.numPasses);
		}
	}

	// ----------------------------------------------------------------------------------------------------------
	// Core depth peeling implementation
	// ----------------------------------------------------------------------------------------------------------

	@Override
	public int numInstances(C3DContext context) {
		// a single instance, used to get notified of the beginning and end of rendering
		// during the depth peeling
		return 1;
	}

	@Override
	public int numPasses(C3DContext context) {
		return C3DContextStateManager.getStateForContext(context, TransparencyContextState_CLS).numPasses;
	}

	/**
	 * Pass 0 is always the first; the state argument does not affect the result.
	 */
	private static boolean isFirstPass(int passIndex, TransparencyContextState state) {
		return (passIndex == 0);
	}

	private static boolean isLastPass(int passIndex, TransparencyContextState state) {
		// With numPasses 1, pass 0 is both the first and the last pass.
		return (passIndex == (state.numPasses - 1));
	}

	@Override
	public IImmutableState preEffectInstance(GL4 gl, C3DContext context, MatricesStack stack, int instanceIndex, IImmutableState initialState) {
		// Post-pass and final states are derived from this stored state, not from the per-pass
		// state.
		this.initialState = initialState;
		// we don't modify the initial state
		return null;
	}

	@Override
	public IImmutableState preEffectPass(GL4 gl, C3DContext context, MatricesStack stack, int passIndex, IImmutableState state) {
		final TransparencyContextState stateForContext = C3DContextStateManager.getStateForContext(context, TransparencyContextState_CLS);

		// ensure we use the first renderFBO
		stateForContext.alphaRenderFbo.handle.directBind(gl, context);

		// copy the depth to the rendering FBO before we start rendering this pass
		context.bindDefaultReadRenderSource(gl);
		// Each pass starts from the depth of the already rendered scene inside the viewport
		// sub-rectangle, copied to the FBO origin. Transparent fragments are therefore
		// depth-tested against it.
		gl.glBlitFramebuffer(offIScaled, offJScaled, offIScaled + dimIScaled, offJScaled + dimJScaled,
				0, 0, dimIScaled, dimJScaled,
				GL4.GL_DEPTH_BUFFER_BIT,
				GL4.GL_NEAREST); // TODO check if we can get along with 0 as filter since there is no scaling involved

		// set the correct viewport dimensions
		context.setViewportPrescaled(gl, 0, 0, dimIScaled, dimJScaled); // we use prescaled since fbo may already contain Pixels based dimensions

		// clear the color
		context.getRenderer().clearColor(0.0f, 0.0f, 0.0f, isLastPass(passIndex, stateForContext) ? 1 : 0); // last pass is kept with the existing alpha

		// check if we are in the last pass and then make this specific to the last pass
		final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		IImmutableState state0;
		// Passes other than the last disable blending, so the depth test keeps only the nearest
		// not-yet-peeled layer. The last pass blends with LEQUAL instead, so everything still
		// behind is merged into one final layer.
		if (isLastPass(passIndex, stateForContext)) {
			// special mode for last pass
			helper.uniform1i("lastDepthPeelingPass", 1);
			// blend with a blend mode that is consistent with the clear color
			// TODO it would be perhaps better if the last previous rendering content has alpha 1
			// in this case we could use a less general blend shader
			IImmutableState state1;
			// The alpha factors ZERO and ONE_MINUS_SRC_ALPHA start from the clear alpha of 1
			// below. Two layers of alpha 0.5 leave 0.25.
			state1 = context.getRenderer().setBlendOnSeparate(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA, IRenderer.BlendFunc.ZERO, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
			state1 = context.getRenderer().setDepthFunc(state1, IRenderer.DepthFunc.LEQUAL);
			state0 = state1;
		} else {
			// special mode for all other passes
			helper.uniform1i("lastDepthPeelingPass", 0);
			IImmutableState state1;
			state1 = context.getRenderer().setUnitOff(state, IRenderer.UnitOff.BLEND);
			state0 = state1;
		}

		// write out the helper data
		state0 = context.getRenderer().setUniforms(state0, helper);

		// apply the depth/peeling texture but not for initial pass
		if (!isFirstPass(passIndex, stateForContext)) {
			// This is the depth written into the blend FBO by the previous postEffectPass, so the
			// shader can reject layers that were already peeled. Pass 0 has no such layer.
			state0 = stateForContext.alphaBlendFbo.fbo.getTextureHandle(C3DGLFrameBufferObject.FBOAttachmentPoint.DEPTH_STENCIL)
					.getImmutableState(gl, context, state0, "depthTex", C3DGLTexture.TextureUnit.DEPTH_MAP_UNIT);
		}
		return state0;
	}

	@Override
	public void postEffectPass(GL4 gl, C3DContext context, MatricesStack stack, int passIndex, IImmutableState state) {
		final TransparencyContextState stateForContext = C3DContextStateManager.getStateForContext(context, TransparencyContextState_CLS);

		// ensure we use the second renderFBO
		stateForContext.alphaBlendFbo.handle.directBind(gl, context);

		// Clearing to alpha 1 before the first blend sets full transmittance. Without it,
		// DST_ALPHA would weight the first layer by leftover data.
		if (isFirstPass(passIndex, stateForContext)) {
			// first pass was without alpha
			context.getRenderer().clearColor(0.0f, 0.0f, 0.0f, 1.0f); // fully opaque
		}

		IImmutableState state1;
		// Front-to-back compositing into the blend FBO. The color factors DST_ALPHA and ONE add
		// each layer weighted by the transmittance left so far. The alpha factors ZERO and
		// ONE_MINUS_SRC_ALPHA shrink that transmittance. Example: starting at alpha 1, a layer of
		// alpha 0.4 leaves 0.6, and a next layer of alpha 0.5 is added at weight 0.6 and leaves
		// 0.3.
		IImmutableState state0;

		// blend only in color, not in alpha mode!
		if (isLastPass(passIndex, stateForContext)) {
			// setup of shaders and states - last pass is no longer outputting alpha
			state0 = context.getRenderer().setBlendOnSeparate(initialState, IRenderer.BlendFunc.DST_ALPHA, IRenderer.BlendFunc.ONE, IRenderer.BlendFunc.ZERO, IRenderer.BlendFunc.SRC_ALPHA);
			// On the last pass the alpha factor SRC_ALPHA replaces ONE_MINUS_SRC_ALPHA, and depth
			// writes are off.
			state1 = context.getRenderer().setDepthMask(state0, false); // we don't have to update the depth in this case - TODO check - do we have to keep the old depth or can it stay modfied?
			// ensure we use the correct pixel program
			state0 = context.getRenderer().setProgram(state1, progPeelBlendNoAlpha);
		} else {
			// setup of shaders and states
			state0 = context.getRenderer().setBlendOnSeparate(initialState, IRenderer.BlendFunc.DST_ALPHA, IRenderer.BlendFunc.ONE, IRenderer.BlendFunc.ZERO, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
			// ensure we use the correct pixel program
			state0 = context.getRenderer().setProgram(state0, progPeelBlendAlpha);
		}

		// special for the color blend mode
		state0 = context.getRenderer().setDepthFunc(state0, IRenderer.DepthFunc.ALWAYS); // this is a must since we render the same depth again

		// apply the previous generated texture
		// and associate the texture unit with the shader's input
		state0 = stateForContext.alphaRenderFbo.fbo.getTextureHandle().getImmutableState(gl, context,
				state0,
				"texColor",
				C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);
		// we also need the depth - but we can use the multisampled version to squeal out the correct depth
		state0 = stateForContext.alphaRenderFbo.fbo.getTextureHandle(C3DGLFrameBufferObject.FBOAttachmentPoint.DEPTH_STENCIL)
				.getImmutableState(gl, context,
						state0,
						"texDepth",
						C3DGLTexture.TextureUnit.DEPTH_MAP_UNIT);

		// apply the needed uniform parameters
		final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		// samples is re-read here and overwrites the value taken in initEffect. numSamples and
		// bias are set only for the MS programs chosen under the same condition.
		samples = context.getSamples();
		if (samples > 1) {
			helper.uniform1i("numSamples", samples);
			// for md clipping a little bias is enough
			helper.uniform1f("bias", 1.01f);
		}
		// Offscreen FBOs start at the origin. Only the final composite uses the real viewport
		// offset.
		helper.uniform2i("viewportOffset", 0, 0);
		state0 = context.getRenderer().setUniforms(state0, helper);

		// render call the full quad
		if (Version.getOS() == Version.OS.MACOSX) {
			// on macOS an extra draw call with a zero transform is issued first
			context.getQuadrics().drawCallRect(gl, context, state, Matrix4x4.zero, Matrix4x4.identity);
		}

		// A full-viewport quad, so every pixel of the render FBO is blended.
		context.getQuadrics().drawCallRect(gl, context, state0, Matrix4x4.identity, Matrix4x4.identity);
	}

	@Override
	public void postEffectInstance(GL4 gl, C3DContext context, MatricesStack stack, int passIndex, IImmutableState state) {
		final TransparencyContextState stateForContext = C3DContextStateManager.getStateForContext(context, TransparencyContextState_CLS);

		// ensure we finally target the default render FBO again
		context.bindDefaultRenderTarget(gl);

		// The color is result = src + dst * srcAlpha, so the accumulated transmittance decides how
		// much of the opaque scene stays visible. With transmittance 0.3, 30% of the background
		// remains. Depth test and depth writes are off, so scene depth is left untouched.
		IImmutableState state0 = context.getRenderer().setBlendOnSeparate(initialState, IRenderer.BlendFunc.ONE, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE, IRenderer.BlendFunc.ONE);
		state0 = context.getRenderer().setUnitOff(state0, IRenderer.UnitOff.DEPTH_TEST);
		state0 = context.getRenderer().setDepthMask(state0, false);

		// setup of shaders and states
		state0 = context.getRenderer().setProgram(state0, progPeelBlendFinal);

		// we need the color of the final blend buffer
		state0 = stateForContext.alphaBlendFbo.fbo.getTextureHandle()
				.getImmutableState(gl, context,
						state0,
						"texColor",
						C3DGLTexture.TextureUnit.COLOR_MAP_UNIT);

		// apply the needed uniform parameters
		final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		helper.uniform1i("texDepth", 0);
		helper.uniform2i("viewportOffset", offIScaled, offJScaled);
		state0 = context.getRenderer().setUniforms(state0, helper);

		// ensure we also use the sub-viewport of the original fbos
		context.setViewportPrescaled(gl, offIScaled, offJScaled, dimIScaled, dimJScaled);

		// render call
		context.getQuadrics().drawCallRect(gl, context, state0, Matrix4x4.identity, Matrix4x4.identity);
	}
}
