/*
 * A snap handle that rotates the component's root transform until its reference axis points at the
 * snapped cursor. Press and drag both snap the screen point through ToolUtilities and store it in
 * cursorPos. Drag turns the direction from the root origin to that point into a rotation on the
 * root transform. calcHandle reads that rotation back to put the handle at the tip of the rotated
 * axis. While a drag runs, renderSnap uses cursorPos to draw a line from the tip to the cursor.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.trans.C3DUI3DTransform;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.ToolUtilities;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Quaternion;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class RotateSnapHandle extends MoveSnapHandle
{

	/**
	 * Reference axis to rotate
	 */
	private Vector3Df refAxis;
	/**
	 * Mouse position during current drag
	 */
	private Vector3Df cursorPos = new Vector3Df();
	
	/**
	 * Constructor
	 * 
	 * @param comp
	 * @param axis in component coordinates the axis to rotate
	 */
	public RotateSnapHandle(MoveSnapComponent comp, Vector3Df axis)
	{
		// The SNAP axis makes the inherited intersects test a sphere instead of an arrow.
		super(comp, UI3DMoveAxis.SNAP);
		refAxis = axis;
	}

	/**
	 * Unlike the parent, this ignores drag visibility, so the handle still renders during a drag
	 * and renderSnap can draw its cursor line.
	 */
	@Override
	protected boolean needsRendering()
	{
		MoveSnapComponent msc = (MoveSnapComponent)component;
		if (msc.getPosition() == null || !msc.isAnyHandleVisible())
			return false;
		else
			return true;
	}

	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> tool, UIVector ms)
	{
		// If the press does not snap to a visible point, the parent begin is skipped, so drag
		// visibility stays true.
		ToolUtilities.WorldPoint wp = ToolUtilities.checkedScreenToWorldPointWithSnap(tool, context, ms, ((MoveSnapComponent)component).snapTargets);
		// if not a valid position, do nothing
		if (wp == null || wp.point == null)
			return;

		// remember
		cursorPos = wp.point.vec();

		// forward call
		super.begin(context, tool, ms);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp)
	{
		assert(((MoveSnapComponent)component).snapTargets != null);

		C3DUI3DTransform wo = component.getRoot().getTransform();

		// snap current map screen point and allow also terrain
		ToolUtilities.WorldPoint wp = ToolUtilities.checkedScreenToWorldPointWithSnap(tool, context, sp, ((MoveSnapComponent)component).snapTargets);

		// if not valid then return
		if (wp == null || wp.point == null)
			return;

		// remember
		cursorPos = wp.point.vec();

		// The direction is normalized and moved into local space so it can be compared with
		// refAxis, which is in component coordinates.
		Vector3Df dir = wp.point.sub(wo.getOriginInRenderSpace());
		dir.normalize();

		component.directionToLocalSpace(dir, dir);
		// A null quaternion means no alignment could be built, and the rotation is left as it was.
		Quaternion q = Quaternion.alignTwoVectors(refAxis, dir);
		// invalid alignment
		if (q == null)
			return;

		component.getRoot().getTransform().r(q.toXYZRotations());
	}

	@Override
	protected void renderSnap(GL4 gl, C3DContext context, MatricesStack mstack,
		IRenderer.IImmutableState state, float sphereRadius)
	{
		if (getPosition() == null)
			return;

		// The parent sphere is drawn only when not dragging; begin clears drag visibility, which
		// switches to the tip-to-cursor line.
		if (((MoveSnapComponent)component).isDragVisibile())
		{
			super.renderSnap(gl, context, mstack,state, sphereRadius);
			return;
		}

		Vector3Df start = new Vector3Df();
		Vector3Df end = new Vector3Df();

		// calculate and transform axis
		calcHandle(context, start, end);

		// setup vbo builder
		if (vboBuilderLine == null)
			vboBuilderLine = new C3DVboBuilder();
		vboBuilderLine.beginUpdate();
		vboBuilderLine.vertex(end.c, 0);
		vboBuilderLine.vertex(cursorPos.c, 0);

		// render
		state = context.setThickLinesShader(gl, state, context.lineWidth, false);
		vboBuilderLine.endUpdateAndDraw(context, gl, state, mstack, GL4.GL_LINES);
	}
	
	@Override
	protected void calcHandle(C3DContext context, Vector3Df srcStart,
		Vector3Df srcEnd)
	{
		// normal calc function
		Vector3Df refStart = getTranslation();
		pointToRenderSpace(refStart, srcStart);

		// The tip offset in local units is refAxis times axisLength times the scale at the
		// translation; for example, axisLength 2 and scale 0.5 give a unit offset.
		refAxis.mul(axisLength * getUniformScale(context, srcStart), srcEnd);

		Matrix4x4f m2 = new Matrix4x4f();
		Matrix4x4f m1 = Matrix4x4f.identity();

		// apply the current rotation of the root transform
		{
			// The root's rotation is rebuilt from its degree angles about X, Y and Z, so the tip
			// follows what drag applied.
			Vector3Df r = component.getRoot().getTransform().r();
			m1.rotate(MathUtilities.deg2rad(r.c[0]), 1.0, 0.0, 0.0, m2);
			m1.rotate(MathUtilities.deg2rad(r.c[1]), 0.0, 1.0, 0.0, m2);
			m1.rotate(MathUtilities.deg2rad(r.c[2]), 0.0, 0.0, 1.0, m2);
		}

		m1.multiply3v(srcEnd, srcEnd);
		srcEnd.addEq(refStart);

		pointToRenderSpace(srcEnd, srcEnd);

		// Start and end meet at the rotated tip, so the inherited sphere hit test and sphere
		// rendering sit there.
		srcStart.set(srcEnd);
	}
}
