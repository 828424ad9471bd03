/*
 * Draws a set of axis lines and, when enabled, a text label near each axis end. The depth test is
 * set to always pass, so axes and labels show over other geometry. The local bounding box is the
 * union of the axes' own boxes and stays cached until multiply transforms the axes.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * A bunch of axes and optionally additional labels
 */
public abstract class C3DAbstractAxes<A extends C3DAxis> extends C3DLeaf {
	private float lineWidth;
	private List<A> axes = null;
	private C3DBoundingBox bb;
	private boolean labelsVisible = true;

	/**
	 * Sets the sign of the Z of the third axis's end point. Requires at least three axes.
	 */
	public void setBAxisSign(boolean pos) {
		// Keeps the magnitude of the end point's Z and sets its sign: a Z of -0.5 becomes 0.5 for
		// true and stays -0.5 for false. This needs a non-null axes list with at least three
		// entries.
		float v = pos ? 1 : -1;
		axes.get(2).setZ(1, Math.abs(axes.get(2).getZ(1)) * v);
	}

	public C3DAbstractAxes(final float lineWidth) {
		super("axes");
		this.lineWidth = lineWidth;
	}

	public C3DAbstractAxes(final float lineWidth, final List<A> axes) {
		super("axes");
		this.lineWidth = lineWidth;
		this.axes = axes;
	}

	@Override
	protected void render(final GL4 gl, final C3DContext context, final MatricesStack ms, final IRenderer.IImmutableState iState) {
		// i2 carries the ALWAYS depth function used for the labels. iLinesState adds the
		// thick-line shader on top of it for the axis lines.
		final IRenderer.IImmutableState i2 = context.getRenderer().setDepthFunc(iState, IRenderer.DepthFunc.ALWAYS);
		final IRenderer.IImmutableState iLinesState = context.setThickLinesShader(gl, i2, lineWidth, false);
		renderAxes(gl, context, ms, i2, iLinesState);
	}

	private void renderAxes(final GL4 gl, final C3DContext context, final MatricesStack ms, final IRenderer.IImmutableState iState,
			final IRenderer.IImmutableState iLinesState) {
		for (C3DAxis axe : axes) {
			axe.renderNode(gl, context, ms, iLinesState);
			if (isLabelsVisible()) {
				// put text on screen
				final Vector3Df top = axe.getVec(0);
				// slightly beyond the axis end, 30% further along the line from the axis start
				final Vector3Df screenPos = axe.getVec(1).sub(top).mulEq(1.3f).addEq(top);
				// For an axis from (0,0,0) to (1,0,0) the anchor is (1.3,0,0). It is projected to
				// screen coordinates, shifted by a fixed (-3, 3) screen offset, then converted to
				// GL coordinates for bitmapString.
				final Vector2Df pos = context.mapToViewport(screenPos, ms).getScreenPos().add(UIVector.fromSWT(-3, 3)).getGL();
				context.bitmapString(gl, iState, ms, C3DText.getFont(C3DText.Size.NORMAL), axe.getLabel(), axe.getColor(),
						new Vector3Df(pos.x(), pos.y(), 0), true);
			}
		}
	}

	public void multiply(final Matrix4x4f mat) {
		for (C3DAxis axe : axes) {
			axe.multiply(mat);
		}
		// Clearing the cached box makes getLocalBoundingBox rebuild it from the transformed axes
		// on its next call.
		bb = null;
	}

	public A getAxe(final int index) {
		return axes.get(index);
	}

	public List<A> getAxes() {
		return axes;
	}

	public int getAxesCount() {
		return axes.size();
	}

	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		// Computed on the first call and cached; multiply clears the cache.
		if (bb == null) {
			bb = new C3DBoundingBox();
			for (C3DAxis a : getAxes()) {
				bb.add(a.getLocalBoundingBox());
			}
		}
		return bb;
	}

	@Override
	protected void disposeInternal(final GL4 gl) {
		// The single-argument constructor leaves axes null, so disposal skips the loop in that
		// case.
		if (axes != null) {
			for (C3DAxis axe : axes) {
				axe.dispose();
			}
		}
	}

	public void setLabelsVisible(boolean visible) {
		labelsVisible = visible;
	}

	public boolean isLabelsVisible() {
		return labelsVisible;
	}

}
