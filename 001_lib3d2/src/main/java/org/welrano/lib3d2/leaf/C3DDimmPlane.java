/*
 * Draws a square of colour over the whole view, blended with what is already on screen. The
 * constructors store the colour and bake it, together with a flat quad, into a vertex buffer. That
 * buffer is only replayed at render time, with depth testing off and additive-style blending on.
 * The plane has no bounding box, and its buffer is freed in disposeInternal.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DMutableColor;
import org.welrano.lib3d2.buffers.C3DVboBuilder;

public class C3DDimmPlane extends C3DLeaf {
	private C3DMutableColor color;
	private float z;

	C3DVboBuilder vboBuilder = new C3DVboBuilder();

	public C3DDimmPlane(C3DColor color) {
		// The delegated constructor builds the plane at z 10; z is then set to 0 and buildVBO runs
		// again, so this form ends with the plane at z 0.
		this(color, 10.f);
		this.z = 0.f;
		buildVBO();
	}

	public C3DDimmPlane(C3DColor color, float z) {
		super("dimm");
		this.z = z;
		setColor(color);
		buildVBO();
	}

	private void buildVBO() {
		// The colour is baked before beginUpdate, and only here; buildVBO runs only from the
		// constructors, so a later setColor or a change to the returned mutable colour does not
		// reach the buffer.
		color.bakeColor3(vboBuilder);
		vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
		vboBuilder.beginUpdate();
		vboBuilder.normal(0.0f, 0.0f, 1.0f);
		// The corners run (-1,-1), (-1,1), (1,1), (1,-1) in order, a square from -1 to 1 in x and
		// y that QUADS triangulation splits into triangles.
		vboBuilder.vertex(-1.0f, -1.0f, z);
		vboBuilder.vertex(-1.0f, +1.0f, z);
		vboBuilder.vertex(+1.0f, +1.0f, z);
		vboBuilder.vertex(+1.0f, -1.0f, z);
		vboBuilder.endUpdate();
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState currentState) {
		IRenderer.IImmutableState immutableState = currentState;
		{
			// Depth testing is turned off so the plane is drawn over everything regardless of its
			// z.
			immutableState = context.getRenderer().setUnitOff(immutableState, IRenderer.UnitOff.DEPTH_TEST);
			immutableState = context.getRenderer().setBlendOn(immutableState, IRenderer.BlendFunc.ONE_MINUS_DST_COLOR, IRenderer.BlendFunc.ONE);
		}

		vboBuilder.draw(gl, context, immutableState, matricesStack, GL4.GL_TRIANGLES);
	}

	public void setColor(C3DColor color) {
		this.color = new C3DMutableColor(color);
	}

	public C3DMutableColor getColor() {
		return color;
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return null; // there is none
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilder.dispose(gl);
	}
}
