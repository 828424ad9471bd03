/*
 * Draws a small axes gizmo in the lower-left corner of the view, rotated by the negated camera
 * angles. The constructor adds one axes child; preRender relabels it when the context's coordinate
 * formatter changes, positions and scales it on the modelview stack and switches depth testing
 * off, and postRender switches it back on, so the two calls must come in pairs.
 */
package org.welrano.lib3d2.trans;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.adapters.ICoordsFormatter;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.leaf.C3DAbstractAxes;
import org.welrano.lib3d2.leaf.C3DAxes;
import org.welrano.lib3d2.leaf.C3DHeadup;
import org.welrano.lib3d2.leaf.C3DText;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.Vector2Df;

public class C3DAxesPivot extends C3DScreenOriented {

	private static final int AXIS_SIZE = 51 * C3DText.getFontSizeFactor();

	public C3DAxesPivot() {
		super("pivot",false);
		C3DAxes axesnode = new C3DAxes(3f);
		axesnode.setBAxisSign(false);
		add(axesnode);

	}

	private ICoordsFormatter lastMU;

	@Override
	public IRenderer.IImmutableState preRender(GL4 gl, C3DContext ctx,
			MatricesStack stack, IRenderer.IImmutableState st) {
		super.preRender(gl, ctx, stack, st);
		ICoordsFormatter mu = (ICoordsFormatter) ctx.dmu.get();
		// Compared by reference, so labels are rewritten only for a new formatter instance; axis i
		// takes label 2 - i, so axis 0 gets the third label.
		if (mu != lastMU) {
			if (getChildrenCount() > 0
					&& getChild(0) instanceof C3DAbstractAxes) {
				C3DAxes axes = (C3DAxes) getChild(0);
				for (int i = 0; i < Math.min(3, axes.getAxesCount()); i++)
					axes.getAxe(i).setLabel(mu.getAxesLabels()[2 - i]);
			}
			lastMU = mu;
		}
		Vector2Df size = ctx.getSize().getGL();
		float sx = size.x();
		float sy = size.y();
		float ratio = sy / sx;
		float axisSize = AXIS_SIZE / sx;
		C3DCameras.Camera camera = ctx.getCamera();
		C3DRotateXYZ r = camera.getRotate();

		// GL space spans -1..1 in x and -ratio..ratio in y. Example: width 1000 and AXIS_SIZE 51
		// give axisSize 0.051, so the centre sits 0.0765 plus 2*MARGIN/1000 in from the left and
		// bottom edges.
		stack.getMv().translate(-1f + 1.5f * axisSize + 2f* C3DHeadup.MARGIN / sx, -ratio + 1.5f * axisSize + 2f* C3DHeadup.MARGIN / sx, 0);
		if (camera.showInfoDisplay())
			stack.getMv().translate(0, 2f *C3DHeadup.LINE_HEIGHT / sx, 0);
		// Negated camera angles go about x, then y, then z; a right-hand z-up formatter adds -90
		// degrees about x.
		stack.getMv().rotate(-r.x, 1, 0, 0);
		stack.getMv().rotate(-r.y, 0, 1, 0);
		stack.getMv().rotate(-r.z, 0, 0, 1);
		if (lastMU.getOrientation() == ICoordsFormatter.Orientation.RIGHT_HAND_ZUP)
			stack.getMv().rotate(-90, 1, 0, 0);
		stack.getMv().scale(axisSize, axisSize, axisSize);
		return ctx.getRenderer().setUnitOff(st, IRenderer.UnitOff.DEPTH_TEST);
	}

	@Override
	public void postRender(GL4 gl, C3DContext ctx, MatricesStack stack,
			IRenderer.IImmutableState saved) {
		super.postRender(gl, ctx, stack, ctx.getRenderer().setUnitOn(saved,
				IRenderer.UnitOn.DEPTH_TEST));

	}
}
