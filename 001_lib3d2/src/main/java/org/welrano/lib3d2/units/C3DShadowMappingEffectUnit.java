/*
 * Renders a cascaded shadow map for a lit context and then blends the shadows into the scene.
 * evaluateTargetForEffect offers quality options with memory costs; initEffect sizes one
 * color-plus-depth texture pair shared by every attached context and gives each active context its
 * own framebuffer over it. Each frame, preEffectInstance builds the light view and cascade
 * transforms and binds that framebuffer. Each pass, one per cascade, is framed by preEffectPass
 * and postEffectPass; postEffectInstance returns to the default target, and applyEffect samples
 * the map with the blendWithShadows program. Per-context data lives in ShadowMappingContextState,
 * fetched through C3DContextStateManager.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.attrib.C3DTexture.FilterMode;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureHandle;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureSettings;
import org.welrano.lib3d2.misc.C3DGLTexture.TextureUnit;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.units.C3DAttributeEffectUnit.AttributeEffectContextState;
import org.welrano.lib3d2.units.C3DShadowMappingData.CascadeOcclusionInfo;
import org.welrano.lib3d2.units.C3DUnitsCoordinator.RenderUnitContextInfo;
import org.welrano.lib3d2.units.C3DUnitsCoordinator.ResourceImpact;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector2D;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.math.Vector4D;

public class C3DShadowMappingEffectUnit extends C3DAbstractEffectUnit {

	/**
	 * Edge lengths in texels of the square shadow map; LOWRES and HIGHRES also bound the range
	 * used to turn a resolution into a quality impact.
	 */
	public static final int SHADOW_MAP_LOWRES = 2048;
	public static final int SHADOW_MAP_MEDIUMRES = 4096;
	public static final int SHADOW_MAP_HIGHRES = 8192;

	private static final boolean DBG = false;

	private static final Class<ShadowMappingContextState> ShadowMappingContextState_CLS = ShadowMappingContextState.class;

	// Render targets Tex IDs indexes
	private static final int ID_SHADOW = 0;
	private static final int ID_SHADOW_DEPTH = 1;

	/**
	 * One texture pair, indexed by ID_SHADOW (R32F or RGBA32F color) and ID_SHADOW_DEPTH
	 * (depth-stencil), is shared by all contexts of this unit, and each context's FBO wraps these
	 * same textures.
	 */
	private final C3DGLTexture shadowMap[] = new C3DGLTexture[2];
	private final C3DGLTextureHandle shadowMapGlobalHandle[] = new C3DGLTextureHandle[2];
	/**
	 * Read back from the created texture; 0 whenever no pair is allocated.
	 */
	private int shadowMapResolution = 0;
	/**
	 * Set to false once an allocation above the medium fallback fails; nothing here sets it back,
	 * so later sizes stay capped at SHADOW_MAP_MEDIUMRES.
	 */
	private boolean shadowMapHighResAllowed = true; // unless it doesn't works...

	public C3DShadowMappingEffectUnit(C3DRenderCore core) {
		super(core, "C3DShadowMappingEffectUnit");
	}

	@Override
	public void evaluateTargetForEffect(GL4 gl, C3DContext ctx, C3DUnitsCoordinator coordinator) {
		RenderUnitContextInfo unitInfo = coordinator.getOrAddUnitInfo(this, ctx, RenderUnitContextInfo.class);
		// Shadows need both the context's shadow setting and lighting; an inactive context gets no
		// options and a null bestOption.
		unitInfo.active = contextAcceptEffect(ctx) && ctx.hasShadows() && ctx.isLighted();
		unitInfo.options.clear();
		if (unitInfo.active) {
			// 768 * 2097152 bytes is 1.5 GiB; only above that are 8192 options offered.
			final boolean hasDedicatedMemory = coordinator.getDedicatedGPUMemory() > 768 * 2097152L;
			switch (ctx.light.lightShadowQuality) {
			// LOW quality maps to MEDIUM_0 (4096, 2 cascades); EFFECT_TARGET_LOW is only reachable
			// through the interactive option lists.
			case LOW:
				unitInfo.options.add(EFFECT_TARGET_MEDIUM_0);
				break;
			case MEDIUM:
				unitInfo.options.add(EFFECT_TARGET_MEDIUM_1);
				break;
			case HIGH:
				unitInfo.options.add(hasDedicatedMemory ? EFFECT_TARGET_HIGH : EFFECT_TARGET_MEDIUM_1);
				break;
			case INTERACTIVE:
				if (hasDedicatedMemory) {
					coordinator.addInteractiveOptions(ctx, unitInfo, EFFECT_TARGET_MEDIUM_1, EFFECT_TARGET_OPTIONS);
				} else {
					coordinator.addInteractiveOptions(ctx, unitInfo, EFFECT_TARGET_MEDIUM_1, EFFECT_TARGET_OPTIONS_NO_HQ);
				}
				break;
			default:
				Activator.getDefault().log.severe("Shadow map quality not recognized");
			}
		} else {
			unitInfo.bestOption = null;
		}
		// compute memory impacts
		unitInfo.options.forEach(currOpt -> {
			final ShadowsEffectTargetOption tgtOpt = (ShadowsEffectTargetOption) currOpt;
			// Because the texture pair is shared, each option is costed at the largest size any
			// active context needs, at 7 bytes per texel; for 4096 that is 4096 * 4096 * 7 =
			// 117440512 bytes.
			final long minTexSize = getMinimalTexSize(coordinator, ctx, tgtOpt.texResolution);
			long tgtMemory = minTexSize * minTexSize * (1 + 2 + 4); // A shadow map
			currOpt.setMemImpact(tgtMemory);
		});
	}

	/**
	 * Despite its name, returns the largest resolution wanted by any active context on the
	 * attached render hosts, using currEvaluated for ctx's own entry. The result is capped at
	 * SHADOW_MAP_MEDIUMRES once high resolution is disallowed, then at ctx's FBO render-buffer
	 * limit, and is 0 when no context is active. Example: contexts wanting 4096 and 8192 with a
	 * 16384 limit give 8192.
	 */
	private int getMinimalTexSize(C3DUnitsCoordinator coordinator, C3DContext ctx, int currEvaluated) {
		int resTex = 0;
		for (IC3DRenderHost rHost : core.getAttachedRenderHosts()) {
			C3DContext otherCtx = rHost.getC3DContext();
			RenderUnitContextInfo otherUnitInfo = coordinator.getUnitInfo(this, otherCtx);
			if (otherUnitInfo != null && otherUnitInfo.active) {
				// Other active contexts contribute their chosen bestOption, so they must have one.
				int optTexRes = otherCtx == ctx ? currEvaluated : ((ShadowsEffectTargetOption) otherUnitInfo.bestOption).texResolution;
				resTex = Math.max(resTex, optTexRes);
			}
		}
		if (!shadowMapHighResAllowed && resTex > SHADOW_MAP_MEDIUMRES) {
			resTex = SHADOW_MAP_MEDIUMRES;
		}
		resTex = Math.min(resTex, ctx.maxFBORenderBufferSize);
		return resTex;
	}

	/**
	 * Runs after options are chosen: records activity, resizes the shared textures to cover every
	 * active context, then either wraps them in this context's FBO or drops it. An inactive
	 * context passes 0 as its own need, so the textures may stay alive for other contexts.
	 */
	@Override
	public void initEffect(GL4 gl, C3DContext ctx, MatricesStack mStack, IImmutableState state, C3DUnitsCoordinator coordinator) {
		RenderUnitContextInfo unitInfo = coordinator.getUnitInfo(this, ctx);
		ShadowsEffectTargetOption bestOption = (ShadowsEffectTargetOption) unitInfo.bestOption;
		// get a reference to this context state
		final ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		shadowState.isActive = unitInfo.active;

		// initialize the shadow map to the minimal size needed of all contexts
		final int minTexSize = getMinimalTexSize(coordinator, ctx, bestOption != null ? bestOption.texResolution : 0);
		checkShadowMapAndReallocateIfNeeded(gl, ctx, minTexSize);

		if (shadowState.isActive) {
			// The context uses only part of a larger shared texture: wanting 2048 while the
			// texture is held at 4096 gives 2048, which applyEffect turns into a UV scale of 0.5.
			shadowState.shadowOcclInfo.occlusionMapSizeTarget = Math.min(bestOption.texResolution, minTexSize);
			shadowState.shadowOcclInfo.setNumCascades(bestOption.numCascades);
			shadowState.allocateFBO(shadowMap, shadowMapResolution);

			C3DAttributeEffectUnit.AttributeEffectContextState attributeState = C3DContextStateManager.getStateForContext(ctx,
					C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
			// Requests a main pass from the attribute unit's state; later steps read that state's
			// matrices, viewport size and normal-depth texture.
			attributeState.requestMainPass(1);
		} else {
			shadowState.disposeFBO(gl);
		}
	}

	/**
	 * Runs once per frame, as numInstances is 1: derives the light direction, builds the light
	 * view and cascade transforms, binds this context's shadow FBO and sets clear values with
	 * blending off.
	 */
	@Override
	public IImmutableState preEffectInstance(GL4 gl, C3DContext ctx, MatricesStack mStack, int index, IImmutableState state) {
		final ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		// TODO: check if it has to be done for every instance
		// Assigning proper observerDirection in the useful format
		CascadeOcclusionInfo shadowOcclInfo = shadowState.shadowOcclInfo;
		Vector3D lightPos = new Vector3D();
		Vector3D up = new Vector3D();

		if (ctx.isLighted()) {
			float latitudeDegrees = (float) ctx.light.getLightLatitude(); // Latitude is -90..90, -90 up along +Y axis
			float longitudeDegrees = (float) ctx.light.getLightLongitude(); // Longitude is -180..180, center behind -Z axis
			final float PI_F = (float) Math.PI;
			float lat = PI_F * latitudeDegrees / 180.0f, lon = PI_F * longitudeDegrees / 180.0f;
			// Turns latitude and longitude into a unit direction: latitude -90 gives (0, 1, 0),
			// and latitude 0 with longitude 0 gives (0, 0, -1).
			shadowOcclInfo.observerDir.set(-Math.sin(lon) * Math.cos(lat), -Math.sin(lat), -Math.cos(lon) * Math.cos(lat));
		} else {
			// Without lighting the direction is the negation of getNegatedViewVector.
			Vector3Df camPos = ctx.getCamera().getNegatedViewVector();
			shadowOcclInfo.observerDir.set(-camPos.c[0], -camPos.c[1], -camPos.c[2]);
		}

		// Creating View matrix
		lightPos.set(0, 0, 0);
		up.set(0, 1, 0);
		// The eye sits at the origin, so the matrix encodes only the light's orientation.
		Matrix4x4.lookAt(lightPos, lightPos.add(shadowOcclInfo.observerDir), up, shadowOcclInfo.observerView);

		// Precomputing Observer states transformations
		AttributeEffectContextState attributeState = C3DContextStateManager.getStateForContext(ctx,
				C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		// Computes the per-cascade transforms into shadowOcclInfo from the attribute unit's camera
		// matrices and near/far; cascadeTmp is one static scratch object shared by every instance
		// of this unit.
		C3DShadowMappingCascadeHelper.prepareViewAwareTransforms(attributeState.proj, attributeState.view, attributeState.viewInverse, attributeState.near,
				attributeState.far, ctx.getCamera().perspective, shadowOcclInfo, cascadeTmp);

		// Draws go to the shadow FBO until postEffectInstance binds the default target.
		shadowState.shadowOcclMap.handle.directBind(gl, ctx);

		// No blending while rendering the shadow map
		state = ctx.getRenderer().setUnitOff(state, IRenderer.UnitOff.BLEND);
		ctx.getRenderer().clearColor(1f, 1f, 1f, 1f);
		ctx.getRenderer().clearDepth(1f);
		return state;
	}

	@Override
	public IImmutableState preEffectPass(GL4 gl, C3DContext ctx, MatricesStack mStack, int pass, IImmutableState state) {
		// Current Cascade Info
		ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		CascadeOcclusionInfo shadowOcclInfo = shadowState.shadowOcclInfo;

		// The pass index selects the cascade, so it must stay below getNumCascades, which is what
		// numPasses returns.
		C3DGLSLProgram shader = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "depth");
		ParameterHelper params = new ParameterHelper();
		params.uniform1i("biasFactor", 64);

		return C3DShadowMappingEffect.preEffect(shader, params, gl, ctx, mStack, state, shadowOcclInfo.cascades[pass]);
	}

	/**
	 * Pops one projection and one modelview matrix, so each pass must have pushed exactly one of
	 * each before this runs.
	 */
	@Override
	public void postEffectPass(GL4 gl, C3DContext ctx, MatricesStack mStack, int pass, IImmutableState state) {
		// Restore full view state
		AttributeEffectContextState stateAttUnit = C3DContextStateManager.getStateForContext(ctx, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		// Draws the attribute unit's shadow-plane geometry while the shadow FBO is still bound,
		// then returns the viewport to the scaled main-view size.
		C3DAttributeEffectUnit.drawShadowPlane(gl, ctx, mStack, state, stateAttUnit.vboBuilderShadowPlane);
		ctx.setViewportPrescaled(gl, 0, 0, stateAttUnit.dimIScaled, stateAttUnit.dimJScaled);

		// restore projection matrix
		mStack.getProj().popMatrix();
		mStack.getMv().popMatrix();
	}

	@Override
	public void postEffectInstance(GL4 gl, C3DContext ctx, MatricesStack mStack, int i, IImmutableState state) {
		// Ends rendering into the shadow FBO bound in preEffectInstance.
		ctx.bindDefaultRenderTarget(gl);
	}

	/**
	 * Binds the normal-depth texture and the shared color shadow texture, sets the uniforms, draws
	 * blendWithShadows, then unbinds both textures.
	 */
	@Override
	public void applyEffect(GL4 gl, C3DContext ctx, MatricesStack mStack, IImmutableState context) {
		// Restore full view state
		AttributeEffectContextState stateAttUnit = C3DContextStateManager.getStateForContext(ctx, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		CascadeOcclusionInfo shadowOcclInfo = shadowState.shadowOcclInfo;
		ctx.setViewportPrescaled(gl, 0, 0, stateAttUnit.dimIScaled, stateAttUnit.dimJScaled);

		/* Disable device-mspace depth test since our shader will handle it */
		context = ctx.getRenderer().setUnitOff(context, UnitOff.DEPTH_TEST);

		// Texture states chain: the shadow map state is built on the depth texture state, so the
		// draw sees both bindings.
		IImmutableState texOcclDepthState = stateAttUnit.getNormalDepthTexHandle().getImmutableState(gl, ctx, context, "depthTex",
				TextureUnit.DEPTH_MAP_UNIT);
		IImmutableState shadowMapState = shadowMapGlobalHandle[ID_SHADOW].getImmutableState(gl, ctx, texOcclDepthState, "shadowMapTex", TextureUnit.SHADOW_MAP_UNIT);

		ParameterHelper params = new ParameterHelper();
		params.uniform4f("projInfo", stateAttUnit.projInfo);
		C3DAttributeEffectUnit.getNearFarParams(params, ctx);
		// The factor 1/2 is necessary to get the real pixel center when sampling from adjacent pixels
		final float halfPixelSz = 0.5f / shadowMapResolution;
		// With resolution 4096 this is 0.5 / 4096, about 0.000122 in UV units.
		params.uniform1f("depthHalfPixelSz", halfPixelSz);
		// When this context rendered a region smaller than the shared texture, UVs are scaled to
		// it: 2048 in a 4096 texture gives 0.5.
		if (shadowOcclInfo.occlusionMapSizeCurrent < shadowMapResolution) {
			params.uniform1f("shadowMapUvScale", (float) shadowOcclInfo.occlusionMapSizeCurrent / shadowMapResolution);
		} else {
			params.uniform1f("shadowMapUvScale", 1.0f);
		}

		C3DShadowMappingCascadeHelper.getCascadeOcclusionInfoParams(params, shadowOcclInfo);

		// Light-specific params
		params.uniform1f("lightShadowAtt", ctx.light.lightShadowAtt);

		// Blend shader
		params.uniform3f("color", 0f, 0f, 0f);
		// observerDir is transformed by the attribute unit's view matrix before upload.
		params.uniform3f("lightDir", stateAttUnit.view.multiply3v(shadowOcclInfo.observerDir, null).toVector3Df().c);
		C3DShadowMappingEffect.applyEffectRenderQuad(gl, ctx, shadowMapState, C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "blendWithShadows"), params);

		shadowMapGlobalHandle[ID_SHADOW].directUnbind(gl, ctx);
		stateAttUnit.getNormalDepthTexHandle().directUnbind(gl, ctx);
	}

	@Override
	public int numInstances(C3DContext ctx) {
		return 1;
	}

	/**
	 * One pass per cascade, set in initEffect from the chosen option (2 or 4).
	 */
	@Override
	public int numPasses(C3DContext ctx) {
		final ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		return shadowState.shadowOcclInfo.getNumCascades();
	}

	@Override
	public RenderContent requestedContent() {
		return RenderContent.ATTRIBUTES;
	}

	/**
	 * Returns the flag stored by the last initEffect for this context.
	 */
	@Override
	public boolean isActive(C3DContext ctx) {
		final ShadowMappingContextState shadowState = C3DContextStateManager.getStateForContext(ctx, ShadowMappingContextState_CLS);
		return shadowState.isActive;
	}

	/**
	 * Releases every attached context's state, and with it its FBO, before the shared textures
	 * those FBOs wrap, then the base unit.
	 */
	@Override
	public void dispose() {
		for (IC3DRenderHost renderHost : core.getAttachedRenderHosts()) {
			C3DContextStateManager.disposeStateForContext(renderHost.getC3DContext(), ShadowMappingContextState_CLS);
		}
		for (int i = 0; i <= 1; i++) {
			shadowMapGlobalHandle[i] = C3DUtilities.tryDispose(shadowMapGlobalHandle[i]);
			shadowMap[i] = null;
		}
		super.dispose();
	}

	@Override
	public void disposeContextSpecificData(C3DContext ctx) {
		C3DContextStateManager.disposeStateForContext(ctx, ShadowMappingContextState_CLS);
		super.disposeContextSpecificData(ctx);
	}

	/**
	 * Creates both textures and binds then unbinds each handle, so GL allocation happens now and a
	 * GLException surfaces here. On failure it frees any handle that got GL names and nulls both
	 * arrays, leaving shadowMap[0] null for the caller's next attempt.
	 */
	private boolean allocateAndTestShadowMap(GL4 gl, C3DContext ctx, C3DGLTextureSettings textureShadowSetting, C3DGLTextureSettings textureShadowDepthSetting) {
		try {
			for (int i = 0; i <= 1; i++) {
				shadowMap[i] = new C3DGLTexture(i == ID_SHADOW ? textureShadowSetting : textureShadowDepthSetting);
				shadowMapGlobalHandle[i] = shadowMap[i].newHandle();

				shadowMapGlobalHandle[i].directBind(gl, ctx);
				shadowMapGlobalHandle[i].directUnbind(gl, ctx);
			}
			return true;
		} catch (GLException e) {
			for (int i = 0; i <= 1; i++) {
				if (shadowMapGlobalHandle[i] != null && shadowMapGlobalHandle[i].getNamedObject().getGLNames() != null) {
					shadowMapGlobalHandle[i].directUnbind(gl, ctx);
					shadowMapGlobalHandle[i].dispose(gl);
				}
				shadowMap[i] = null;
				shadowMapGlobalHandle[i] = null;
			}
			return false;
		}
	}

	/**
	 * Reallocates when the needed size grows, drops to 0, or shrinks from 8192; other shrinks keep
	 * the larger texture. Holding 4096 and needing 2048 keeps 4096, while holding 8192 and needing
	 * 4096 reallocates. Every attached context's FBO is disposed first, since they all wrap these
	 * textures.
	 */
	private void checkShadowMapAndReallocateIfNeeded(GL4 gl, C3DContext ctx, int targetTexSize) {
		boolean shouldRealloc = (targetTexSize > shadowMapResolution || targetTexSize == 0 || (targetTexSize < shadowMapResolution && shadowMapResolution == SHADOW_MAP_HIGHRES));
		if (shadowMap[0] != null && shouldRealloc) {
			for (IC3DRenderHost renderHostEvtl : core.getAttachedRenderHosts()) {
				C3DContextStateManager.getStateForContext(renderHostEvtl.getC3DContext(), ShadowMappingContextState_CLS).disposeFBO(gl);
			}
			for (int i = ID_SHADOW; i <= ID_SHADOW_DEPTH; i++) {
				if (shadowMapGlobalHandle[i] != null) {
					shadowMapGlobalHandle[i].dispose(gl);
					shadowMap[i] = null;
				}
			}
			shadowMapResolution = 0;
		}
		if (shadowMap[0] == null && targetTexSize > 0) {
			// If allocation fails, retry with another shadow format, then with a lower resolution,
			// otherwise we consider it a failure
			C3DGLTextureSettings tss = new C3DGLTextureSettings(GL4.GL_TEXTURE_2D, GL4.GL_R32F, targetTexSize, FilterMode.NEAREST);
			C3DGLTextureSettings tss2 = new C3DGLTextureSettings(GL4.GL_TEXTURE_2D, GL4.GL_DEPTH24_STENCIL8, targetTexSize, FilterMode.NEAREST);
			if (!allocateAndTestShadowMap(gl, ctx, tss, tss2)) {
				// Let's try with an RGBA32F shadow texture
				tss.internalFormat = GL4.GL_RGBA32F;
				if (!allocateAndTestShadowMap(gl, ctx, tss, tss2)) {
					// A third attempt happens only when the target exceeds min(4096, FBO limit): a
					// target of 8192 retries at 4096 with RGBA32F color, while a failed 4096
					// target gets no smaller retry and reaches the throw below.
					final int drawBufferSize = Math.min(SHADOW_MAP_MEDIUMRES, ctx.maxFBORenderBufferSize);
					if (targetTexSize > drawBufferSize) {
						// Let's try with at most the medium resolution
						shadowMapHighResAllowed = false;
						tss.dimI = drawBufferSize;
						tss.dimJ = drawBufferSize;
						tss2.dimI = drawBufferSize;
						tss2.dimJ = drawBufferSize;
						if (!allocateAndTestShadowMap(gl, ctx, tss, tss2)) {
							throw new GLException("Failed to setup shadow mapping");
						}
					}
				}
			}
			if (shadowMap[0] == null) {
				throw new GLException("Failed to setup shadow mapping");
			}
			// Taken from the created texture, so it reflects a fallback size rather than
			// targetTexSize.
			shadowMapResolution = shadowMap[0].getDimI();
		}
	}

	// TODO: Do specific options for Shadows
	private final static class ShadowsEffectTargetOption extends ResourceImpact {
		/**
		 * qualityImpact averages where the resolution falls in 2048..8192 and the cascade count in
		 * 2..4, both through mapTo01.
		 */
		public final int texResolution;
		public final int numCascades;

		public ShadowsEffectTargetOption(int texResolution, int numCascades) {
			this.texResolution = texResolution;
			this.numCascades = numCascades;

			final double resImpact = MathUtilities.mapTo01(SHADOW_MAP_LOWRES, SHADOW_MAP_HIGHRES, this.texResolution);
			final double cascImpact = MathUtilities.mapTo01(2, 4, this.numCascades);
			qualityImpact = (resImpact + cascImpact) / 2;
		}
	}

	/**
	 * Holds per-context data: this frame's cascade info, this context's FBO over the shared
	 * textures, and the active flag from initEffect.
	 */
	public static class ShadowMappingContextState implements IC3DDisposable {

		/** The shadow occlusion information of the current frame */
		CascadeOcclusionInfo shadowOcclInfo = new CascadeOcclusionInfo();

		/** The shadow map and all the buffers needed to compose it */
		C3DGLFrameBufferObject.C3DFBOHandle shadowOcclMap = new C3DGLFrameBufferObject.C3DFBOHandle();

		boolean isActive;

		/**
		 * Builds the FBO only once and only if textures exist, but always refreshes the current
		 * map size; a target of 8192 with a 4096 texture gives 4096.
		 */
		public void allocateFBO(C3DGLTexture[] textures, int shadowMapDimI) {
			if (shadowOcclMap.fbo == null && textures[0] != null) {
				shadowOcclMap.init(textures[ID_SHADOW], textures[ID_SHADOW_DEPTH]);
			}
			shadowOcclInfo.occlusionMapSizeCurrent = Math.min(shadowOcclInfo.occlusionMapSizeTarget, shadowMapDimI);
		}

		/**
		 * Does nothing once the handle is null, so repeated calls from reallocation and initEffect
		 * dispose only once.
		 */
		public void disposeFBO(GL4 gl) {
			if (shadowOcclMap.handle != null) {
				shadowOcclMap.handle.dispose(gl);
				shadowOcclMap.fbo = null;
				shadowOcclMap.handle = null;
			}
		}

		@Override
		public void dispose(GL4 gl) {
			disposeFBO(gl);
			// Afterwards the state holds no info or FBO and must not be used again.
			shadowOcclInfo = null;
			shadowOcclMap = null;
		}
	}

	/**
	 * Scratch storage for the cascade computation: eight frustum corners with their w values and
	 * 2D projections, plus a matrix and vectors.
	 */
	public static class CascadeOcclusionTemporaries {
		Vector3D tmpFrustum[] = new Vector3D[8];
		double[] tmpFrustumW = new double[8];
		Vector2D tmpFrustum2[] = new Vector2D[8];
		Matrix4x4 tmpProjViewMatInv = new Matrix4x4();
		Vector4D tmpP = new Vector4D();
		Vector3D tmpTransl = new Vector3D();
		Vector3D tmpMin = new Vector3D();
		Vector3D tmpMax = new Vector3D();

		public CascadeOcclusionTemporaries() {
			for (int i = 0; i < 8; i++) {
				tmpFrustum[i] = new Vector3D();
				tmpFrustum2[i] = new Vector2D();
			}
		}
	}

	/**
	 * One static instance serves every unit and context.
	 */
	private static final CascadeOcclusionTemporaries cascadeTmp = new CascadeOcclusionTemporaries();

	/**
	 * Options as resolution and cascades: LOW 2048/2, MEDIUM_0 4096/2, MEDIUM_1 4096/4, HIGH
	 * 8192/4. The NO_HQ list omits HIGH when dedicated memory is too small.
	 */
	private static final ShadowsEffectTargetOption EFFECT_TARGET_LOW = new ShadowsEffectTargetOption(SHADOW_MAP_LOWRES, 2);
	private static final ShadowsEffectTargetOption EFFECT_TARGET_MEDIUM_0 = new ShadowsEffectTargetOption(SHADOW_MAP_MEDIUMRES, 2);

	private static final ShadowsEffectTargetOption EFFECT_TARGET_MEDIUM_1 = new ShadowsEffectTargetOption(SHADOW_MAP_MEDIUMRES, 4);
	private static final ShadowsEffectTargetOption EFFECT_TARGET_HIGH = new ShadowsEffectTargetOption(SHADOW_MAP_HIGHRES, 4);
	private static final ShadowsEffectTargetOption[] EFFECT_TARGET_OPTIONS = new ShadowsEffectTargetOption[] { EFFECT_TARGET_LOW, EFFECT_TARGET_MEDIUM_0,
														EFFECT_TARGET_MEDIUM_1, EFFECT_TARGET_HIGH };
	private static final ShadowsEffectTargetOption[] EFFECT_TARGET_OPTIONS_NO_HQ = new ShadowsEffectTargetOption[] { EFFECT_TARGET_LOW, EFFECT_TARGET_MEDIUM_0,
			EFFECT_TARGET_MEDIUM_1 };

}
