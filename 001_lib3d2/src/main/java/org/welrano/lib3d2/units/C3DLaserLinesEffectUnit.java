/*
 * Draws up to two measurement laser planes as a full-screen overlay on top of the shared attribute
 * (normal/depth) buffer. The setters store each plane's normal and offset and then refresh the
 * context's laser-line flag. isActive reads that flag, and initEffect uses isActive to request a
 * main pass from the attribute-effect state. applyEffect then binds the "measurementLaser" program
 * and uploads the uniforms built by getLaserLineParams. It also binds the normal-depth texture,
 * draws one rectangle and unbinds the texture.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;

public class C3DLaserLinesEffectUnit extends C3DAbstractEffectUnit {
	/**
	 * Sent to the shader as alphaFactor, so it scales the overlay's opacity; 1 leaves it
	 * unchanged.
	 */
	private float laserLineFactor = 1.0f;
	/**
	 * A null normal means plane 1 is off; laser1Dist is only used while the normal is set.
	 */
	private Vector3Df laser1Normal = null;
	private float laser1Dist = 0.0f;
	private Vector3Df laser2Normal = null;
	private float laser2Dist = 0.0f;
	/**
	 * Optional centre for plane 2; while it is null the shader gets plane2MaxDist of -1 and no
	 * plane2Center.
	 */
	private Vector3Df laser2Pos = null;
	private float laser2MaxDist = 0.0f;
	/**
	 * Only isActive reads this flag; applyEffect draws whenever either plane normal is set.
	 */
	private boolean enabled = true;
	
	public C3DLaserLinesEffectUnit(C3DRenderCore renderCore) {
		super(renderCore,"C3DLaserLinesEffectUnit");
	}
	
	public void setLaserLineFactor(float laserLineFactor) {
		this.laserLineFactor = laserLineFactor;
	}
	
	/**
	 * Replaces plane 1 only and leaves plane 2 as it is; passing a null normal switches plane 1
	 * off.
	 */
	public void setLaserLine1(C3DContext context, Vector3Df laser1Normal, float laser1Dist) {
		this.laser1Normal = laser1Normal;
		this.laser1Dist = laser1Dist;
		setLaserLineBits(context);
	}
	
	public void setLaserLine2(C3DContext context, Vector3Df laser2Normal, float laser2Dist, Vector3Df laser2Pos, float laser2MaxDist) {
		this.laser2Normal = laser2Normal;
		this.laser2Dist = laser2Dist;
		this.laser2Pos = laser2Pos;
		this.laser2MaxDist = laser2MaxDist;
		setLaserLineBits(context);
	}
	
	/**
	 * Sets both planes in one call, so the context flag is updated once.
	 */
	public void setLaserLine(C3DContext context, Vector3Df laser1Normal, float laser1Dist, Vector3Df laser2Normal, float laser2Dist, Vector3Df laser2Pos, float laser2MaxDist) {
		this.laser1Normal = laser1Normal;
		this.laser1Dist = laser1Dist;
		this.laser2Normal = laser2Normal;
		this.laser2Dist = laser2Dist;
		this.laser2Pos = laser2Pos;
		this.laser2MaxDist = laser2MaxDist;
		setLaserLineBits(context);
	}
	
	/**
	 * Sets the context flag true while at least one normal is set and false once both are null.
	 */
	private void setLaserLineBits(C3DContext context) {
		context.setLaserLine(hasLaser1Line() || hasLaser2Line());
	}
	
	
	public float getLaserLineFactor() {
		return this.laserLineFactor;
	}
	
	public Vector3Df getLaser1Normal() {
		return laser1Normal;
	}

	public float getLaser1Dist() {
		return laser1Dist;
	}

	public Vector3Df getLaser2Normal() {
		return laser2Normal;
	}

	public float getLaser2Dist() {
		return laser2Dist;
	}

	public Vector3Df getLaser2Pos() {
		return laser2Pos;
	}

	public float getLaser2MaxDist() {
		return laser2MaxDist;
	}

	public boolean hasLaser1Line() {
		// Presence depends only on the normal: a distance without a normal does not count.
		return (laser1Normal==null) ? false : true;
	}
	
	
	public boolean hasLaser2Line() {
		return (laser2Normal==null) ? false : true;
	}
	
	
	/**
	 * projInfo must hold at least four values. Both planes take their colour from
	 * context.measurementColor, and the near/far uniforms come from the attribute effect unit.
	 */
	private RendererHelper.ParameterHelper getLaserLineParams(C3DContext context, Matrix4x4 viewMatrix, float[] projInfo) {
		RendererHelper.ParameterHelper p = new RendererHelper.ParameterHelper();
		p.uniform4f("projInfo", projInfo[0],projInfo[1],projInfo[2],projInfo[3]);
		p.uniform1f("alphaFactor",laserLineFactor); 
		
		C3DAttributeEffectUnit.getNearFarParams(p, context);
		
		if(laser1Normal != null) {
			p.uniform1i("plane1Active", 1);
			p.uniform3f("plane1Normal",laser1Normal.x(), laser1Normal.y(),laser1Normal.z());
			p.uniform1f("plane1Dist",laser1Dist);
			p.uniform3f("plane1Color", context.measurementColor.getRed(), context.measurementColor.getGreen(), context.measurementColor.getBlue());
		} else {
			// For an inactive plane only the flag is sent, and its other plane1 uniforms are left
			// unset.
			p.uniform1i("plane1Active",0);
		}
			
		if(laser2Normal != null) {
			p.uniform1i("plane2Active", 1);
			p.uniform3f("plane2Normal",laser2Normal.x(), laser2Normal.y(),laser2Normal.z());
			p.uniform1f("plane2Dist",laser2Dist);
			p.uniform3f("plane2Color", context.measurementColor.getRed(), context.measurementColor.getGreen(), context.measurementColor.getBlue());
			
			if(laser2Pos != null) {
				p.uniform3f("plane2Center",laser2Pos.x(), laser2Pos.y(),laser2Pos.z());
				p.uniform1f("plane2MaxDist",laser2MaxDist);
			}
			else {
				p.uniform1f("plane2MaxDist",-1.0f);
			}
		} else {
			p.uniform1i("plane2Active",0);
		}
		
		// The float matrix is flattened column-first, the order the uniformMatrix4fv upload takes
		// here.
		p.uniformMatrix4fv("viewMatrixInv", new Matrix4x4f(viewMatrix).toArrayColumnFirst(null));
		// The normal matrix is the inverse transpose of the given matrix.
		p.uniformMatrix4fv("normViewMatrixInv", new Matrix4x4f(viewMatrix).getInverseTranspose(null).toArrayColumnFirst(null));
				
		return p;
	}
	
	@Override
	public void initEffect(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState sh,
			C3DUnitsCoordinator unitsCoordinator) {
		// Requests the pass only when enabled, when contextAcceptEffect holds and when the context
		// has laser lines.
		if(this.isActive(context)) {
			C3DAttributeEffectUnit.AttributeEffectContextState state = C3DContextStateManager.getStateForContext(context, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
			state.requestMainPass(1);
		}
	}

	@Override
	public void applyEffect(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState sh) {
		if(hasLaser1Line() || hasLaser2Line()) {
			C3DAttributeEffectUnit.AttributeEffectContextState state = C3DContextStateManager.getStateForContext(context, C3DAttributeEffectUnit.AttributeEffectContextState_CLS);
		
			final C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(context.renderHost,
				"measurementLaser");	
		
			// The viewport matches the scaled attribute-buffer size, so the rectangle covers the
			// whole normal-depth texture.
			context.setViewportPrescaled(gl, 0, 0, state.dimIScaled, state.dimJScaled);
		
			// Each renderer call returns a new state built on the previous one. Depth testing is
			// off so scene depth cannot hide the overlay, and alpha blending mixes it over the
			// image.
			IRenderer.IImmutableState noDepth = context.getRenderer().setUnitOff(sh, IRenderer.UnitOff.DEPTH_TEST);
			IRenderer.IImmutableState doBlend = context.getRenderer().setBlendOn(noDepth, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);		
			IRenderer.IImmutableState setProgram = context.getRenderer().setProgram(doBlend, program);
			IRenderer.IImmutableState setUniforms = context.getRenderer().setUniforms(setProgram, getLaserLineParams(context, state.viewInverse, state.projInfo));
			
			C3DGLTexture.C3DGLTextureHandle normalHandle = state.getNormalDepthTexHandle();
			IRenderer.IImmutableState normalUnit = normalHandle.getImmutableState(gl,context,setUniforms,"normalMap",C3DGLTexture.TextureUnit.NORMAL_MAP_UNIT);

			context.getQuadrics().drawCallRect(gl, context, normalUnit, Matrix4x4.identity, Matrix4x4.identity);
			// Unbinds the normal map after the draw so later units do not find it still bound.
			normalHandle.directUnbind(gl, context);
		}
	}
	
	@Override
	public int numInstances(C3DContext ctx) {
		// Reports no instances or passes; the only pass request is requestMainPass in initEffect.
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
	
	@Override
	public boolean isActive(C3DContext context) {
		if(enabled && contextAcceptEffect(context) && context.hasLaserLines()) {
			return true;
		}
		return false;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

}
