/*
 * Draws a flat four-cornered shape from four 3D corner points. The points go into two vertex
 * buffers: a closed line strip of five vertices for the outline and a four-vertex quad for the
 * fill. The setters that change the points or reset them mark the buffers dirty and drop the
 * cached bounding box. `render` rebuilds the buffers only on the next draw after a change. It then
 * chooses outline or fill from the wireframe flag, the current render content type and the
 * renderer's UI mode, after layering colour, blending and uniforms onto the immutable renderer
 * state.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.units.IC3DRenderContentUnit;
import org.welrano.math.Vector3Df;

public class C3DQuad extends C3DLeaf {
	/**
	 * Four rows of x, y, z, stored as given with no copy, so the caller's array and this quad
	 * share the values. The loops assume exactly four rows with at least three entries each.
	 */
	private float points[][];
	private boolean wireframe;
	private C3DColor color;
	private float[] normal;
	/**
	 * When true (the default), every pass except attribute rendering sets the `multiplyColorAlpha`
	 * uniform. Non-transparent passes also turn on source-alpha blending.
	 */
	boolean blendingOverride = true;
	/**
	 * The `L` builder holds the outline strip and the `Q` builder holds the filled quad. Both are
	 * rebuilt together whenever `vboDirty` is set.
	 */
	C3DVboBuilder vboBuilderL = new C3DVboBuilder();
	C3DVboBuilder vboBuilderQ = new C3DVboBuilder();
	boolean vboDirty = true;
	/**
	 * Corner i gets `TEXTURE[i]`, so the points should wind around the shape in order for the
	 * texture to map onto the unit square.
	 */
	protected static final float TEXTURE[][] = new float[][] { { 0.0f, 0.0f }, { 1.0f, 0.0f }, { 1.0f, 1.0f },
			{ 0.0f, 1.0f } };
	private C3DBoundingBox boundingBox;

	public void setBlendingOverride(boolean blendingOverride) {
		this.blendingOverride = blendingOverride;
	}

	public C3DQuad(boolean wireframe) {
		this(new float[][] { { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f } },
				wireframe);
	}

	public C3DQuad(float points[][], boolean wireframe) {
		this(points, wireframe, null);
	}

	public C3DQuad(C3DColor c3dColor) {
		this(new float[][] { { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f }, { 0.0f, 0.0f, 0.0f } },
				true, c3dColor);
	}

	public C3DQuad(float points[][], boolean wireframe, C3DColor color) {
		super("quad");
		this.points = points;
		this.wireframe = wireframe;
		this.color = color;
		// The normal is computed from the first three points, here and again whenever the VBOs
		// are rebuilt.
		updateNormal();
		vboDirty = true;
	}

	/**
	 * The normal is the normalized cross product of two edge vectors built from points 0, 1 and 2,
	 * so point 3 never affects the shading normal.
	 */
	private void updateNormal() {
		Vector3Df a = new Vector3Df(points[0]);
		Vector3Df b = new Vector3Df(points[1]);
		b.sub(a, b);
		Vector3Df c = new Vector3Df(points[2]);
		c.sub(a, c);
		Vector3Df cross = b.cross(c, null);
		cross.normalize();
		normal = cross.c;
	}

	/**
	 * i must be 0 to 3. The normal is not recomputed here; `updateVBO` does that on the next
	 * render.
	 */
	public void setPoint(int i, Vector3Df vec3d) {
		points[i][0] = vec3d.c[0];
		points[i][1] = vec3d.c[1];
		points[i][2] = vec3d.c[2];
		vboDirty = true;
		boundingBox = null;
	}

	public void setPoint(int i, float x, float y, float z) {
		points[i][0] = x;
		points[i][1] = y;
		points[i][2] = z;
		vboDirty = true;
		boundingBox = null;
	}

	/**
	 * Zeroes the existing arrays in place, so any caller still holding the array passed to the
	 * constructor sees the zeros.
	 */
	public void reset() {
		for (float[] ds : points) {
			ds[0] = ds[1] = ds[2] = 0.0f;
		}
		vboDirty = true;
		boundingBox = null;
	}

	/**
	 * Returns new vectors, so changing them does not move the quad.
	 */
	public Vector3Df[] getPoints() {
		Vector3Df[] points = new Vector3Df[4];
		for (int i = 0; i < 4; i++) {
			points[i] = new Vector3Df(this.points[i][0], this.points[i][1], this.points[i][2]);
		}
		return points;
	}

	/**
	 * No dirty flag is needed because the colour is applied to the render state on each draw, not
	 * baked into the buffers.
	 */
	public void setColor(C3DColor color) {
		this.color = color;
	}

	private void updateVBO() {
		updateNormal();
		vboBuilderL.beginUpdate();
		{
			vboBuilderL.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.LINE_STRIP);
			for (int i = 0; i < 4; i++) {
				vboBuilderL.normal(normal);
				vboBuilderL.texcoord(TEXTURE[i]);
				vboBuilderL.vertex(points[i]);
			}
			// Repeating vertex 0 closes the outline, giving 5 vertices for 4 edges.
			vboBuilderL.normal(normal);
			vboBuilderL.texcoord(TEXTURE[0]);
			vboBuilderL.vertex(points[0]);
		}
		vboBuilderL.endUpdate();
		vboBuilderQ.beginUpdate();
		{
			vboBuilderQ.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
			for (int i = 0; i < 4; i++) {
				vboBuilderQ.normal(normal);
				vboBuilderQ.texcoord(TEXTURE[i]);
				vboBuilderQ.vertex(points[i]);
			}
		}
		vboBuilderQ.endUpdate();
	}

	@Override
	protected void render(GL4 gl, C3DContext renderContext, MatricesStack ms, IRenderer.IImmutableState ims) {
		IRenderer.IImmutableState state = ims;
		if (color != null) {
			state = color.iStateColor4(renderContext.getRenderer(), state);
		}
		if (blendingOverride) {
			if (renderContext.currentRenderContentType == IC3DRenderContentUnit.RenderContent.ATTRIBUTES) {
				// no blending and no alpha uniform for attribute rendering
			} else {
				if (renderContext.currentRenderContentType != IC3DRenderContentUnit.RenderContent.TRANSPARENT) {
					state = renderContext.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA,
							IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
				}
				RendererHelper.ParameterHelper ph = new RendererHelper.ParameterHelper();
				ph.uniform1i("multiplyColorAlpha", 1);
				state = renderContext.getRenderer().setUniforms(state, ph);
			}
		}
		// `&&` binds tighter than `||`, so the UI wireframe mode forces the outline only outside
		// the overlay pass. For example, an OVERLAY pass in wireframe UI mode still draws the
		// fill, unless `wireframe` is set.
		boolean forWireFrame = wireframe
				|| renderContext.currentRenderContentType == IC3DRenderContentUnit.RenderContent.WIREFRAME
				|| renderContext.getRenderer().getUiMode(state) == IRenderer.Mode.M_WIREFRAME
						&& renderContext.currentRenderContentType != IC3DRenderContentUnit.RenderContent.OVERLAY;
		if (vboDirty) {
			updateVBO();
			vboDirty = false;
		}
		if (forWireFrame) {
			// The last argument is 1 only when the quad's own wireframe flag is set, and 4 when
			// the outline is forced by the pass or UI mode.
			vboBuilderL.draw(gl, renderContext, state, ms, wireframe ? 1 : 4);
		} else {
			vboBuilderQ.draw(gl, renderContext, state, ms, 4);
		}
	}

	@Override
	public int getFaceCount() {
		return 1;
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		// The box is built on the first call and then kept until the points change.
		if (boundingBox == null) {
			boundingBox = new C3DBoundingBox();
			for (float[] pp : points) {
				boundingBox.add(pp);
			}
		}
		return boundingBox;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		vboBuilderL.dispose(gl);
		vboBuilderQ.dispose(gl);
	}

	/**
	 * Needs no rebuild, since both buffers are always built and `render` just picks one.
	 */
	public void setWireframe(boolean b) {
		wireframe = b;
	}
}
