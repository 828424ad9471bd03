package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.snapper.RotateSnapTargets;
import org.welrano.lib3d2.snapper.RotateSnapper;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;

/**
 * Ring handle that rotates the transform around a single axis.
 */
public class UI3DRotateHandle extends UI3DAbstractAffineHandle {
	/**
	 * Handle radius before scaling by the uniform screen scale.
	 */
	public static final float RADIUS = 94f;

	private static final float ANGLE_STEP_DEG = 5f;
	/**
	 * 360 / 5 gives 72 steps of 5 degrees for quantize.
	 */
	protected static final int ANGLE_SUBDIV = Math.round(360 / ANGLE_STEP_DEG);

	protected final UI3DRotateAxis axis;
	/**
	 * normalized direction from the handle center to the hit point, in render space
	 */
	protected final Vector3Df start = new Vector3Df();
	/**
	 * rotation around the axis when the handle was hit
	 */
	protected float alpha = 0f;

	private Vector3Df snappedDir = null;

	protected float startAngle = 0f;
	/**
	 * Degrees between the exact hit direction and the quarter that computeStartAngle rounded it
	 * to. snap subtracts it so snapped angles refer to the rounded quarter.
	 */
	private float startOffsetAngle = 0f;

	/**
	 * direction0 turned back by the rounded start quarter, in object space. snap rotates it by the
	 * current angles to find the direction that would be snapped.
	 */
	private Vector3Df startLocalDir = new Vector3Df();

	/**
	 * Features the rotation may snap to.
	 */
	protected RotateSnapTargets snapTargets = null;

	public UI3DRotateHandle(UI3DComponent root, UI3DRotateAxis axis) {
		super(root);
		this.axis = axis;
		// Snaps to every feature kind except adjacent faces.
		snapTargets = new RotateSnapTargets()
				.snapToAll()
				.dontSnapTo(RotateSnapTargets.RotateSnapTarget.ADJACENT_FACES);
	}

	private void setupSnapper(AbstractToolDispatcher<?> tool) {
		Matrix4x4f m = component.getRoot().getTransform().getBasis().copy();
		// place the basis at the transform origin in render space
		Vector3Df t = component.getRoot().getTransform().getOriginInRenderSpace();
		m.m03 = t.c[0];
		m.m13 = t.c[1];
		m.m23 = t.c[2];
		// The axis ordinal tells the snapper which rotation axis the features are collected for.
		tool.getRotateSnapper().updateSnapTargetFeatures(tool, snapTargets, m, this.axis.ordinal());
	}

	@Override
	public float intersects(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos, float maxDist) {
		if (!isEnabled()) {
			return Float.MAX_VALUE;
		}

		// Rings seen nearly edge-on are not pickable. This is the same 0.1 threshold at which
		// render skips them.
		if (getAlpha(ctx) < 0.1f) {
			return Float.MAX_VALUE;
		}

		Vector3Df o = new Vector3Df();
		float radius = calcHandle(ctx, o);

		Vector3Df axisRenderSpace = directionToRenderSpace(axis.axis, null);
		// map into plane under given handle at given center with given radius
		Vector3Df q = ctx.mapToRenderCoordinatesPlanar(pos, axisRenderSpace, -axisRenderSpace.dot(o));
		if (q == null) {
			return Float.MAX_VALUE;
		}
		// Distance from the center as a fraction of the radius. Only the band just outside the
		// circle counts: with axis.deltaRadius 0.1 and radius 94, hits lie between 94 and 103.4
		// render units.
		float deltaRadius = q.distance(o) / radius;
		if (!(deltaRadius < 1 + axis.deltaRadius && deltaRadius > 1)) {
			return Float.MAX_VALUE;
		}

		// start in render space
		q.sub(o, start);
		// Normalized so that dot products with it in computeRotationAngle are cosines.
		start.normalize();

		// current rotation
		alpha =
				component.getRoot().getTransform().r().c[axis.ordinal()];

		// The result is the hit point's depth along the view direction, so nearer rings win when
		// hits overlap.
		return -ctx.getCamera().getNegatedViewVector().dot(q);
	}

	/**
	 * Done immediately before drags start
	 */
	@Override
	public void begin(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos) {
		// reset the start angle and offset angle for each new drag
		startAngle = computeStartAngle();

		// computeStartAngle above reads start, which intersects set. It also sets startLocalDir
		// and startOffsetAngle, which snap needs during the drag.
		super.begin(ctx, tool, pos);

		// Snap features are taken from the transform as it stands when the drag starts.
		setupSnapper(tool);
	}

	@Override
	public void end(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos) {
		snappedDir = null;
		tool.getRotateSnapper().unsnap(tool);
		super.end(ctx, tool, pos);
	}

	@Override
	public void drag(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector pos) {
		Vector3Df o = new Vector3Df();
		calcHandle(ctx, o);

		Vector3Df axisRenderSpace = directionToRenderSpace(axis.axis, null);
		// map into plane under given handle at given center with given radius
		Vector3Df q = ctx.mapToRenderCoordinatesPlanar(pos, axisRenderSpace, -axisRenderSpace.dot(o));
		if (q == null) {
			return;
		}

		// q becomes the unit direction from the handle center to the cursor.
		q.sub(o, q);
		q.normalize();

		// Signed angle from the hit direction, in -180 to 180; adding alpha makes it the absolute
		// rotation.
		float angle = computeRotationAngle(q, axisRenderSpace);
		angle += alpha;
		angle = snap(tool, angle);

		// apply rotation quantization
		if (snappedDir == null) {
			// only quantize if not snapped
			if (isDiscreteAnglesEnabled(tool.getOptions())) {
				// The offset from the rotation at hit time is quantized, not the absolute angle.
				// For example, alpha 12 with a 7 degree drag gives quantize(7, 72) = 5, so the
				// result is 17.
				angle -= alpha;
				angle = quantize(angle, ANGLE_SUBDIV);
				angle += alpha;
			}
		}
		// q is reused to carry the full rotation; only the edited axis component is replaced.
		q.set(component.getRoot().getTransform().r());
		q.c[axis.ordinal()] =
				angle;
		component.getRoot().getTransform().r(q);
	}

	@Override
	protected float getAlphaPreNode() {
		// Opaque while this axis is rotated away from zero, otherwise 0.3.
		return getRot() != 0f ? 1f : 0.3f;
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, float a, MatricesStack mvpStack, IRenderer.IImmutableState renderState) {
		if (!needsRendering()) {
			return;
		}
		// This local alpha hides the field alpha, which is the rotation at hit time.
		float alpha = getAlpha(ctx) * a;

		// This local hides the field; the field is passed separately as this.selected.
		boolean selected = true;
		renderState = ctx.getRenderer().setBlendOn(renderState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

		// disk
		IRenderer.IImmutableState stateSolid = calcColor(ctx.getRenderer(), axis.color, alpha, isEnabled(), this.selected, selected, renderState);
		render(gl, ctx, false, mvpStack, IRenderer.PolygonMode.FILL, stateSolid);

		IRenderer.IImmutableState stateWire = ctx.setThickLinesShader(gl, stateSolid, ctx.lineWidth, false);
		IRenderer.IImmutableState stateWire2 = calcColor(ctx.getRenderer(), axis.wireframeColor, alpha, isEnabled(), this.selected, selected, stateWire);
		render(gl, ctx, true, mvpStack, IRenderer.PolygonMode.LINE, stateWire2);
	}

	/**
	 * Visibility of the handle depending on the view angle onto its axis.
	 */
	float getAlpha(C3DContext ctx) {
		return getAlpha(ctx, axis.axis, true, 0.666f * FADE_ANGLE);
	}

	void render(GL4 gl, C3DContext ctx, boolean wireframe, MatricesStack mvpStack, IRenderer.PolygonMode renderMode, IRenderer.IImmutableState renderState) {
		// fade out flat rings
		if (getAlpha(ctx) < 0.1f) {
			return;
		}

		Vector3Df center = new Vector3Df();
		float length = calcHandle(ctx, center);

		mvpStack.getMv().pushMatrix();

		// position in object space
		float[] b = new float[16];
		component.getRoot().getTransform().getBasis().toArrayColumnFirst(b);

		mvpStack.getMv().translate(center.c[0], center.c[1], center.c[2]);
		mvpStack.getMv().multMatrix(b);

		// X, then Y, then Z, the same order in which snap builds its matrix, so the drawn ring
		// matches the snapped direction.
		mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[0], 1, 0, 0);
		mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[1], 0, 1, 0);
		mvpStack.getMv().rotate(component.getRoot().getTransform().r().c[2], 0, 0, 1);

		if (axis.rotateFromX != null) {
			mvpStack.getMv().rotate(90, axis.rotateFromX.c[0], axis.rotateFromX.c[1], axis.rotateFromX.c[2]);
		}
		mvpStack.getMv().rotate(90, 0, 1, 0);

		// The ring width scales with the radius.
		float deltaRadius = length * axis.deltaRadius;
		ctx.getQuadrics().drawCallDisk(gl, ctx, renderState, mvpStack.getMvCurrent(null), mvpStack.getProjCurrent(null), renderMode, length, length + deltaRadius, 36, 1);

		if (!wireframe) {
			renderSegment(gl, ctx, length - 0.5f * deltaRadius, mvpStack, renderState);
		}

		mvpStack.getMv().popMatrix();
	}

	private float computeStartAngle() {
		// angle of the hit point measured from the zero direction, rounded to a quarter
		Vector3Df axisRenderSpace = directionToRenderSpace(axis.axis, null);
		Vector3Df start0Direction = directionToRenderSpace(axis.direction0, null);

		float exactAngle = (float) Math.toDegrees(Math.acos(MathUtilities.clamp(-1, 1, start.dot(start0Direction)))); // arccos domain is -1 to 1
		// Rounded to the nearest quarter: 130 gives 90, and 136 gives 180.
		float angle = Math.round(exactAngle / 90) * 90;

		// The sign comes from which side of the axis the cross product points.
		if (start.cross(start0Direction).dot(axisRenderSpace) < 0) {
			// counterclockwise CCW around axis
			angle = -angle;
			exactAngle = -exactAngle;
		}

		Matrix4x4f mat = new Matrix4x4f();
		mat.setRotate(-Math.toRadians(angle), axis.axis.x(), axis.axis.y(), axis.axis.z());
		mat.multiply3v(axis.direction0, startLocalDir);

		// difference between the hit point and the rounded quarter
		startOffsetAngle = exactAngle - angle;
		return angle;
	}

	/**
	 * Renders the rotated segment as a partial disk.
	 *
	 * @param radius outer radius of the segment
	 */
	private void renderSegment(GL4 gl, C3DContext ctx, float radius, MatricesStack mvpStack, IRenderer.IImmutableState renderState) {
		float rot = getRot();
		// No segment is drawn while the axis is unrotated.
		if (rot != 0f) {
			ctx.getQuadrics().drawCallPartialDisk(gl, ctx, renderState, mvpStack.getMvCurrent(null), mvpStack.getProjCurrent(null), IRenderer.PolygonMode.FILL,
					0, radius, 64, 1, startAngle, rot);
		}
	}

	float getRot() {
		return component.getRoot().getTransform().r().c[axis.ordinal()];
	}

	/**
	 * Rounds an angle in degrees to the nearest of {@code steps} divisions of the full circle, result in -180 to 180.
	 */
	public static float quantize(float f, float steps)
	{
		// Shifted to 0 to 360 so segments count from -180. With 72 steps, 179 becomes 359, rounds
		// to 72 and wraps to 0, giving -180. For inputs below -180 the remainder stays negative,
		// so the result is below -180.
		f = f + 180;
		int count = Math.round(f / 360f * steps); // number of segments
		int draw = count % (int)steps; // wrap around the full circle
		float mul = draw / steps * 360.0f; // 0-360 degree output
		mul -= 180; // shift back to -180 to 180
		return mul;
	}

	/**
	 * Snaps the given angle to a snap feature, if snapping is enabled and a feature is found.
	 *
	 * @return the snapped angle, or the given angle if nothing snapped
	 */
	private float snap(AbstractToolDispatcher<?> tool, float angle) {
		snappedDir = null;
		RotateSnapper snapper = tool.getRotateSnapper();
		if (!snapper.isEnabled(tool.getOptions())) {
			// Clears any earlier snap so that no stale feature stays active while snapping is off.
			tool.getRotateSnapper().unsnap(tool);
			return angle;
		}

		// current angles with the edited axis replaced
		Vector3Df angles = component.getRoot().getTransform().r().vec();
		angles.c[axis.ordinal()] = angle;

		// rotation matrix for these angles
		Matrix4x4f tmp = new Matrix4x4f();
		Matrix4x4f m = Matrix4x4f.identity();
		// Same X, Y, Z order as the rotations applied in render.
		m.rotate(Math.toRadians(angles.c[0]), 1, 0, 0, tmp);
		m.rotate(Math.toRadians(angles.c[1]), 0, 1, 0, tmp);
		m.rotate(Math.toRadians(angles.c[2]), 0, 0, 1, tmp);

		// the start direction rotated by these angles, in object space
		Vector3Df localDirection = m.multiply3v(startLocalDir, null);

		// Converted in place; localDirection doubles as the output vector.
		Vector3Df direction = directionToRenderSpace(localDirection, localDirection);
		Vector3Df axisRenderSpace = directionToRenderSpace(axis.axis, null);
		Vector3Df o = new Vector3Df();
		// center position of the handle
		calcHandle(tool.getC3DContext(), o);
		RotateSnapper.RotateSnapFeature feat = snapper.snap(tool, direction, o, axisRenderSpace);
		if (feat == null) {
			return angle;
		}
		snappedDir = feat.direction;

		// The feature direction becomes an angle relative to the exact hit direction. Subtracting
		// startOffsetAngle refers it to the rounded quarter that startLocalDir was built from.
		float cpDilly = computeRotationAngle(feat.direction, axisRenderSpace) + alpha - startOffsetAngle;
		// Wrapped into -180 to 180; for example, 200 becomes -160.
		if (cpDilly < -180) {
			cpDilly += 360;
		} else if (cpDilly > 180) {
			cpDilly -= 360;
		}

		return cpDilly;
	}

	/**
	 * Signed angle in degrees from the start direction to the given direction around the given axis.
	 */
	float computeRotationAngle(Vector3Df dir, Vector3Df axisRenderSpace) {
		// The clamp keeps rounding error from pushing the dot product past 1 and turning acos into
		// NaN. acos gives 0 to pi; the sign is added on the next line.
		float angle = (float) (Math.acos(MathUtilities.clamp(-1, 1, start.dot(dir)))); // arccos domain is -1 to 1
		angle = start.cross(dir).dot(axisRenderSpace) < 0 ? -angle : angle; // detect direction
		return (float) Math.toDegrees(angle);
	}

	/**
	 * Position and radius
	 *
	 * @return radius of the handle; the center in render space is written to {@code center}
	 */
	float calcHandle(C3DContext ctx, /*out*/ Vector3Df center) {
		pointToRenderSpace(component.getRoot().getTransform().t(), center);

		// Scaled by the uniform screen scale at the center, so the ring keeps its on-screen size.
		return RADIUS * getUniformScale(ctx, center);
	}

	protected boolean isDiscreteAnglesEnabled(ITarget.IToolOptions options) {
		// Requires the component to be a UI3DRotateComponent; any other component throws
		// ClassCastException.
		return ((UI3DRotateComponent) component).isDiscreteAnglesEnabled(options);
	}

}
