/*
 * Computes near and far clipping distances that enclose the visible scene. recalc() only sets a
 * flag, and the next updateNearFar does the work. It takes the visible objects' bounding box, adds
 * the shadow plane when shadows or SSAO are on, and adds any grid decorations. It then measures
 * distances along the view direction and widens the range. Getters assert that no requested
 * recalculation is pending.
 */
package org.welrano.lib3d2.misc;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.units.C3DGridContentUnit;
import org.welrano.lib3d2.units.IC3DRenderContentUnit;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;

public class C3DNearFar implements IC3DNearFar {

	private float near;

	private float nearPositive;

	private float far;

	private boolean recalc = false;

	public C3DNearFar() {
		near = 1f;
		far = 10000f;
		nearPositive = 1f;
	}

	@Override
	public void recalc() {
		recalc = true;
	}

	@Override
	public void updateNearFar(C3DContext context) {
		if (!recalc)
			return;

		recalc = false;
		final C3DBoundingBox bb = new C3DBoundingBox(context.getVisibleObjectsBoundingBox());

		final boolean addLight = context.hasShadows() || context.hasSSAO();
		if (addLight) {
			bb.add(context.light.calculateShadowPlane(context, bb));
		}

		// add the grid decorations bounding box into the picture
		IC3DRenderContentUnit unit = context.getRenderCore().getRenderContentUnit(C3DGridContentUnit.class);
		if (unit instanceof C3DGridContentUnit) {
			((C3DGridContentUnit) unit).addDecorationsBoundingBox(context, bb);
		}

		// Without a valid box the defaults return, and nearPositive keeps its previous value.
		if (!bb.isValid()) {
			near = 1f;
			far = 10000f;
			return;
		} else {
			final C3DCameraState camera = context.getCamera();
			Vector3Df viewD = camera.getNegatedViewVector();
			Vector3Df origin = camera.getTranslate(context.getRenderCore().getOrigin());
			// Example: a camera distance of 500 gives 5.
			this.nearPositive = (float) (camera.getDistance() / 100.);
			Vector2Df minMaxNearFar = bb.getMinMaxDistancesFrom(context, origin, viewD);
			near = minMaxNearFar.x();
			far = minMaxNearFar.y();
			// Example: distances 20..80 widen to -20..120 in perspective (delta 40) and to
			// -10..110 in orthogonal view (delta 30).
			float delta = camera.getOrthogonalView() ? (far - near) / 2f : Math.max(far, near) / 2f;
			near -= delta;
			far += delta;
			// Keeps far at least one unit beyond the positive near plane.
			if (far < nearPositive + 1)
				far = nearPositive + 1;
		}
	}

	/**
	 * Gives the near plane which is positive
	 */
	@Override
	public float getNear() {
		assert (!recalc);
		return nearPositive;
	}

	/**
	 * Gives the near plane of the scene which might be negative
	 */
	@Override
	public float getSceneNear() {
		assert (!recalc);
		return near;
	}

	@Override
	public float getFar() {
		assert (!recalc);
		return far;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("[").append(near).append("/").append(nearPositive).append(",").append(far)
				.append("]").toString();
	}
}
