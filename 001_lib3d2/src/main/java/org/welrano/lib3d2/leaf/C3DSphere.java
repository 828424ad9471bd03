/*
 * Draws a sphere whose geometry is centred on the origin in local space. It is moved to `position`
 * only by a modelview translation at draw time. The geometry is one vertex buffer of quad strips,
 * 30 slices by 30 stacks, built by `solidSphere` from the current radius. The local bounding box
 * is the cube of plus and minus the radius, recomputed by `setRadius`, which also rebuilds the
 * buffer. A colour is baked into the vertex builder rather than applied per draw.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL;
import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DDisplayList;
import org.welrano.math.Vector3Df;

public class C3DSphere extends C3DDisplayList {
	private static final int FULL = 30;
	/**
	 * Local bounds only; `position` is not included.
	 */
	private C3DBoundingBox boundingBox = new C3DBoundingBox();
	protected float size;
	protected Vector3Df position;
	private C3DVboBuilder vboBuilder = new C3DVboBuilder();

	public C3DSphere(double d, Vector3Df c3dVector3f) {
		this(d, c3dVector3f, null);
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilder.dispose(gl);
	}

	public C3DSphere(double d, Vector3Df c3dVector3f, C3DColor color) {
		super("sphere:" + d);
		position = c3dVector3f;
		size = (float) d;
		boundingBox.add(size, size, size);
		boundingBox.add(-size, -size, -size);
		if (color != null) {
			color.bakeColor(vboBuilder);
		}
	}

	public void setColor(C3DColor color) {
		color.bakeColor(vboBuilder);
	}

	/**
	 * Resets the box and then rebuilds the geometry right away for the new radius.
	 */
	public void setRadius(float radius) {
		size = radius;
		boundingBox.reset();
		boundingBox.add(size, size, size);
		boundingBox.add(-size, -size, -size);
		rebuildVBO();
	}

	/**
	 * Keeps the given vector by reference, and null means no translation.
	 */
	public void setPosition(Vector3Df position) {
		this.position = position;
	}

	@Override
	protected void renderInternal(GL4 gl, C3DContext rc, MatricesStack ms, IRenderer.IImmutableState imutablestate) {
		// Push and pop keep the translation from leaking into later draws that share the matrix
		// stack.
		ms.getMv().pushMatrix();
		if (position != null) {
			ms.getMv().translate(position.c[0], position.c[1], position.c[2]);
		}
		vboBuilder.draw(gl, rc, imutablestate, ms, GL.GL_TRIANGLES);
		ms.getMv().popMatrix();
	}

	@Override
	public void buildVboInternal() {
		solidSphere(size, FULL, FULL, vboBuilder);
	}

	@Override
	public int getFaceCount() {
		// One face per slice and stack: 30 × 30 = 900.
		return FULL * FULL;
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return boundingBox;
	}

	// one quad strip per stack, all in a single VBO update
	private static void solidSphere(double radius, int slices, int stacks, C3DVboBuilder vboBuilder) {
		double cX = 0, cY = 0, cZ = 0;
		double da, db, r0, r1, z0, z1;
		int i, j;
		vboBuilder.beginUpdate();
		{
			vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUAD_STRIP);
			for (j = 1; j <= stacks; j++) {
				// Latitude runs from -π/2 to π/2. Here r is the z height and z is the ring radius.
				// For j=1 the lower edge gives r1=-1 and z1=0, the south pole. For j=30 the upper
				// edge gives r0=1, the north pole.
				da = -Math.PI / 2 + Math.PI * (double) (j - 1) / stacks;
				r1 = Math.sin(da);
				z1 = Math.cos(da);
				da = -Math.PI / 2 + Math.PI * (double) (j - 0) / stacks;
				r0 = Math.sin(da);
				z0 = Math.cos(da);
				// Restarting stops the strip of one stack from joining the next.
				vboBuilder.restartRuntimeTriangulation();
				// i runs from 0 to 30, giving 31 vertex pairs. The angles for i=0 and i=30 differ
				// by one full turn, which closes the ring.
				for (i = 0; i <= slices; i++) {
					db = 2 * Math.PI * (double) (i - 1) / slices;
					double c01 = Math.cos(db);
					double s01 = Math.sin(db);
					// With the centre at the origin, each normal is the vertex position divided by
					// the radius.
					vboBuilder.normal((float) (c01 * z1), (float) (s01 * z1), (float) (r1));
					vboBuilder.vertex((float) (cX + radius * c01 * z1), (float) (cY + radius * s01 * z1),
							(float) (cZ + radius * r1));
					db = 2 * Math.PI * (double) (i - 1) / slices;
					double c10 = Math.cos(db);
					double s10 = Math.sin(db);
					vboBuilder.normal((float) (c10 * z0), (float) (s10 * z0), (float) (r0));
					vboBuilder.vertex((float) (cX + radius * c10 * z0), (float) (cY + radius * s10 * z0),
							(float) (cZ + radius * r0));
				}
			}
		}
		vboBuilder.endUpdate();
	}
}
