package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.Matrix3x3;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.math.Vector4D;
import org.welrano.ui.hid.UIVector;

/**
 * Solves, with Cramer's rule, for the displacement within a tracking plane and
 * the distance along the view ray that correspond to a mouse position on screen.
 */
public final class CameraPointTracker
{
	private Vector3D trackPOI = new Vector3D();
	private Vector3D trackPlaneDir0inWC = new Vector3D();
	private Vector3D trackPlaneDir1inWC = new Vector3D();
	//we always need a point and a screen pixel to compute camera rays

	private UIVector trackPixel;
	private Vector3D trackDisplacementDir = new Vector3D();
	private Vector3D trackOrig = new Vector3D();
	private Vector3D trackRayDir = new Vector3D();
	private Matrix3x3 trackMat = new Matrix3x3();

	/**
	 * Must run before solve: it records the start pixel and the start ray origin and direction
	 * that solve builds on.
	 */
	public void init(final C3DContext camIn, final UIVector pixel)
	{
		trackPixel = pixel;
		camIn.getViewRay(pixel, trackOrig, trackRayDir);
	}

	public Vector4D solve(final C3DContext camIn, final UIVector pixel)
	{
		final C3DCameras.Camera cam = camIn.getCamera();
		// The displacement runs from the start ray origin to the tracked point.
		trackDisplacementDir.set(trackPOI.sub(trackOrig));
		// Perspective rays all start at the camera, so only the new direction is needed. The
		// origin returned here is discarded.
		if (cam.perspective) {
			camIn.getViewRay(pixel, new Vector3D(), trackRayDir);
		} else {
			// Orthographic rays are parallel but start at different points. The shift between the
			// start origin and the new origin is folded into the displacement.
			final Vector3D orig0 = new Vector3D();
			final Vector3D orig1 = new Vector3D();
			camIn.getViewRay(pixel, orig0, trackRayDir);
			camIn.getViewRay(trackPixel, orig1, trackRayDir);
			trackDisplacementDir.addEq(orig1).subEq(orig0);
		}

		// Columns are plane dir 0, plane dir 1 and the ray direction. Together they set up the
		// system vPl0*dir0 + vPl1*dir1 + vDist0*ray = displacement.
		trackMat.setColumnFirst(
			trackPlaneDir0inWC.x(), trackPlaneDir0inWC.y(), trackPlaneDir0inWC.z(),
			trackPlaneDir1inWC.x(), trackPlaneDir1inWC.y(), trackPlaneDir1inWC.z(),
			trackRayDir.x(), trackRayDir.y(), trackRayDir.z());

		//all operations should be done in column first ... otherwise every operation
		//is transposed, still det is same for transposition ...
		final double det = trackMat.determinant();

		trackMat.setColumnFirst(
			trackPlaneDir0inWC.x(), trackPlaneDir0inWC.y(), trackPlaneDir0inWC.z(),
			trackPlaneDir1inWC.x(), trackPlaneDir1inWC.y(), trackPlaneDir1inWC.z(),
			trackDisplacementDir.x(), trackDisplacementDir.y(), trackDisplacementDir.z());
		// Cramer's rule: replacing a column with the displacement and dividing by det gives that
		// unknown. Here the ray column is replaced, which gives the distance along the ray.
		final double vDist0 = trackMat.determinant();
		trackMat.setColumnFirst(
			trackDisplacementDir.x(), trackDisplacementDir.y(), trackDisplacementDir.z(),
			trackPlaneDir1inWC.x(), trackPlaneDir1inWC.y(), trackPlaneDir1inWC.z(),
			trackRayDir.x(), trackRayDir.y(), trackRayDir.z());
		final double vPl0 = trackMat.determinant();
		trackMat.setColumnFirst(
			trackPlaneDir0inWC.x(), trackPlaneDir0inWC.y(), trackPlaneDir0inWC.z(),
			trackDisplacementDir.x(), trackDisplacementDir.y(), trackDisplacementDir.z(),
			trackRayDir.x(), trackRayDir.y(), trackRayDir.z());
		final double vPl1 = trackMat.determinant();
		// A det near zero means the ray is nearly parallel to the plane. Forcing |denom| >= 0.001
		// with the sign of vDist0 keeps the distance from going negative. Example: det 0.0002,
		// vDist0 2 gives denom 0.001 and distance 2000.
		double denom = 0.001d;

		//we should avoid matrices which are orthogonal to the plane very closely
		if (vDist0 > 0)
			denom = Math.max(det, denom);
		else
			denom = Math.min(det, -denom);

		// Returns (plane coefficient 0, plane coefficient 1, ray distance, denominator actually
		// used).
		return new Vector4D(vPl0 / denom, vPl1 / denom, vDist0 / denom, denom);
	}

	public void setTrackingPlane(final Vector3Df dir0InWC, final Vector3Df dir1InWC)
	{
		trackPlaneDir0inWC.set(dir0InWC);
		trackPlaneDir1inWC.set(dir1InWC);
	}

	public void setTrackingPoint(final Vector3D poiInWC)
	{
		trackPOI.set(poiInWC);
	}

	/**
	 * Example: dir0 (1,0,0), dir1 (0,0,1), x_mv 2, y_mv -1 moves orig by (2,0,-1).
	 */
	public Vector3D getPositionAfterTracking(final Vector3D orig, final double x_mv, final double y_mv)
	{
		return new Vector3D(
			orig.x() + x_mv * trackPlaneDir0inWC.x() + y_mv * trackPlaneDir1inWC.x(),
			orig.y() + x_mv * trackPlaneDir0inWC.y() + y_mv * trackPlaneDir1inWC.y(),
			orig.z() + x_mv * trackPlaneDir0inWC.z() + y_mv * trackPlaneDir1inWC.z());
	}

	/**
	 * Returns the internal vector, which the next init or solve overwrites.
	 */
	public Vector3D getRayDir()
	{
		return trackRayDir;
	}
}
