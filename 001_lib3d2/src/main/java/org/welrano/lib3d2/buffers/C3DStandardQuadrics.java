/*
 * Keeps a prebuilt set of unit shapes for every QuadricDrawStyle, built once in the constructor by
 * the C3DVboBuilderPrimitives functions. Each draw call picks a set, either through
 * C3DQuadric.convertDrawStyle on the caller's PolygonMode or by fixing FILL, and renders one shape
 * from it. The fixed shapes are only rendered. The coordinate rect, cylinder, disk and partial
 * disk are rebuilt from the call's arguments into that set's cached quadric before rendering, so
 * each such call replaces the geometry of the one before. dispose releases the quadrics of every
 * set.
 */
package org.welrano.lib3d2.buffers;

import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.Cube;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.Cylinder;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.Disk;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.HemiSphere;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.PartialDisk;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.Rect;
import static org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.Sphere;

import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.PolygonMode;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.C3DQuadric;
import org.welrano.lib3d2.buffers.C3DVboBuilderPrimitives.QuadricDrawStyle;

/**
 * <pre>
 * Provides easy drawing calls for builtin, unit geometry.
 * 
 * Despite its name, quadrics are represented here as VBOs, one cached set per draw style.
 * </pre>
 */
public class C3DStandardQuadrics implements IC3DDisposable
{
	/**
	 * Holds one quadric per shape, all with the set's draw style; qRectUnit keeps its unit
	 * geometry, while qRectArbitrary is overwritten by the coordinate form of drawCallRect.
	 */
	private static class UnitQuadrics
	{

		C3DQuadric qDisc;
		C3DQuadric qCylinder;
		C3DQuadric qCone;
		C3DQuadric qSphere;
		C3DQuadric qHemiSphere;
		C3DQuadric qRectUnit; // [-1, -1, 1, 1]
		C3DQuadric qRectArbitrary;
		C3DQuadric qSolidCube;
		C3DQuadric qPartialDisc;

	}

	/**
	 * Indexed by QuadricDrawStyle ordinal, with one slot per style; the constructor fills each
	 * slot and the draw calls index it the same way.
	 */
	UnitQuadrics[] unitQuadrics = new UnitQuadrics[QuadricDrawStyle.values().length];

	public C3DStandardQuadrics()
	{
		for (QuadricDrawStyle ds : QuadricDrawStyle.values())
		{
			UnitQuadrics uq = new UnitQuadrics();

			uq.qDisc = new C3DQuadric();
			uq.qDisc.drawStyle = ds;

			uq.qCylinder = new C3DQuadric();
			uq.qCylinder.drawStyle = ds;

			uq.qCone = new C3DQuadric();
			uq.qCone.drawStyle = ds;

			uq.qSphere = new C3DQuadric();
			uq.qSphere.drawStyle = ds;

			uq.qHemiSphere = new C3DQuadric();
			uq.qHemiSphere.drawStyle = ds;

			uq.qRectUnit = new C3DQuadric();
			uq.qRectUnit.drawStyle = ds;

			uq.qRectArbitrary = new C3DQuadric();
			uq.qRectArbitrary.drawStyle = ds;

			uq.qSolidCube = new C3DQuadric();
			uq.qSolidCube.drawStyle = ds;

			uq.qPartialDisc = new C3DQuadric();
			uq.qPartialDisc.drawStyle = ds;

			// Disk, [0..1]
			Disk(uq.qDisc, 0, 1, 16, 1);
			// The default partial disk has inner radius 0.5, outer radius 1, 16 slices, 1 loop,
			// start 0 and sweep 360, in the argument order drawCallPartialDisk uses.
			PartialDisk(uq.qPartialDisc, 0.5f, 1, 16, 1, 0, 360);
			// The default cylinder has base and top radius 1, height 1, 12 slices and 1 stack;
			// drawCallCylinder replaces it with the caller's values.
			Cylinder(uq.qCylinder, 1, 1, 1, 12, 1);
			HemiSphere(uq.qCone, 1, 16, 2);
			Sphere(uq.qSphere, 1, 16, 16);
			HemiSphere(uq.qHemiSphere, 1, 16, 16);
			Rect(uq.qRectUnit, -1, -1, 1, 1);
			// This starts out the same as the unit rect but is rebuilt by every coordinate rect
			// draw.
			Rect(uq.qRectArbitrary, -1, -1, 1, 1);
			Cube(uq.qSolidCube, 1);

			unitQuadrics[ds.ordinal()] = uq;
		}
	}

	public void drawCallRect(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix)
	{
		// Always draws the unit rect from the FILL set, since no PolygonMode is taken.
		unitQuadrics[QuadricDrawStyle.FILL.ordinal()].qRectUnit.render(gl, context, state, mvMatrix, projMatrix);
	}

	public void drawCallSphere(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix,
			PolygonMode mode, float size)
	{
		// The style returned by convertDrawStyle chooses which cached sphere is drawn, and size
		// goes to render unchanged.
		unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qSphere.render(gl, context, state, mvMatrix, projMatrix, size);
	}

	public void drawCallHemiSphere(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix,
			PolygonMode mode, float size)
	{
		unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qHemiSphere.render(gl, context, state, mvMatrix, projMatrix, size);
	}

	public void drawCallCone(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix, PolygonMode mode,
			float size)
	{
		unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qCone.render(gl, context, state, mvMatrix, projMatrix, size);
	}

	public void drawCallSolidCube(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix, float size)
	{
		// The cube is built with 1, and render receives half of size, so a size of 2 passes 1.
		unitQuadrics[QuadricDrawStyle.FILL.ordinal()].qSolidCube.render(gl, context, state, mvMatrix, projMatrix, size / 2);
	}

	public void drawCallRect(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix, double x1,
			double y1, double x2, double y2)
	{
		// The FILL set's rect gets the corners cast to float and is rebuilt on every call,
		// replacing the previous call's rect.
		C3DQuadric qr = unitQuadrics[QuadricDrawStyle.FILL.ordinal()].qRectArbitrary;
		Rect(qr, (float) x1, (float) y1, (float) x2, (float) y2);
		qr.render(gl, context, state, mvMatrix, projMatrix);
	}

	public void drawCallCylinder(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix,
			PolygonMode mode, double baseRadius, double topRadius, double height, int slices, int stacks)
	{
		// Rebuilds this style's shared cylinder from the arguments on each call, so the default
		// unit cylinder is gone after the first call.
		C3DQuadric q = unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qCylinder;
		Cylinder(q, (float) baseRadius, (float) topRadius, (float) height, slices, stacks);
		q.render(gl, context, state, mvMatrix, projMatrix);
	}

	public void drawCallDisk(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix, PolygonMode mode,
			double innerRadius, double outerRadius, int slices, int loops)
	{
		// Overwrites this style's cached disk with the caller's radii, slices and loops before
		// rendering.
		C3DQuadric q = unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qDisc;
		Disk(q, (float) innerRadius, (float) outerRadius, slices, loops);
		q.render(gl, context, state, mvMatrix, projMatrix);
	}

	public void drawCallPartialDisk(GL4 gl, C3DContext context, IImmutableState state, double[] mvMatrix, double[] projMatrix,
			PolygonMode mode, double innerRadius, double outerRadius, int slices, int loops, double startAngle, double sweepAngle)
	{
		// Overwrites this style's cached partial disk, angles included, before rendering.
		C3DQuadric q = unitQuadrics[C3DQuadric.convertDrawStyle(mode).ordinal()].qPartialDisc;
		PartialDisk(q, (float) innerRadius, (float) outerRadius, slices, loops, (float) startAngle, (float) sweepAngle);
		q.render(gl, context, state, mvMatrix, projMatrix);
	}

	@Override
	public void dispose(GL4 gl)
	{
		// Visits every style ordinal the constructor filled and disposes all nine quadrics of each
		// set.
		for (QuadricDrawStyle ds : QuadricDrawStyle.values())
		{
			UnitQuadrics uq = unitQuadrics[ds.ordinal()];
			uq.qDisc.dispose(gl);
			uq.qCylinder.dispose(gl);
			uq.qCone.dispose(gl);
			uq.qSphere.dispose(gl);
			uq.qRectUnit.dispose(gl);
			uq.qRectArbitrary.dispose(gl);
			uq.qSolidCube.dispose(gl);
			uq.qPartialDisc.dispose(gl);
			uq.qHemiSphere.dispose(gl);
		}
	}

}
