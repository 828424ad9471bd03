/*
 * Node that sets a color state for its children, holding the color as a C3DMutableColor.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DMutableColor;
import org.welrano.lib3d2.C3DNode;

public class C3DColorNode extends C3DINode {

	C3DMutableColor color;

	public C3DColorNode(String name, C3DColor color, C3DNode... children) {
		super(name, children);
		setColor(color);
	}

	public C3DColorNode(C3DColor color,  C3DNode... children) {
		this("color", color, children);
	}

	@Override
	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
		return color.iStateColor4(context.getRenderer(), stateOld);
	}
	
	public void setColor(C3DColor color) {
		// A C3DMutableColor is kept as the same object, so later changes to it show on the next
		// render; any other color is wrapped in a new C3DMutableColor.
		this.color = (color instanceof C3DMutableColor) ? (C3DMutableColor)color : new C3DMutableColor(color);
	}
	public C3DMutableColor getColor(){
		return color;
	}
	
}
