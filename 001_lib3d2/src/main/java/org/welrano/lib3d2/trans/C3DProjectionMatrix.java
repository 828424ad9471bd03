/*
 * Builds a projection matrix that blends a perspective frustum and an orthographic box by the
 * ortho factor, sizing both from a field-of-view angle and a viewing distance. getHalfWidth
 * refreshes near, sceneNear, far and distance from an IC3DNearFar source when one is given, and
 * getTransform calls it first, so the frustum and ortho helpers use whatever values the last such
 * call left. Aspect is height over width and scales only the vertical bounds.
 */
package org.welrano.lib3d2.trans;

import java.text.Format;

import org.welrano.lib3d2.misc.IC3DNearFar;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.LinearInterpolation;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.util.NumberUtilities;
import org.welrano.util.TextUtilities;

public class C3DProjectionMatrix {
	private static final Format FORMATTER = TextUtilities.decimalFormatFix(6);
	// 0=persp 1=ortho
	private float ortho = 0;
	private float angle = 1; // degrees !!

	// from the center
	private float distance = 20;

	private float aspect = 1; // h:w

	// near is distance to near clip plane
	private float near = 1;
	// for 3d scene near
	private float sceneNear = 1;

	// far clipping plane
	private float far = 10000;
	private C3DCameras.Camera camera;

	public C3DProjectionMatrix() {
	}

	public C3DProjectionMatrix(C3DProjectionMatrix p) {
		this.ortho = p.ortho;
		this.angle = p.angle;
		this.distance = p.distance;
		this.aspect = p.aspect;
		this.near = p.near;
		this.sceneNear = p.sceneNear;
		this.far = p.far;
		this.camera = p.camera;
	}

	public void setCamera(C3DCameras.Camera camera) {
		this.camera = camera;
	}

	public final float ortho() {
		return ortho;
	}

	public final float angle() {
		return angle;
	}

	public final float aspect() {
		return aspect;
	}

	public final void ortho(float ortho) {
		this.ortho = ortho;
	}

	public final void angle(float angle) {
		this.angle = angle;
	}

	public final void aspect(float aspect) {
		this.aspect = aspect;
	}

	public Matrix4x4f getPerspectiveTransform(float hw, float asp) {
		// Example: hw 2 and asp 0.5 give x bounds -2..2 and y bounds -1..1 between near and far.
		Matrix4x4f f = Matrix4x4f.frustum(-hw, hw, -asp * hw, asp * hw, near, far);
		return f;
	}

	public Matrix4x4f getOrthographicTransform(float hw, float asp) {
		// Uses sceneNear for the near plane where the frustum uses near.
		return Matrix4x4f.ortho(-hw, hw, -asp * hw, asp * hw, sceneNear, far);
	}

	public Matrix4x4f getTransform(IC3DNearFar c) {
		float hw = getHalfWidth(c);
		// Below 0.01 gives pure perspective, above 0.99 pure orthographic; values between blend
		// the two matrices by ortho.
		if (ortho < .01f)
			return getPerspectiveTransform(hw, aspect);
		else if (ortho > .99f)
			return getOrthographicTransform(hw, aspect);
		else
			return LinearInterpolation.interpolate(getPerspectiveTransform(hw, aspect),
					getOrthographicTransform(hw, aspect), ortho);
	}

	public float getHalfWidth(IC3DNearFar c) {
		return getHalfWidth(c, ortho);
	}

	/**
	 * With a non-null c the clip fields and distance are overwritten, distance becoming a blend by
	 * ortho of near and the camera distance, or the stored distance without a camera. Half width
	 * is tan(angle/2) times distance: angle 60 and distance 10 give about 5.77.
	 */
	public float getHalfWidth(IC3DNearFar c, float ortho) {
		if (c != null) {
			near = c.getNear();
			sceneNear = c.getSceneNear();
			far = c.getFar();
			// recalc view distance for interpolation between ortho and pers
			float od = camera == null ? distance : (float) camera.getDistance();
			distance = LinearInterpolation.interpolate(near, od, ortho);
		}
		return (float) (Math.tan(MathUtilities.deg2rad(angle) * .5) * distance);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(ortho).append("\t");
		sb.append(FORMATTER.format(NumberUtilities.valueOf(angle))).append("\t");
		sb.append(FORMATTER.format(NumberUtilities.valueOf(distance))).append("\t");
		sb.append(FORMATTER.format(NumberUtilities.valueOf(aspect))).append("\t");
		sb.append(FORMATTER.format(NumberUtilities.valueOf(near))).append("\t");
		sb.append(FORMATTER.format(NumberUtilities.valueOf(far)));
		return sb.toString();
	}
}
