/*
 * Limits a transform to one node's subtree. preRender pushes the modelview matrix, calls
 * setupMatrix and multiplies transform onto the stack. postRender pops the matrix again. Each
 * preRender must be paired with a postRender, or the stack is left unbalanced.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.trans.IC3DTransformation;
import org.welrano.math.Matrix4x4f;

public abstract class C3DTransformationNode extends C3DINode implements IC3DTransformation {
	protected Matrix4x4f transform = Matrix4x4f.identity();

	/**
	 * Scratch array that receives transform in column-first order on every preRender before it
	 * goes to the modelview stack.
	 */
	protected float transformA[] = new float[16];
	protected Matrix4x4f tmpm = new Matrix4x4f();

	public C3DTransformationNode(String name) {
		super(name);
	}

	public C3DTransformationNode(String name, C3DNode... children) {
		super(name, children);
	}

	@Override
	public final IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state) {
		stack.getMv().pushMatrix();
		setupMatrix();
		stack.getMv().multMatrix(transform.toArrayColumnFirst(transformA));
		return null;
	}

	@Override
	public final void postRender(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state) {
		stack.getMv().popMatrix();
	}

	/**
	 * @return the transform
	 */
	@Override
	public Matrix4x4f getTransform() {
		return transform;
	}

	protected final void resetRenderTrans() {
		// Does nothing while the node has no unit.
		if (getUnit() != null) {
			getUnit().resetRenderMatrixCache();
		}
	}
}
