/*
 * Angle handle drawn as two small spheres on an arc of radius arcRadius around one rotation axis.
 * The spheres sit at angleReference ± angularExtent/2 degrees in the component's local frame.
 * Dragging intersects the mouse ray with the plane through the component origin perpendicular to
 * the axis. It takes the angle of that hit from angleReference and doubles it, so the dragged
 * sphere lands under the cursor; the result becomes the new extent, clamped to the limits. Picking
 * uses ray–sphere tests whose radii map a fixed screen size into render space. All instances share
 * the static scratch objects at the end of the class.
 */
package org.welrano.lib3d2.ui3d;

import static java.lang.Math.abs;
import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;
import static org.welrano.math.IntersectionUtilities.raySphere3D;
import static org.welrano.math.MathUtilities.clamp;

import com.esri.renderer.IRenderer.BlendFunc;
import com.esri.renderer.IRenderer.IImmutableState;
import com.esri.renderer.IRenderer.Mode;
import com.esri.renderer.IRenderer.PolygonMode;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.units.C3DSceneGraphContentUnit;
import org.welrano.math.IntersectionUtilities.RaySphere3DResult;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class UI3DAngleHandle extends UI3DAbstractAffineHandle {

	final UI3DRotateAxis axis;

	// in local space
	float angleReference = 0.0f;
	/**
	 * Angles are in degrees and handleScreenRadius is in viewport units. The arc radius is a
	 * local-space length.
	 */
	float angularExtent = 15.0f;
	float angleMinLimit = 0.0f;
	float angleMaxLimit = 360.0f;
	float handleScreenRadius = 5.0f;
	float arcRadius = 1.0f;

	public UI3DAngleHandle(UI3DComponent component, UI3DRotateAxis axis) {
		super(component);
		this.axis = axis;
	}

	/**
	 * Tests both spheres and returns the distance from the ray origin to the nearer first hit, or
	 * Float.MAX_VALUE if neither sphere is hit.
	 */
	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source, float dAbsoluteMax) {
		context.getViewRay(source, tmpRayO, tmpRayD);

		final float[] ds = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };

		for (int i = 0; i < ds.length; i++) {
			Vector3Df handlePosition = getHandleRenderPosition((-0.5f + i) * angularExtent);
			final float handleRadius = getHandleRenderRadius(context, handlePosition);
			raySphere3D(tmpRayO, tmpRayD, handlePosition, handleRadius, tmpResult);
			if (tmpResult.type != RaySphere3DResult.Type.NOT_INTERSECTING) {
				ds[i] = tmpResult.intersections.get(0).distance(tmpRayO);
			}
		}
		return Math.min(ds[0], ds[1]);
	}

	/**
	 * Returns the SWT screen distance from screenPos to the nearer of the two projected sphere
	 * centres.
	 */
	public float screenDistance(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector screenPos) {
		float[] ds = new float[] { Float.MAX_VALUE, Float.MAX_VALUE };
		for (int i = 0; i < ds.length; i++) {
			var vp = context.mapToViewport(getHandleRenderPosition((-0.5f + i) * angularExtent));
			ds[i] = vp.getScreenPos().distanceSWT(screenPos);
		}
		return Math.min(ds[0], ds[1]);
	}

	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source) {
		tmpHandleS.set(0.0f, 0.0f, 0.0f);
		pointToRenderSpace(tmpHandleS, tmpHandleS);
		directionToRenderSpace(axis.axis, tmpHandleD);
		// Plane offset for the plane through the pivot with normal tmpHandleD, so the pivot p
		// satisfies n·p + rayDistance = 0.
		final float rayDistance = -(tmpHandleD.dot(tmpHandleS));
		final Vector3Df hitPoint = context.mapToRenderCoordinatesPlanar(source, tmpHandleD, rayDistance);
		if (hitPoint == null) {
			return;
		}
		// Turns the hit into a direction from the pivot and expresses it in local space, where the
		// per-axis atan2 applies.
		hitPoint.sub(tmpHandleS, hitPoint);
		directionToLocalSpace(hitPoint, hitPoint);
		// clamped to prevent roll over
		double angle = clamp(0.0, 360.0, 2.0 * abs((float) Math.toDegrees(getAngleFromHandleLocalDirection(hitPoint)) - angleReference));
		if (dispatcher.getOptions().isAlternative()) {
			// With the alternative modifier the angle snaps to the rotate handle's subdivisions,
			// keeping the 0..360 range (quantize would wrap it into -180..180).
			angle = Math.round(angle * UI3DRotateHandle.ANGLE_SUBDIV / 360.0) * 360.0 / UI3DRotateHandle.ANGLE_SUBDIV;
		}
		// With the default limits, the final range is 0..360.
		setAngularExtent(clamp(angleMinLimit, angleMaxLimit, (float) angle));
	}

	@Override
	protected void render(GL4 gl, C3DContext context, float alpha, MatricesStack ms, IImmutableState state) {
		if (!isVisible()) {
			return;
		}
		state = C3DSceneGraphContentUnit.setupMode(gl, context, Mode.M_SHADED, state);
		state = context.getRenderer().setProgram(state, C3DShaderRegistry.getGLSLProgram(context.renderHost, "nvcHeadLight"));
		state = context.getRenderer().setBlendOn(state, BlendFunc.SRC_ALPHA, BlendFunc.ONE_MINUS_SRC_ALPHA);
		renderInternal(gl, context, ms, calcColor(context.getRenderer(), C3DColor.ORANGE, alpha, true, selected, false, state));
	}

	/**
	 * Moves the model-view to the pivot in render space and then applies the root transform's
	 * basis, so local sphere positions are drawn in the component's frame. Each push is matched by
	 * a pop, which restores the caller's matrix.
	 */
	void renderInternal(GL4 gl, C3DContext onContext, MatricesStack ms, IImmutableState iStateColor4) {
		if (!isVisible()) {
			return;
		}
		tmpHandleS.set(0.0f, 0.0f, 0.0f);
		pointToRenderSpace(tmpHandleS, tmpHandleS);
		ms.getMv().pushMatrix();
		component.getRoot().getTransform().getBasis().toArrayColumnFirst(mat);
		ms.getMv().translate(tmpHandleS.c[0], tmpHandleS.c[1], tmpHandleS.c[2]);
		ms.getMv().multMatrix(mat);
		renderHandle(gl, onContext, ms, iStateColor4, -0.5f * angularExtent);
		renderHandle(gl, onContext, ms, iStateColor4, 0.5f * angularExtent);
		ms.getMv().popMatrix();
	}

	/**
	 * Each case is the inverse of the coordinate layout in getHandleLocalPosition. For the X axis,
	 * for example, position (0, cos θ, sin θ) gives atan2(sin θ, cos θ) = θ.
	 */
	private double getAngleFromHandleLocalDirection(Vector3Df d) {
		switch (axis) {
		case X:
			return (atan2(d.z(), d.y()));
		case Y:
			return (atan2(d.x(), d.z()));
		case Z:
			return (atan2(d.y(), d.x()));
		default:
			return (0.0);
		}
	}

	/**
	 * Places the point on a circle in the plane perpendicular to the axis. Returns null for an
	 * axis value not handled by the switch.
	 */
	private Vector3Df getHandleLocalPosition(float angle) {
		double radians = toRadians(angleReference + angle);
		double x = arcRadius * cos(radians);
		double y = arcRadius * sin(radians);
		switch (axis) {
		case X:
			return new Vector3Df(0.0, x, y);
		case Y:
			return new Vector3Df(y, 0.0, x);
		case Z:
			return new Vector3Df(x, y, 0.0);
		default:
			return null;
		}
	}

	/**
	 * Converts a freshly allocated local position in place, so no shared vector is overwritten.
	 */
	private Vector3Df getHandleRenderPosition(float angle) {
		Vector3Df handlePosition = getHandleLocalPosition(angle);
		return pointToRenderSpace(handlePosition, handlePosition);
	}

	private float getHandleRenderRadius(C3DContext context, Vector3Df renderPosition) {
		return context.mapViewportToRenderScale(renderPosition, handleScreenRadius);
	}

	private void renderHandle(GL4 gl, C3DContext onContext, MatricesStack ms, IImmutableState iStateColor4, float angle) {
		Vector3Df handlePosition = getHandleLocalPosition(angle);
		ms.getMv().pushMatrix();
		ms.getMv().translate(handlePosition.x(), handlePosition.y(), handlePosition.z());
		// The translate above has already consumed the local coordinates, so converting
		// handlePosition in place here does not affect the drawn position.
		float handleRadius = getHandleRenderRadius(onContext, pointToRenderSpace(handlePosition, handlePosition));
		onContext.getQuadrics().drawCallSphere(gl, onContext, iStateColor4, ms.getMvCurrent(null), ms.getProjCurrent(null), PolygonMode.FILL, handleRadius);
		ms.getMv().popMatrix();
	}

	public UI3DRotateAxis getAxis() {
		return axis;
	}

	public float getAngularExtent() {
		return angularExtent;
	}

	public void setAngularExtent(float angularExtent) {
		this.angularExtent = angularExtent;
	}

	public float getAngleReference() {
		return angleReference;
	}

	public void setAngleReference(float angleReference) {
		this.angleReference = angleReference;
	}

	/**
	 * The values are stored as given and only applied when drag clamps the extent.
	 */
	public void setAngleLimits(float min, float max) {
		this.angleMinLimit = min;
		this.angleMaxLimit = max;
	}

	public void setHandleScreenRadius(float handleScreenRadius) {
		this.handleScreenRadius = handleScreenRadius;
	}

	public float getHandleScreenRadius() {
		return handleScreenRadius;
	}

	public void setArcRadius(float arcRadius) {
		this.arcRadius = arcRadius;
	}

	/**
	 * Static scratch objects shared by every instance. drag, intersects and renderInternal
	 * overwrite them, so these calls must not run concurrently.
	 */
	private static final Vector3Df tmpHandleS = new Vector3Df();
	private static final Vector3Df tmpHandleD = new Vector3Df();
	private static final Vector3Df tmpRayO = new Vector3Df();
	private static final Vector3Df tmpRayD = new Vector3Df();
	private static final RaySphere3DResult tmpResult = new RaySphere3DResult();
	private static final float mat[] = new float[16];
}
