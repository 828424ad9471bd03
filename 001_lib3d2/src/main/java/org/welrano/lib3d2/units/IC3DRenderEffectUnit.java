package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;

/**
 * Interface implemented by units that post-process textures (i.e., without rendering specific contents, but requesting them)
 */
public interface IC3DRenderEffectUnit extends IC3DRenderUnit {
	
	/** Evaluates the target resolution for the effect */
	void evaluateTargetForEffect(GL4 gl, C3DContext ctx, C3DUnitsCoordinator coordinator);

	/** 
	 * Performs second-step initialization of the render unit, after all units have been added meaning they can start using the
	 * render core services
	 */
	void initEffect(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState sourceState, C3DUnitsCoordinator coordinator);

	/** Performs pre-processing for the specified pass */
	IRenderer.IImmutableState preEffectPass(GL4 gl, C3DContext ctx, MatricesStack matrices, int currentPass, IRenderer.IImmutableState renderState);

	/** Performs post-processing for the specified pass */
	void postEffectPass(GL4 gl, C3DContext ctx, MatricesStack matrices, int currentPass, IRenderer.IImmutableState renderState);

	/** Performs pre-processing for the specified instance */
	IRenderer.IImmutableState preEffectInstance(GL4 gl, C3DContext ctx, MatricesStack matrices, int currentInstance, IRenderer.IImmutableState renderState);
	
	/** Performs post-processing for the specified instance */
	void postEffectInstance(GL4 gl, C3DContext ctx, MatricesStack matrices, int currentInstance, IRenderer.IImmutableState renderState);

	/** Performs the aux rendering using the unit */
	void applyEffect(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState renderState);

	/** Returns true if the unit should be rendered on the context */
	boolean isActive(C3DContext ctx);

	/** Returns the number of instances for the render effect */
	int numInstances(C3DContext ctx);

	/** Returns the number of passes for the render effect */
	int numPasses(C3DContext ctx);
	
	/** Returns the contents that the effect needs to be done */
	IC3DRenderContentUnit.RenderContent requestedContent();
}
