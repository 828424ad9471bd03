/*
 * Renders screen-space ambient occlusion for each render context in three steps: it computes
 * occlusion from a normal-depth texture, blurs the result in two edge-aware passes, and blends it
 * over the default render target. The unit owns three R32F textures used by every attached host,
 * while each context keeps its own FBOs mapped onto them. Calls must come in order:
 * evaluateTargetForEffect fills coordinator options with sample counts and memory cost, then
 * initEffect sizes the textures, picks the sample count and maps the FBOs, then applyEffect runs
 * the passes. FBOs are always released before the textures they wrap.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.UnitOff;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.RendererHelper.ParameterHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.attrib.C3DTexture.FilterMode;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject.C3DFBOHandle;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureHandle;
import org.welrano.lib3d2.misc.C3DGLTexture.C3DGLTextureSettings;
import org.welrano.lib3d2.misc.C3DGLTexture.TextureUnit;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.lib3d2.state.C3DLightState.SSAORadiusMode;
import org.welrano.lib3d2.units.C3DAttributeEffectUnit.AttributeEffectContextState;
import org.welrano.lib3d2.units.C3DUnitsCoordinator.RenderUnitContextInfo;
import org.welrano.lib3d2.units.C3DUnitsCoordinator.ResourceImpact;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;

public class C3DAmbientOcclusionEffectUnit extends C3DAbstractEffectUnit {
	
	// number of spiral turns with minimal discrepancy, indexed by sample count
	private static final int[] MIN_DISCREPANCY_ARRAY = new int[] {
		1, 1, 1, 2, 3, 2, 5, 2, 3, 2, 
		3, 3, 5, 5, 3, 4, 7, 5, 5, 7, 
		9, 8, 5, 5, 7, 7, 7, 8, 5, 8, 
		11, 12, 7, 10, 13, 8, 11, 8, 7, 14, 
		11, 11, 13, 12, 13, 19, 17, 13, 11, 18, 
		19, 11, 11, 14, 17, 21, 15, 16, 17, 18, 
		13, 17, 11, 17, 19, 18, 25, 18, 19, 19, 
		29, 21, 19, 27, 31, 29, 21, 18, 17, 29, 
		31, 31, 23, 18, 25, 26, 25, 23, 19, 34, 
		19, 27, 21, 25, 39, 29, 17, 21, 27, 29
	};
	
	/**
	 * Downscale factor for the blur textures and blur viewport; with 1 the blur textures match the
	 * occlusion texture size.
	 */
	private static final int BLUR_F = 1;
	/**
	 * Key used for every C3DContextStateManager lookup of this unit's per-context state.
	 */
	private static final Class<SSAOContextState> SSAOContextState_CLS = SSAOContextState.class;
	
	/**
	 * Sample counts below 100 index the table, so 16 samples give 7 turns; larger counts all get
	 * 5779.
	 */
	private static int getNumSpiralTurns(int samples) {
		if(samples < MIN_DISCREPANCY_ARRAY.length) {
			return MIN_DISCREPANCY_ARRAY[samples];
		} else {
			return 5779;
		}
	}
	
	/**
	 * Sets projInfo, projScale times viewportScaleX, the near/far values and radius/intensity
	 * uniforms. The radius is twice ssaoRadius, except in INTERACTIVE mode where it comes from the
	 * render scale of 30 viewport units at a depth weighted 70/30 between the near and far
	 * centers.
	 */
	private static RendererHelper.ParameterHelper getSSAOParams(final C3DContext c,
			final AttributeEffectContextState attribState, float[] projInfo, float projScale) {
		RendererHelper.ParameterHelper p = new RendererHelper.ParameterHelper();
        p.uniform4f("projInfo", projInfo);
        p.uniform1f("projScale", projScale* c.viewportScaleX);
		
		
        C3DAttributeEffectUnit.getNearFarParams(p, c);

        float iRadius = c.light.ssaoRadius*2;
        
        if(c.light.ssaoRadiusMode==SSAORadiusMode.INTERACTIVE) {
        		double centeredMean = attribState.nearCenter*0.7 + attribState.farCenter*(0.3);
    			// Clamped to [0.1, 50] so a far or near scene cannot produce a degenerate radius.
    			iRadius = (float) Math.min(50, Math.max(0.1, c.mapViewportToRenderScale((float)centeredMean, 30)));
        }
        
        
        p.uniform1f("radius", iRadius);
        // Intensity falls with the sixth power of the radius: with ssaoAtt 1 and radius 2 it is
        // 5/64, about 0.078.
        float intensity = 5.0f*c.light.ssaoAtt/(float)Math.pow(iRadius,6);
        p.uniform1f("intensity", intensity);
        
        
        return p;
	}
	
	/**
	 * Used for both blur passes; blurSSAO copies the result and overrides the direction-specific
	 * uniforms for the second pass. The zScale pair depends only on whether the camera is
	 * perspective.
	 */
	private static RendererHelper.ParameterHelper getBlurYParams(final C3DContext c, float projScale, int radius, float gBlurFalloff) {
        RendererHelper.ParameterHelper p1 = new RendererHelper.ParameterHelper();
		p1.uniform1i("radius", radius);

        p1.uniform1f("g_BlurFalloff", gBlurFalloff );
        p1.uniform1f("projScale", projScale);

		if(c.getCamera().perspective) {
			p1.uniform2f("zScale", 1f, 0);
		} else {
			p1.uniform2f("zScale", 0, -1);
		}
		
		return p1;
	}
	
	/*
	 * (re)allocated textures if they can't be used anymore
	 */
	private int ssaoTexResolutionI = 0;
	/**
	 * Allocated size of the occlusion texture, 0 when none exists; needToDispose and every
	 * dimRatio uniform depend on it.
	 */
	private int ssaoTexResolutionJ = 0;
	/**
	 * Indexed by ID_SSAO, ID_BLUR0 and ID_BLUR1; each texture has a handle in the parallel array
	 * that the passes sample from.
	 */
	private C3DGLTexture[] ssaoTex = new C3DGLTexture[3];
	private C3DGLTextureHandle[] ssaoTexGlobalHandle = new C3DGLTextureHandle[3];

	/**
	 * Same indices as the FBO slots in SSAOContextState, so slot i renders into ssaoTex[i].
	 */
	private static final int ID_SSAO = 0;
	private static final int ID_BLUR0 = 1;
	private static final int ID_BLUR1 = 2;

	private static final SSAOEffectTargetOption EFFECT_TARGET_LOW = 	new SSAOEffectTargetOption(
			C3DLightState.SSAOSamples.A.getSamples());
	private static final SSAOEffectTargetOption EFFECT_TARGET_MEDIUM_0= new SSAOEffectTargetOption(
			C3DLightState.SSAOSamples.B.getSamples());
	private static final SSAOEffectTargetOption EFFECT_TARGET_MEDIUM_1= new SSAOEffectTargetOption(
			C3DLightState.SSAOSamples.C.getSamples());
	private static final SSAOEffectTargetOption EFFECT_TARGET_HIGH = 	new SSAOEffectTargetOption(
			C3DLightState.SSAOSamples.D.getSamples());
	/**
	 * Ordered from fewest to most samples and handed to the coordinator in INTERACTIVE mode.
	 */
	private static final SSAOEffectTargetOption[] EFFECT_TARGET_OPTIONS = {
		EFFECT_TARGET_LOW,EFFECT_TARGET_MEDIUM_0, EFFECT_TARGET_MEDIUM_1, EFFECT_TARGET_HIGH
	};
	
	
	/**
	 * Per-context data: whether the effect runs, the chosen sample count, projScale refreshed each
	 * applyEffect, and FBOs that wrap the unit's textures.
	 */
	public static class SSAOContextState implements IC3DDisposable {
		boolean isActive = false;
		/*
		 * FBO for ssao computation/ pass
		 * 0: ssao pass
		 * 1: blur pass 0
		 * 2: blur pass 1
		 */
		C3DFBOHandle[] ssaoFBO = new C3DFBOHandle[3];
		
		/**
		 * Stays -1 until initEffect sets it to the chosen count, or to 0 when the effect is
		 * inactive.
		 */
		int ssaoSamples = -1;
		
		float projScale = 0;
		
		public SSAOContextState() {
			for(int i=0;i<ssaoFBO.length;++i) {
				ssaoFBO[i] = new C3DFBOHandle();
			}
		}
		
		/**
		 * Fills only slots that have no FBO and a texture, so repeated calls leave mapped slots
		 * alone and remap slots cleared by a texture reallocation.
		 */
		public void allocateFBOs(C3DGLTexture[] tex) {
			for(int i=0;i<ssaoFBO.length;++i) {
				if(ssaoFBO[i].fbo == null && tex[i] != null) {
					ssaoFBO[i].init(tex[i]);
				}
			}
		}
		
		/**
		 * Clears both handle and fbo so allocateFBOs will remap the slot later.
		 */
		public void disposeFBOs(GL4 gl) {
			for(int i=0;i<ssaoFBO.length;++i) {
				if(ssaoFBO[i].handle != null) {
					ssaoFBO[i].handle.dispose(gl);
					ssaoFBO[i].fbo = null;
					ssaoFBO[i].handle = null;
				}
			}
		}

		@Override
		public void dispose(GL4 gl) {
			// do not dispose the texture, as ssao uses per-renderer textures
			// i.e. map the fbo from the textures
			disposeFBOs(gl);
			// forbid further usage
			ssaoFBO = null;
		}
	}
	
	/**
	 * qualityImpact places the sample count on the range from the A count to the D count using
	 * MathUtilities.mapTo01.
	 */
	private static final class SSAOEffectTargetOption extends ResourceImpact {
		public final int numSamples;
		
		public SSAOEffectTargetOption(int numSamples) {
			this.numSamples = numSamples;
			qualityImpact = MathUtilities.mapTo01(
					C3DLightState.SSAOSamples.A.getSamples(),
					C3DLightState.SSAOSamples.D.getSamples(), 
					this.numSamples);
		}
	}
	
	public C3DAmbientOcclusionEffectUnit(C3DRenderCore core) {
		super(core, C3DAmbientOcclusionEffectUnit.class.getSimpleName());
	}

	
	/**
	 * The unit is active only when the context accepts the effect and has SSAO on. A fixed sample
	 * setting offers one option, while INTERACTIVE lets the coordinator choose among all four with
	 * HIGH passed as well. When the unit is inactive the list is empty and bestOption is cleared.
	 */
	@Override
	public void evaluateTargetForEffect(GL4 gl, C3DContext context,
			C3DUnitsCoordinator coordinator) {
		RenderUnitContextInfo info = coordinator.getOrAddUnitInfo(this,context, RenderUnitContextInfo.class);
		
		info.active = contextAcceptEffect(context) && context.hasSSAO();
		info.options.clear();
		if(info.active) {
			
			switch(context.light.ssaoSamples) {
			case A:info.options.add(EFFECT_TARGET_LOW); break;
			case B:info.options.add(EFFECT_TARGET_MEDIUM_0); break;
			case C:info.options.add(EFFECT_TARGET_MEDIUM_1); break;
			case D:info.options.add(EFFECT_TARGET_HIGH); break;
			case INTERACTIVE:
				coordinator.addInteractiveOptions(context, info, EFFECT_TARGET_HIGH, EFFECT_TARGET_OPTIONS);
				break;
				default:Activator.getDefault().log.severe("SSAO samples count not recognized");
				
			}
		} else {
			info.bestOption= null;
		}
		
		// Cost is 12 bytes per pixel, so 1920x1080 gives 24,883,200 bytes; the 3L literal keeps
		// the product in long arithmetic.
		int[] dim = coordinator.getMinimalFBODim(this);
		
		// 3 textures * 4 bytes (R32F) per pixel
		long memImpact = 3L*4*dim[0]*dim[1]; 
		info.options.forEach(opt-> opt.setMemImpact(memImpact));
	}

	@Override
	public void initEffect(GL4 gl, C3DContext c, MatricesStack stack, IImmutableState s, C3DUnitsCoordinator coordinator) {
		// Runs first so allocateFBOs below has textures to map.
		allocateTextures(gl, coordinator.getMinimalFBODim(this));
		
		RenderUnitContextInfo info = coordinator.getUnitInfo(this,c);
		
		SSAOContextState state = C3DContextStateManager.getStateForContext(c, SSAOContextState_CLS);
		
		state.isActive = info.active;
		
		if(state.isActive) {
			// bestOption must be one of this unit's SSAOEffectTargetOption values, as
			// evaluateTargetForEffect offered only those.
			state.ssaoSamples = ((SSAOEffectTargetOption) info.bestOption).numSamples;
	        
			// ssao texture ready
			state.allocateFBOs(ssaoTex);
			
			// activate normal depth pass
	        C3DAttributeEffectUnit.AttributeEffectContextState attribState = C3DContextStateManager.getStateForContext(c, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
	        attribState.requestMainPass(1);
		} else {
			// The shared textures are kept for other contexts; only this context's FBOs are
			// released.
			state.ssaoSamples = 0;
			state.disposeFBOs(gl);
		}
	}
	
	/**
	 * Returns true only if textures exist and the new size exceeds an allocated dimension or needs
	 * under half the allocated area. With 1920x1080 allocated, 1280x720 (921,600 < 1,036,800)
	 * reallocates, while 1600x900 (1,440,000) keeps the old textures.
	 */
	private boolean needToDispose(int[] dim) {
		int alloc = ssaoTex[0]!=null?1:0;
		int isBigger = dim[0] > ssaoTexResolutionI || dim[1] > ssaoTexResolutionJ ? 1 : 0;
		// reallocate if the new size needs less than half of the allocated memory
		int isWasteful = dim[0]*dim[1] < 0.5*ssaoTexResolutionI*ssaoTexResolutionJ ? 1 : 0;
		return (alloc!=0 && (isBigger!=0 || isWasteful!=0));
	}
	
	/**
	 * After any disposal, textures are created again only when missing and the size is positive; a
	 * zero size leaves them null and allocateFBOs then maps nothing. The recorded resolution comes
	 * from the created texture.
	 */
	private void allocateTextures(GL4 gl, int[] fboDim) {
		// resolution of size downscaled for blurs
		final int texResDownscale = BLUR_F;
		
		
		if(needToDispose(fboDim)) {
			// all context unbind should be triggered before dispose
			for(IC3DRenderHost host : core.getAttachedRenderHosts()) {
				SSAOContextState state = C3DContextStateManager.getStateForContext(host.getC3DContext(), SSAOContextState_CLS);
				for(int i=0;i<ssaoTex.length;++i) {
					if(state.ssaoFBO[i].handle != null) {
						state.ssaoFBO[i].handle.dispose(gl);
						state.ssaoFBO[i].fbo = null;
						state.ssaoFBO[i].handle = null;
					}
				}
			}
			
			// nullify global data
			for(int i=0;i<ssaoTex.length;++i) {
				if(ssaoTexGlobalHandle[i] != null) {
					ssaoTexGlobalHandle[i].dispose(gl);
					ssaoTexGlobalHandle[i] = null;
					ssaoTex[i] = null;
				}
			}
			
			ssaoTexResolutionI = 0;
			ssaoTexResolutionJ = 0;
		}
		
		if(ssaoTex[ID_SSAO] == null && fboDim[0] > 0 && fboDim[1] > 0) {
			C3DGLTextureSettings ss = new C3DGLTextureSettings(GL4.GL_TEXTURE_2D, GL4.GL_R32F, fboDim[0], fboDim[1], FilterMode.LINEAR);
			C3DGLTextureSettings ss2 = new C3DGLTextureSettings(GL4.GL_TEXTURE_2D, GL4.GL_R32F,
					Math.max(1, fboDim[0] / texResDownscale),
					Math.max(1, fboDim[1] / texResDownscale),
					FilterMode.LINEAR);
			
			ssaoTex[ID_SSAO] = new C3DGLTexture(ss);
			ssaoTexGlobalHandle[ID_SSAO] = ssaoTex[ID_SSAO].newHandle();
			ssaoTex[ID_BLUR0] = new C3DGLTexture(ss2);
			ssaoTexGlobalHandle[ID_BLUR0] = ssaoTex[ID_BLUR0].newHandle();
			ssaoTex[ID_BLUR1] = new C3DGLTexture(ss2);
			ssaoTexGlobalHandle[ID_BLUR1] = ssaoTex[ID_BLUR1].newHandle();
			ssaoTexResolutionI = ssaoTex[ID_SSAO].getDimI();
			ssaoTexResolutionJ = ssaoTex[ID_SSAO].getDimJ();
		}
	}
	
	/**
	 * projScale is the reciprocal of the render scale of one viewport unit. Depth testing is off
	 * for all passes, and blending is off for the compute and blur passes. Each pass reads the
	 * texture the previous pass wrote.
	 */
	@Override
	public void applyEffect(GL4 gl, C3DContext c, MatricesStack stack, IImmutableState s) {
        C3DAttributeEffectUnit.AttributeEffectContextState attribState = C3DContextStateManager.getStateForContext(c,C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		SSAOContextState ssaoState = C3DContextStateManager.getStateForContext(c,SSAOContextState_CLS);
		
		
		c.setViewportPrescaled(gl, 0,0, attribState.dimIScaled, attribState.dimJScaled);
		
		ssaoState.projScale = 1/(c.mapViewportToRenderScale(1f, 1f));
		
		C3DGLTextureHandle normalDepthTexHandle = attribState.getNormalDepthTexHandle();
		
		IImmutableState temp = c.getRenderer().setUnitOff(s, UnitOff.DEPTH_TEST);
		IImmutableState temp2 = c.getRenderer().setUnitOff(temp, UnitOff.BLEND);

		computeSSAO(gl, c, temp2, normalDepthTexHandle, attribState.dimIScaled, attribState.dimJScaled, attribState, ssaoState);
		blurSSAO(gl, c, temp2, normalDepthTexHandle, attribState.dimIScaled, attribState.dimJScaled, ssaoState );
		// Receives the state with only depth testing off, since blendSSAO turns blending on
		// itself.
		blendSSAO(gl, c, temp, attribState.dimIScaled, attribState.dimJScaled, ssaoState);
	}
	
	/**
	 * Clears FBO 0 and draws a full-screen rectangle with identity matrices using the
	 * ssAmbientObscurance program. The program reads the normal-depth texture and receives the
	 * sample count and its spiral turn count.
	 */
	private void computeSSAO(GL4 gl, C3DContext c, IImmutableState s, C3DGLTextureHandle texDepthNormalHandle,
			int zBufferI, int zBufferJ, AttributeEffectContextState attribState, SSAOContextState ssaoState) {
		ssaoState.ssaoFBO[0].handle.directBind(gl, c);
		c.getRenderer().clearColor(0, 0, 0, 0);
		c.setViewportPrescaled(gl, 0, 0, zBufferI, zBufferJ);
		
		C3DGLSLProgram prg = C3DShaderRegistry.getGLSLProgram(c.renderHost, "ssAmbientObscurance");
		
		IImmutableState temp0 = c.getRenderer().setProgram(s, prg);
		
		ParameterHelper p = getSSAOParams(c, attribState, attribState.projInfo, ssaoState.projScale);
		p.uniform1i("samples", ssaoState.ssaoSamples);
		p.uniform1f("numSpiralTurns", getNumSpiralTurns(ssaoState.ssaoSamples));
		p.uniform2i("screenDimensions", zBufferI, zBufferJ);
		
		IImmutableState temp1 = c.getRenderer().setUniforms(temp0, p);
		
		IImmutableState temp2 = texDepthNormalHandle.getImmutableState(gl, c, temp1, "normalMap", TextureUnit.NORMAL_MAP_UNIT);
		
		c.getQuadrics().drawCallRect(gl, c, temp2, Matrix4x4.identity, Matrix4x4.identity);
		
		texDepthNormalHandle.directUnbind(gl, c);
	}
	
	/**
	 * The first pass reads the occlusion texture into FBO 1 and steps one texel along J; the
	 * second reads blur 0 into FBO 2 and steps along I. Both use the normal-depth texture through
	 * temp0.
	 */
	private void blurSSAO(GL4 gl, C3DContext c,  IImmutableState s, C3DGLTextureHandle texDepthNormalHandle,
			int zBufferI, int zBufferJ, SSAOContextState ssaoState)  {
		RendererHelper.ParameterHelper p1;
		
		IImmutableState temp = texDepthNormalHandle.getImmutableState(gl, c, s, "texNormalDepth", TextureUnit.NORMAL_MAP_UNIT);

		C3DGLSLProgram prg2 = C3DShaderRegistry.getGLSLProgram(c.renderHost, "blurEdgeAware");

		IImmutableState temp0 =  c.getRenderer().setProgram(temp, prg2);
		
		// blur
		ssaoState.ssaoFBO[1].handle.directBind(gl, c);
		c.getRenderer().clearColor(0, 0, 0, 0);
		c.setViewportPrescaled(gl, 0, 0, zBufferI / BLUR_F, zBufferJ / BLUR_F);
		
		p1 = getBlurYParams(c, ssaoState.projScale, 4, 0.08f);
		
		// Textures can be larger than the current size (up to twice the area is kept), so dimRatio
		// limits sampling to the used region: 1280x720 in a 1600x900 texture gives 0.8, 0.8.
		p1.uniform2f("dimRatio", (float) zBufferI / ssaoTexResolutionI, (float) zBufferJ / ssaoTexResolutionJ);
		p1.uniform2i("screenDimensions", zBufferI, zBufferJ);
		p1.uniform2f("blurSize", 0, (float) BLUR_F / zBufferJ);
		
		IImmutableState temp1 = c.getRenderer().setUniforms(temp0, p1);

		IImmutableState temp2 = ssaoTexGlobalHandle[ID_SSAO].getImmutableState(gl, c, temp1, "tex", TextureUnit.SHADOW_MAP_UNIT);
		
		c.getQuadrics().drawCallRect(gl, c, temp2, Matrix4x4.identity, Matrix4x4.identity);
		
		ssaoTexGlobalHandle[ID_SSAO].directUnbind(gl, c);
		
		// blur 2
		
		ssaoState.ssaoFBO[2].handle.directBind(gl, c);
		c.getRenderer().clearColor(0, 0, 0, 0);
		
		// The copy keeps radius, falloff, projScale, zScale and screenDimensions from the first
		// pass; the viewport set there also remains in effect.
		p1 = new ParameterHelper(p1);
		
		p1.uniform2f("dimRatio", zBufferI * 1.0f / ssaoTexResolutionI, zBufferJ * 1.0f / ssaoTexResolutionJ);
		p1.uniform2f("blurSize", 1.0f / zBufferI, 0.0f);
		
		// Built from temp0 rather than temp2, so the occlusion texture binding is not carried into
		// this pass.
		IImmutableState temp4 = c.getRenderer().setUniforms(temp0, p1);
		
		IImmutableState temp5 = ssaoTexGlobalHandle[ID_BLUR0].getImmutableState(gl, c, temp4, "tex", TextureUnit.SHADOW_MAP_UNIT);
		
		c.getQuadrics().drawCallRect(gl, c, temp5, Matrix4x4.identity, Matrix4x4.identity);
		// unbind
		ssaoTexGlobalHandle[ID_BLUR0].directUnbind(gl, c);
		texDepthNormalHandle.directUnbind(gl, c);
	}
	
	
	/**
	 * Draws blur 1 over the default render target with source-alpha blending, using the
	 * blendWithRed program and a black color uniform.
	 */
	private void blendSSAO(GL4 gl, C3DContext c, IImmutableState s, int zBufferI, int zBufferJ, SSAOContextState ssaoState) {
		c.bindDefaultRenderTarget(gl);
		c.setViewportPrescaled(gl, 0, 0, zBufferI, zBufferJ);
		
		RendererHelper.ParameterHelper p;
		C3DGLSLProgram prg = C3DShaderRegistry.getGLSLProgram(c.renderHost, "blendWithRed");
		
		IImmutableState temp = c.getRenderer().setProgram(s, prg);
		temp = ssaoTexGlobalHandle[ID_BLUR1].getImmutableState(gl, c, temp, "tex", TextureUnit.SHADOW_MAP_UNIT);
		
		temp = c.getRenderer().setBlendOn(temp, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);

		p = new RendererHelper.ParameterHelper();
		p.uniform2f("dimRatio", zBufferI * 1.0f / ssaoTexResolutionI, zBufferJ * 1.0f / ssaoTexResolutionJ);
		p.uniform3f("color", 0f,0f, 0f);
		
		IImmutableState temp1 = c.getRenderer().setUniforms(temp, p);
		
		c.getQuadrics().drawCallRect(gl, c, temp1, Matrix4x4.identity, Matrix4x4.identity);
		
		// unbind
		ssaoTexGlobalHandle[ID_BLUR1].directUnbind(gl, c);		
	}

	
	@Override
	public int numInstances(C3DContext c) {
		// Returns zero; all of the unit's drawing happens in applyEffect.
		return 0;
	}

	@Override
	public int numPasses(C3DContext c) {
		return 0;
	}

	@Override
	public RenderContent requestedContent() {
		return RenderContent.ATTRIBUTES;
	}

	@Override
	public boolean isActive(C3DContext c) {
		// Reports the flag that the last initEffect stored for this context.
		SSAOContextState state = C3DContextStateManager.getStateForContext(c, SSAOContextState_CLS);
		return state.isActive;
	}
	
	@Override
	public void dispose() {
		// Per-context states (and so their FBOs) go before the textures they wrap; tryDispose's
		// result is stored back into each handle slot.
		for(IC3DRenderHost host : core.getAttachedRenderHosts()) {
			C3DContextStateManager.disposeStateForContext(host.getC3DContext(), SSAOContextState_CLS);
		}
		
		for(int i=0;i<ssaoTex.length;++i) {
			ssaoTexGlobalHandle[i] = C3DUtilities.tryDispose(ssaoTexGlobalHandle[i]);
			ssaoTex[i] = null;
		}
		
		super.dispose();
	}

	@Override
	public void disposeContextSpecificData(C3DContext c) {
		// Only this context's FBOs are released; the shared textures stay for the remaining hosts.
		C3DContextStateManager.disposeStateForContext(c, SSAOContextState_CLS);
		super.disposeContextSpecificData(c);
	}
	
}
