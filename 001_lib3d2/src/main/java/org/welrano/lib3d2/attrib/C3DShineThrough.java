/*
 * Node that draws its children twice: once normally without depth writes, then once with the depth
 * test inverted so hidden parts show through, with alphaFactor set to the brightness.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;

public class C3DShineThrough extends C3DINode {

	public C3DShineThrough(float brightness) {
		super("shineThrough");
		alphaFactor=brightness;
	}
	
	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
		final RendererHelper.ParameterHelper helper = new RendererHelper.ParameterHelper();
		IRenderer.IImmutableState newState = context.getRenderer().setUnitOn(stateOld,
				IRenderer.UnitOn.DEPTH_TEST);
		newState = context.getRenderer().setDepthMask(newState, false);
		// LEQUAL lets the first pass draw the visible parts with alphaFactor 1; depth writes stay
		// off, so the children leave the depth buffer as it was for the second pass.
		newState = context.getRenderer().setDepthFunc(newState, IRenderer.DepthFunc.LEQUAL);
		helper.uniform1f("alphaFactor", 1f);
		super.render(gl, context,matstack,
				context.getRenderer().setUniforms(newState, helper));
		// A brightness of zero or less skips the see-through pass.
		if(alphaFactor <=0.0f) return;
		newState = context.getRenderer().setDepthFunc(newState, IRenderer.DepthFunc.GREATER);
		helper.uniform1f("alphaFactor", alphaFactor);
		super.render(gl, context, matstack,
				context.getRenderer().setUniforms(newState, helper));
	}

	private float alphaFactor;

}
