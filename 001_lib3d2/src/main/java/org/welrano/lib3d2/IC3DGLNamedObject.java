/*
 * Lets a GL object give render state for a mode mask and texture id, bind and unbind itself
 * directly, and report its memory size.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;

import javax.media.opengl.GL4;

public interface IC3DGLNamedObject {

	IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext c3dCtx, IRenderer.IImmutableState state,
			int modeMask, int texID);
	
	int directBind(GL4 gl, C3DContext c3dCtx, int modeMask);
	
	void directUnbind(GL4 gl, C3DContext c3dCtx, int modeMask);
	
	long getMemorySize();
	
}
