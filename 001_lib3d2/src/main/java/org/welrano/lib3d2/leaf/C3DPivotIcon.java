/*
 * Draws a textured square icon at a set position, scaled to 64 pixels' worth of render size and
 * turned by the camera rotation. The texture and its quad are created on the first render, and
 * again after disposal. Each frame draws the icon twice: faintly with depth testing off, so it
 * shows through geometry, then more opaquely with depth testing on, so unhidden parts appear
 * stronger.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DAssets;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.math.Vector3Df;

public class C3DPivotIcon extends C3DLeaf {
	
	private C3DTexture texture = null;
	private Vector3Df pos = Vector3Df.ZERO;
	private static final float OPACITY_OCCLUDED = 0.2f;
	private static final float OPACITY_VISIBLE = 0.75f;
	private static final float ICON_SIZE_IN_PIXELS = 64.0f;
	
	public C3DPivotIcon() {
		super("pivot");
	}
	
	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState parentState) {
		// Built inside render, after disposal as well as on first use.
		if (texture == null) {
			texture = new C3DTexture("pivot", C3DAssets.Frames.PIVOT.getGLTexture());
			// A unit square centered on the origin, so scaling by dt gives the full icon size
			// centered on pos.
			C3DQuad quad = new C3DQuad(new float[][] {{-0.5f, -0.5f, 0}, {+0.5f, -0.5f, 0}, {+0.5f, +0.5f, 0}, {-0.5f, +0.5f, 0}}, false);
			quad.setBlendingOverride(true);
			texture.add(quad);
		}
		
		IRenderer.IImmutableState state = context.getRenderer().setUiMode(parentState, IRenderer.Mode.M_TEXTURED);
		
		// The render size that 64 viewport pixels cover at pos.
		float dt = context.mapViewportToRenderScale(pos, ICON_SIZE_IN_PIXELS);

		matrices.getMv().pushMatrix();
		matrices.getMv().translate(pos.c[0], pos.c[1], pos.c[2]);
		matrices.getMv().scale(dt, dt, dt);

		// Applies the camera rotation in z, y, x order to the icon.
		C3DRotateXYZ r = context.getCamera().getRotate();
		matrices.getMv().rotate(r.z(), 0, 0, 1);
		matrices.getMv().rotate(r.y(), 0, 1, 0);
		matrices.getMv().rotate(r.x(), 1, 0, 0);
	
		// First pass: with depth testing off the icon draws over everything at 0.2 opacity.
		IRenderer.IImmutableState _state = context.getRenderer().setUnitOff(state, IRenderer.UnitOff.DEPTH_TEST);

		setAlpha(OPACITY_OCCLUDED);
		texture.renderNode(gl, context, matrices, _state);

		// Second pass is built from state, not the first pass's state. LEQUAL testing with depth
		// writes off redraws only unoccluded parts at 0.75 and leaves the depth buffer unchanged.
		_state = context.getRenderer().setUnitOn(state, IRenderer.UnitOn.DEPTH_TEST);
		_state = context.getRenderer().setDepthMask(_state, false);
		_state = context.getRenderer().setDepthFunc(_state, IRenderer.DepthFunc.LEQUAL);//draw only if lower or equal depth

		setAlpha(OPACITY_VISIBLE);
		texture.renderNode(gl, context, matrices, _state);

		matrices.getMv().popMatrix();
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		if (texture != null) {
			texture.dispose(gl);
		}
		texture = null;
	}
	
	public void setPosition(Vector3Df vector) {
		pos = vector;
	}
	
	/**
	 * Needs the texture built by render, with the quad as its first child.
	 */
	protected void setAlpha(float value) {
		((C3DQuad)texture.getChild(0)).setColor(new C3DColor(C3DColor.WHITE, value));
	}
}
