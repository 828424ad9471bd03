/*
 * Draws each object's bounding box as stippled lines. The constructor registers the unit for the
 * BOUNDING_BOXES content pass, isActive turns the pass on or off from a camera bit, and
 * preEffectInstance builds the line shader state for each instance.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

/**
 * Per object bounding box render unit.
 */
public class C3DBoundingBoxEffectUnit extends C3DBasicContentEffectUnit {

	public C3DBoundingBoxEffectUnit(final C3DRenderCore renderCore) {
		super(renderCore, IC3DRenderContentUnit.RenderContent.BOUNDING_BOXES);
	}

	@Override
	public IRenderer.IImmutableState preEffectInstance(
			final GL4 gl,
			final C3DContext ctx,
			final MatricesStack stack,
			final int status,
			final IRenderer.IImmutableState unitState)
	{
		// The box color is layered onto the incoming unit state first, and the stipple shader is
		// set on top of that state. The context line width goes into both width arguments, and the
		// returned state is the one the instance renders with.
		return ctx.setLineStippleShader(gl,
				ctx.boundingBoxColor.iStateColor3(ctx.getRenderer(), unitState),
				ctx.lineWidth,
				0xCCCC,
				ctx.lineWidth,
				false);
	}

	@Override
	public boolean isActive(final C3DContext ctx) {
		// only render if on
		return ctx.getCamera().hasBit(2);
	}
}
