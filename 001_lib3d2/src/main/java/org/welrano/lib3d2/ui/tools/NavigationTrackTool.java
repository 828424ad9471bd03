/*
 * Pans the camera so that a picked point follows the pointer. begin intersects the view ray with
 * objects and terrain, picks a tracking point and plane, and initialises the CameraPointTracker.
 * drag and end ask the tracker to solve for the new pixel and then set the camera translation from
 * that solution; end also recomputes the camera distance. In relative mode each step is applied to
 * the current eye with a speed-limited factor; otherwise the whole solution is applied to the eye
 * position saved at begin.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DObjectSet;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.IntersectionInfo;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.math.Vector4D;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

/** This tool allows to shift the camera. */
public final class NavigationTrackTool extends AbstractDraggingTool<IUndoContext> {

    private CameraPointTracker tracker = new CameraPointTracker();
    /**
     * Previous tracker solution, used only in relative mode; its x and y are the two plane
     * coordinates. begin resets it to zero.
     */
    private Vector4D trackLastSolution;
    /**
     * Pixel of the previous relative step; it is updated only when a step is actually applied.
     */
    private UIVector trackLastPixel;
    /**
     * Eye position copied at begin; absolute mode offsets every solution from it.
     */
    private Vector3D trackInitialEyeInWC = new Vector3D();
    /**
     * When true, begin replaces whichever plane it chose with the X/Z plane, after the tracking
     * point has been set.
     */
    public boolean forceHorizontalPlane = false;

    public NavigationTrackTool() {
        corresponding_tool = ITarget.SuggestedTool.NAV_TRACK;
    }

    /**
     * Returns the camera position for nextPixel. The tracker's solution x and y become the track X
     * and Z inputs of getPositionAfterTracking.
     */
    private Vector3D trackingCameraMotion(UIVector nextPixel) {
        Vector4D sol = tracker.solve(c3dctx, nextPixel);
        double nextTrackX = sol.x();
        double nextTrackZ = sol.y();
        if (useRelativeMotion) {
            final C3DCameras.Camera cam = c3dctx.getCamera();
            final double dx = nextTrackX - trackLastSolution.x();
            final double dz = nextTrackZ - trackLastSolution.y();
            double dist = nextPixel.distanceSWT(trackLastPixel); // [px]
            if (dist > 0) {
                // Plane distance moved per pixel of pointer travel.
                final double speed_px_s = Math.sqrt(dx * dx + dz * dz) / dist;
                final double Dn = .2 * c3dctx.renderHost.getHeight(); // [px]
                final double Dc = cam.getDistance();
                // With k = Dc/Dn, the step length becomes dist·k·tanh(s/k), so each pixel moves at
                // most k. Example: Dc = 100 and a host height of 500 give k = 1; at s = 0.5 the
                // factor is 2·tanh(0.5) ≈ 0.92.
                final double factor = Dc / Dn / speed_px_s * Math.tanh(speed_px_s / (Dc / Dn));
                // A zero speed makes k/s infinite and tanh(0) zero, giving NaN; in that case the
                // camera stays where it is.
                if (Double.isNaN(factor)) {
                    return cam.getTranslateWC();
                }
                nextTrackX = dx * factor;
                nextTrackZ = dz * factor;
                trackLastSolution = sol;
                trackLastPixel = nextPixel;
            } else {
                return cam.getTranslateWC();
            }
            Vector3D eyeInWC = cam.getTranslateWC();
            return tracker.getPositionAfterTracking(eyeInWC, nextTrackX, nextTrackZ);
        } else {
            // The solution is treated as the total displacement since begin.
            return tracker.getPositionAfterTracking(trackInitialEyeInWC, nextTrackX, nextTrackZ);
        }
    }

    private C3DObjectSet getObjectSet() {
        return ((IC3DObjectSetProvider) td.getModel()).getC3DObjectSet();
    }

    @Override
    public boolean begin(UIVector start) {
        // super.begin runs even when this method then returns false.
        super.begin(start);
        if (!(td.getModel() instanceof IC3DObjectSetProvider)) {
            return false;
        }
        final C3DCameras.Camera cam = c3dctx.getCamera();
        // Reset the relative-mode state so the first drag measures from the start pixel.
        this.trackLastPixel = start;
        this.trackLastSolution = new Vector4D(0, 0, 0, 0);
        this.trackInitialEyeInWC.set(cam.getTranslateWC());

        Vector3D trackingPoint = null;
        // determine an initial point to track
        final IntersectionInfo info = new IntersectionInfo();
        final Vector3Df rayOrigin = new Vector3Df();
        final Vector3Df rayDirection = new Vector3Df();
        c3dctx.getViewRay(start, rayOrigin, rayDirection);
        NavigationUtilities.calculateObjectsIntersection(c3dctx,
                this.getObjectSet(), start, rayOrigin, rayDirection, info);
        // The terrain intersection is written into the same info that already holds the object
        // hit.
        c3dctx.calculateTerrainIntersection(rayOrigin, rayDirection, true, true, info);
        tracker.init(c3dctx, start);
        // A hit is accepted only if its distance is within 0.2 to 5 times the camera distance.
        // Example: with a camera distance of 100, a hit at 30 (ratio 0.3) is used, while a hit at
        // 15 (ratio 0.15) falls back to the view plane.
        if ((info.pos != null) && !(info.distance / cam.getDistance() < 0.2) && !(info.distance / cam.getDistance() > 5)) {
            trackingPoint = info.pos.toVector3D();
            final double normalAngle = MathUtilities.rad2deg(Math.acos(Math.abs(
                    info.normal.toVector3D().y())));
            final double viewAngle = MathUtilities.rad2deg(Math.acos(Math.abs(tracker.getRayDir().y())));
            // The first term is the view's elevation from horizontal in degrees, so a steep view
            // selects the X/Z plane. So does a surface whose normal is within 30° of vertical when
            // the ray is more than 5° off vertical.
            if ((90 - MathUtilities.rad2deg(Math.acos(Math.abs(cam.getNegatedViewVector().y()))) > 45)
                    || (normalAngle < 30 && viewAngle < 85)) {
                // determined intersection point is on floor area
                final Vector3Df dir = Vector3Df.X;
                final Vector3Df side = Vector3Df.Z;
                tracker.setTrackingPlane(dir, side);
            } else {
                // track "horizontally" view rays in depth of object
                final Vector3Df dir = Vector3Df.Y;
                // Side is horizontal and perpendicular to the view, so the plane is vertical and
                // faces the camera.
                final Vector3Df side = Vector3Df.Y.cross(cam.getNegatedViewVector());
                tracker.setTrackingPlane(dir, side);
            }
        } else {
            // nothing found to track
            // track in first intersection with the view plane
            trackingPoint = c3dctx.mapToViewplane(start).toVector3D();
            final Vector3Df dir = cam.getViewUpVector();
            final Vector3Df side = cam.getViewRightVector();
            tracker.setTrackingPlane(dir, side);
        }
        tracker.setTrackingPoint(trackingPoint);
        if (forceHorizontalPlane) {
            final Vector3Df dir = Vector3Df.X;
            final Vector3Df side = Vector3Df.Z;
            tracker.setTrackingPlane(dir, side);
        }
        return true;
    }

    @Override
    public void drag(UIVector end) {
        final C3DCameras.Camera cam = c3dctx.getCamera();
        try {
            // finally guarantees that allowChangeTrigger runs even if setTranslate throws; the
            // camera is then fired once through getCamNav.
            cam.preventChangeTrigger();
            cam.setTranslate(trackingCameraMotion(end));
        } finally {
            cam.allowChangeTrigger();
        }
        getCamNav().fireCam(false);
        super.drag(end);
    }

    @Override
    public void end(UIVector end) {
        // The final position is applied before the distance is recomputed from it.
        c3dctx.getCamera().setTranslate(trackingCameraMotion(end));
        NavigationUtilities.calcAndSetCameraDistance(c3dctx, td);
        super.end(end);
    }
}
