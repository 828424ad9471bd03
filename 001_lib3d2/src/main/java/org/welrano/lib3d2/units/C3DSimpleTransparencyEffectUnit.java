/*
 * Draws transparent content in one pass per frame. The pass uses alpha blending for color,
 * additive blending for alpha, and keeps depth writes on; the unit always reports itself active.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.units.IC3DRenderContentUnit.RenderContent;

public class C3DSimpleTransparencyEffectUnit extends C3DAbstractEffectUnit {

	public C3DSimpleTransparencyEffectUnit(C3DRenderCore core) {
		super(core, "Transparency");
	}

	@Override
	public IImmutableState preEffectPass(GL4 gl, C3DContext ctx, MatricesStack mStack, int pass, IImmutableState state) {
		// Alpha blending for color, additive blending for alpha
		state = ctx.getRenderer().setBlendOnSeparate(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA, IRenderer.BlendFunc.ONE,
				IRenderer.BlendFunc.ONE);
		// Depth writes stay enabled, so transparent surfaces also update the depth buffer.
		state = ctx.getRenderer().setDepthMask(state, true);
		return state;
	}

	@Override
	public int numInstances(C3DContext ctx) {
		return 1;
	}

	@Override
	public int numPasses(C3DContext ctx) {
		return 1;
	}

	@Override
	public RenderContent requestedContent() {
		return RenderContent.TRANSPARENT;
	}

	@Override
	public boolean isActive(C3DContext ctx) {
		return true;
	}

}
