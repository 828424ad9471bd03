/*
 * Draws an arrow head made of a cone geometry and a disk. The disk is drawn after translating by
 * height along Z so that it closes the cone's wide end. Both pieces use the head-light shader,
 * back-face culling and one color. The geometry is built once in the constructor and freed in
 * disposeInternal.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;

public class C3DArrowHead extends C3DLeaf {

	private C3DVboBuilderPrimitives.C3DQuadric coneGeometry = new C3DVboBuilderPrimitives.C3DQuadric();
	private C3DVboBuilderPrimitives.C3DQuadric diskGeometry = new C3DVboBuilderPrimitives.C3DQuadric();
	private final C3DColor color;
	private final float height;

	public C3DArrowHead(final C3DColor color, final float radius, final float height, final int segments) {
		super("");
		this.color = color;
		this.height = height;
		// A radius of 0 at one end and radius at the other makes the cylinder a cone. The disk
		// uses the same radius and segment count, so its rim matches the cone's wide end.
		C3DVboBuilderPrimitives.Cylinder(coneGeometry, 0, radius, height, segments, 1);
		C3DVboBuilderPrimitives.Disk(diskGeometry, 0, radius, segments, 1);
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}

	@Override
	protected void disposeInternal(final GL4 gl) {
		if (coneGeometry != null) {
			coneGeometry.dispose(gl);
			// The fields are nulled so that a second dispose call does nothing.
			coneGeometry = null;
		}
		if (diskGeometry != null) {
			diskGeometry.dispose(gl);
			diskGeometry = null;
		}
	}

	@Override
	protected void render(final GL4 gl, final C3DContext context, final MatricesStack ms, final IRenderer.IImmutableState iState) {
		final C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(context.renderHost, "nvcHeadLight");
		final IRenderer.IImmutableState iProg = context.getRenderer().setProgram(iState, program);
		final IRenderer.IImmutableState iRasterization = context.getRenderer().setUnitOn(iProg, IRenderer.UnitOn.CULL_FACE);
		final IRenderer.IImmutableState i = color.iStateColor4(context.getRenderer(), iRasterization);
		coneGeometry.render(gl, context, ms, i);
		// The push and pop keep the translation local to the disk, so later nodes see the
		// model-view matrix unchanged.
		ms.getMv().pushMatrix();
		ms.getMv().translate(0, 0, height);
		diskGeometry.render(gl, context, ms, i);
		ms.getMv().popMatrix();
	}
}
