/*
 * Node that switches depth testing on with a chosen write mask and compare function, or switches
 * it off, for its children.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;

public class C3DDepthMode extends C3DINode {

	private final boolean enable;
	private final boolean mask;
	private final IRenderer.DepthFunc func;

	public C3DDepthMode(final String name, final boolean enable, boolean mask, IRenderer.DepthFunc func) {
		super(name);
		this.enable = enable;
		this.mask = mask;
		this.func = func;
	}

	public C3DDepthMode(final boolean enable, final boolean mask, IRenderer.DepthFunc func) {
		this("depthMode", enable, mask, func);
	}

	public C3DDepthMode(final boolean enable) {
		// The short form turns depth writes off and compares with LESS.
		this("depthMode",enable, false, IRenderer.DepthFunc.LESS);
	}

	@Override
	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
		if (enable) {
			IRenderer.IImmutableState newState = context.getRenderer().setUnitOn(stateOld,
					IRenderer.UnitOn.DEPTH_TEST);
			// Mask and function are chained onto the state returned by the step before, so each
			// change builds on the last.
			newState = context.getRenderer().setDepthMask(newState, mask);
			return context.getRenderer().setDepthFunc(newState, func);
		}
		// When disabled only the depth test unit is switched off; mask and func are not applied.
		return context.getRenderer().setUnitOff(stateOld,
				IRenderer.UnitOff.DEPTH_TEST);
	}

}
