/*
 * Collects points and draws them in one color with a point size tied to the marker size. addPoint
 * and clearPoints keep the bounding box current and mark the vertex buffer dirty. render rebuilds
 * the buffer only when it is dirty and draws nothing while the list is empty.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.units.C3DBufferContentUnit;
import org.welrano.math.Vector3Df;

public final class C3DPoints extends C3DLeaf {

	private final List<Vector3Df> points = new ArrayList<>();
	private final C3DColor color;
	private final float scale;
	private final C3DBoundingBox boundingBox = new C3DBoundingBox();
	private final C3DVboBuilder vboBuilder = new C3DVboBuilder();
	/**
	 * Starts false; the first addPoint sets it before any drawing can happen.
	 */
	private boolean vboDirty = false;

	public C3DPoints(C3DColor color) {
		this(color, 1.0f);
	}

	public C3DPoints(C3DColor color, float scale) {
		this("points", color, scale);
	}

	public C3DPoints(String name, C3DColor color, float scale) {
		super(name);
		this.color = color;
		this.scale = scale;
		// No triangulation, so each stored point stays a single vertex.
		this.vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.NONE);
	}

	public void addPoint(Vector3Df point) {
		points.add(point);
		boundingBox.add(point);
		vboDirty = true;
	}

	public void clearPoints() {
		points.clear();
		boundingBox.reset();
		vboDirty = true;
	}

	private void updateVbo() {
		vboBuilder.beginUpdate();
		// The color is set once before the vertices, so every point shares it.
		vboBuilder.color(color.getColor4f());
		for (Vector3Df point : points) {
			vboBuilder.vertex(point.c);
		}
		vboBuilder.endUpdate();
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return boundingBox;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilder.dispose(gl);
		boundingBox.disposeC3DNode();
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState state) {
		// After clearPoints the flag stays set until points are added and a render rebuilds the
		// buffer.
		if (points.isEmpty()) {
			return;
		}

		if (vboDirty) {
			updateVbo();
			vboDirty = false;
		}

		// The point size is scale × the marker size from C3DBufferContentUnit. For example, scale
		// 1.0 uses the marker size unchanged.
		state = context.setPointSizeShader(gl, state, scale * C3DBufferContentUnit.getMarkerSize(context, true), false);
		vboBuilder.draw(gl, context, state, matrices, 0);
	}
}
