/*
 * Draws a colored viewshed overlay over the default render target, built from index textures held
 * in the context's attribute effect state. The setters store the viewshed, the layer, and the
 * color values, and isActive needs all of them. initEffect asks the attribute state for main pass
 * 2 and a special "indicesForViewshedsStats" pass, and builds the color lookup texture once.
 * applyEffect then samples those pass textures and the lookup texture in one blended draw. It
 * reads texColorsLookupHandle without a null check, so initEffect must have created the handle
 * before applyEffect runs.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector3Df;
import org.welrano.video.Frame;

/**
 * Utility effect that leverages the index effect to produce a colored overlay from a viewshed and an attribute encoded as an
 * index
 */
public class ViewshedCoverageOverlayEffectUnit extends C3DAbstractEffectUnit {

    /**
     * Starts as NO_LAYER, so isActive stays false until a layer passing isValidLayer is set. Its
     * id filters the special pass and is the maskRef used when drawing the overlay.
     */
    private ViewshedStatsEffectUnit.LayerRef layerWithDetails = ViewshedStatsEffectUnit.LayerRef.NO_LAYER;
	private Frame colorValues;
	private ViewshedColoringEffectUnit.ViewshedInfo vi = null;

	private C3DGLTexture texColorsLookup;
	private C3DGLTexture.C3DGLTextureHandle texColorsLookupHandle;

	public ViewshedCoverageOverlayEffectUnit(C3DRenderCore renderCore) {
		super(renderCore, "ViewshedCoverageOverlayEffectUnit");
	}
	
	/**
	 * If the lookup texture already exists, the new values are uploaded to it now. Otherwise they
	 * are only stored and are uploaded when initEffect creates the texture.
	 */
	public void setColorValues(Frame colorValues) {
		this.colorValues = colorValues;
		if(texColorsLookupHandle != null) texColorsLookup.setTexture(this.colorValues, false);
	}

    public void setLayerWithDetails(ViewshedStatsEffectUnit.LayerRef layerWithDetails) {
		this.layerWithDetails = layerWithDetails;
	}

    /**
     * Each call builds a new ViewshedInfo that replaces the old one. The given vectors are stored
     * as passed, not copied here.
     */
    public void setViewshed(Vector3Df viewshedEye, Vector3Df viewshedPOI, Vector3Df viewshedUp, float viewshedHorizAngle, float viewshedVertiAngle) {
    	vi = new ViewshedColoringEffectUnit.ViewshedInfo();
    	vi.viewshedEye = viewshedEye;
    	vi.viewshedPOI = viewshedPOI;
    	vi.viewshedUp = viewshedUp;
    	vi.viewshedHorizAngle = viewshedHorizAngle;
    	vi.viewshedVertiAngle = viewshedVertiAngle;
    }
    
    /**
     * With vi null, isActive returns false for every context, which turns the overlay off.
     */
    public void resetViewshed() {
    	vi = null;
    }
    
	@Override
	public void initEffect(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState sourceState, C3DUnitsCoordinator coordinator) {
		// isActive checks vi, so the viewshed is set whenever an active context reaches this
		// point.
		if(isActive(ctx)) {
			C3DAttributeEffectUnit.AttributeEffectContextState state = C3DContextStateManager.getStateForContext(ctx, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
	    	state.requestMainPass(2);
	    	RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
	    	// The eye-to-POI distance goes into the third component of viewshedParams, after the
	    	// two angles. The fourth component is fixed at 0.
	    	float dist = Vector3Df.distance(vi.viewshedEye.c, vi.viewshedPOI.c); 
	    	parameters.uniform4f("viewshedParams", vi.viewshedHorizAngle, vi.viewshedVertiAngle, dist, 0.0f);
	    	parameters.uniform2f("filterID", layerWithDetails.getId(), -1.0f); 
	    	parameters.uniform1i("shiftChannels", 0);
	    	state.requestSpecialPass(2, "indicesForViewshedsStats", parameters, true);
			// The lookup texture is created once, and only if colorValues is set. applyEffect
			// dereferences its handle without a check; isActive requires colorValues, so the
			// handle exists once the effect is active.
			if(texColorsLookupHandle == null && colorValues != null) {
				// GL_TEXTURE_2D, GL_RGB32F
				C3DGLTexture.C3DGLTextureSettings settings = new C3DGLTexture.C3DGLTextureSettings(3553, 34837, 16, 1, C3DTexture.FilterMode.NEAREST);
				texColorsLookup = new C3DGLTexture(settings);
				texColorsLookup.setTexture(colorValues, false);
				texColorsLookupHandle = texColorsLookup.newHandle();
			}
		}
	}

	@Override
	public void applyEffect(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState sourceState) {
		C3DAttributeEffectUnit.AttributeEffectContextState state = C3DContextStateManager.getStateForContext(ctx, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		ctx.bindDefaultRenderTarget(gl);
		ctx.setViewportPrescaled(gl, 0, 0, state.dimIScaled, state.dimJScaled);
		C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "viewshedCoverageOverlay");
		IRenderer.IImmutableState renderState = ctx.getRenderer().setProgram(sourceState, program);
		RendererHelper.ParameterHelper parameters = new RendererHelper.ParameterHelper();
		parameters.uniform1i("maskRef", layerWithDetails.getId());
		renderState = ctx.getRenderer().setUniforms(renderState, parameters);
		// Both texture handles use index 2, the same number passed to requestMainPass and
		// requestSpecialPass in initEffect.
		renderState = state.getTexHandle(1, 2).getImmutableState(gl, ctx, renderState, "texMask", C3DGLTexture.TextureUnit.MASK_MAP_UNIT);
		renderState = state.getTexHandle(0, 2).getImmutableState(gl, ctx, renderState, "texColorID", C3DGLTexture.TextureUnit.COLOR_ID_MAP_UNIT);
		renderState = texColorsLookupHandle.getImmutableState(gl, ctx, renderState, "texColorsLookup", C3DGLTexture.TextureUnit.COLOR_LOOKUP_MAP_UNIT);
		// Depth testing is turned off and source-alpha blending is turned on, so the rectangle
		// draws over the current image, which it is drawn with identity matrices.
		renderState = ctx.getRenderer().setUnitOff(renderState, IRenderer.UnitOff.DEPTH_TEST);
		renderState = ctx.getRenderer().setBlendOn(renderState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
		ctx.getQuadrics().drawCallRect(gl, ctx, renderState, Matrix4x4.identity, Matrix4x4.identity);
	}

	@Override
	public void dispose() {
		// The handle is disposed before the texture reference is dropped and before super.dispose
		// runs. After this, texColorsLookupHandle holds whatever tryDispose returned.
		texColorsLookupHandle = C3DUtilities.tryDispose(texColorsLookupHandle);
		texColorsLookup = null;
		super.dispose();
	}

	@Override
	public boolean isActive(C3DContext ctx) {
		return contextAcceptEffect(ctx) && ctx.getCamera().hasBit(32) && layerWithDetails.isValidLayer() && vi != null && colorValues != null;
	}

	/**
	 * Zero instances and zero passes: this unit defines no passes of its own. Its extra rendering
	 * is requested through the attribute state in initEffect.
	 */
	@Override
	public int numInstances(C3DContext ctx) {
		return 0;
	}

	@Override
	public int numPasses(C3DContext ctx) {
		return 0;
	}

	@Override
	public IC3DRenderContentUnit.RenderContent requestedContent() {
		return IC3DRenderContentUnit.RenderContent.ATTRIBUTES;
	}
}
