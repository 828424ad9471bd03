/*
 * Color node that, after setting its color, also selects the shader program registered as
 * "nvcHeadLight" for the render host, so its children are drawn with that program.
 */
package org.welrano.lib3d2.attrib;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;

public final class C3DHeadlightNode extends C3DColorNode {
	
	public C3DHeadlightNode(C3DColor color, C3DNode... children) {
		super("Headlight", color, children);
	}
	
	@Override
	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matstack, IRenderer.IImmutableState stateOld) {
		IRenderer.IImmutableState newState = super.preRender(gl, context, matstack, stateOld);
		C3DGLSLProgram shader = C3DShaderRegistry.getGLSLProgram(
				context.renderHost, "nvcHeadLight");
		// The program is set on the state that already carries the color, so both apply together.
		newState = context.getRenderer().setProgram(newState, shader);
		return newState;
	}
}
