/*
 * Node that picks a line shader for its children: a stipple shader for dashed patterns, otherwise
 * a thick line shader, with the width either fixed or scaled by the context's line width.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;

public class C3DLineStyle extends C3DINode {

	public static enum WidthMode {
		ABSOLUTE,
		RELATIVE
	}
	
	float width;
	int factor;
	int pattern;
	/**
	 * Passed to the thick line shader only; stippled lines ignore it.
	 */
	boolean alpha = false;
	private final WidthMode widthMode;

	public C3DLineStyle(final String name, final float width, final int stippleFactor, final int stipplePattern, WidthMode widthMode) {
		super(name);
		this.width = width;
		this.factor = stippleFactor;
		this.pattern = stipplePattern;
		this.widthMode = widthMode;
	}

	public C3DLineStyle(final float width, final int stippleFactor, final int stipplePattern, WidthMode widthMode) {
		this("lineStyle",width, stippleFactor, stipplePattern, widthMode);
	}

	public C3DLineStyle(final float width) {
		this(width, WidthMode.RELATIVE);
	}

	/**
	 * Defaults to factor 1 and the solid pattern 0xFFFF.
	 */
	public C3DLineStyle(final float width, WidthMode widthMode) {
		this("lineStyle",width, 1,0xFFFF, widthMode);
	}

	public C3DLineStyle(final float width, boolean alphaSort, WidthMode widthMode) {
		this("lineStyle", width, 1,0xffff, widthMode);
		alpha = alphaSort;
	}

	@Override
	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack,
			IRenderer.IImmutableState stateOld) {
		float w = width;
		if(widthMode == WidthMode.RELATIVE) {
			// Relative widths scale with the context: width 2 and lineWidth 1.5 give 3.
			w *= context.lineWidth;
		}
		// Only 0xFFFF and above count as solid; dashLine's 0xFF00 and dashPoins' 0xCCCC go to the
		// stipple shader.
		if (pattern < 0xFFFF) {
			return context.setLineStippleShader(gl, stateOld, factor, pattern, w, false);
		} else {
			return context.setThickLinesShader(gl, stateOld, w, false, alpha, "");
		}
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public void setAlpha(boolean alpha) {
		this.alpha = alpha;
	}

	/**
	 * Takes effect on the next preRender, which reads factor and pattern each time.
	 */
	public void setStipple(int stippleFactor, int stipplePatter) {
		this.factor = stippleFactor;
		this.pattern = stipplePatter;
	}

	public void dashNone() {
		setStipple(1,0xFFFF);
	}
	
	public void dashLine() {
		setStipple(1,0xFF00);
	}
	
	public void dashPoins() {
		setStipple(2,0xCCCC);
	}
	
}
