package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.EnumSet;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

/**
 * Interface implemented by units that can render contents (opaque, transparent, wireframes, ...)
 */
public interface IC3DRenderContentUnit extends IC3DRenderUnit {
	
	/** Types of rendering this units can handle */
	enum RenderContent {
		/**
		 * Effect units name one of these in requestedContent(). The render core uses
		 * getSupportedRenderContents() to skip content units that cannot handle a given content.
		 */
		EMPTY,  
		PANORAMA,
		OPAQUE, 
		WIREFRAME, 
		AUX, 
		TRANSPARENT, 
		ATTRIBUTES,
		BOUNDING_BOXES,
		OVERLAY
	}

	/** 
	 * Performs second-step initializations of the render unit, after all units have been added and inited() respective method
	 * meaning they can start using the render core services. Then return a state with specific rendering settings, to be used 
	 * by the render core
	 */
	IRenderer.IImmutableState initContent(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState renderState);

	/** Renders the specified content using the unit */
	void renderContent(RenderContent content, GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState renderState);

	/** Returns the number of rendered triangles */
	int getFaceCount();

	/** Returns the number of rendered highlighted triangles */
	int getSelectedFaceCount();

	/** Methods to be invoked by render core to decide if then all other methods should be invoked or not */
	EnumSet<RenderContent> getSupportedRenderContents();
}
