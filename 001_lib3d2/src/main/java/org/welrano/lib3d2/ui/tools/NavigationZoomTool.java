/*
 * Zooms the 3D camera by a vertical drag. begin picks a zoom direction, saves the camera's start
 * position and distance, and takes a reference distance from the first object or terrain hit under
 * the cursor. Each drag moves the camera from that saved start along the direction by a nonlinear
 * function of the drag. end hides the pivot icon and recomputes the camera distance. begin must
 * run before drag, because drag reads the fields it fills, and the pivot icon's screen point and
 * distance are shared by all three calls.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DObjectSet;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.IntersectionInfo;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * The Zoom navigation tool. This tool calculates the zoom distance when it
 * begins and moves the camera along the zoom direction while dragging.
 */
public final class NavigationZoomTool extends AbstractDraggingTool<IUndoContext> {
	private Vector3Df zoomDir = new Vector3Df();
	private double initialZoomDistance = 0;
	private double initialCamDistance = 0;
	private Vector3D initialCamPos = new Vector3D();
	private UIVector pivotIcon;
	private double pivotIconDist;
	
	public NavigationZoomTool() {
		corresponding_tool = ITarget.SuggestedTool.NAV_ZOOM;
		updateCamDistanceOnBegin = UpdateCamDistance.IF_ARROW_PRESSED;
		useRelativeMotion = false;
	}

	@Override
	public boolean begin(UIVector initial) {
		// Refuses to start when the model cannot supply the object set that getObjectSet casts to.
		if (!(td.getModel() instanceof IC3DObjectSetProvider)) return false;
		super.begin(initial);

		final C3DCameras.Camera cam = c3dctx.getCamera();
		initialCamPos.set(cam.getTranslateWC());
		initialCamDistance = cam.getDistance();
		// A negative wheel delta zooms along the view axis with the pivot at the viewport centre;
		// otherwise the zoom runs through the cursor point.
		if (td.getOptions().mouseWheelDelta() < 0) {
			zoomDir.set(cam.getNegatedViewVector());
			zoomDir.mulEq(-1);
			pivotIcon = c3dctx.getSize().mul(0.5f);
		}
		else {
			c3dctx.getCameraEyeToCameraPlaneDirection(initial, zoomDir);
			pivotIcon = this.initial;
		}
		final IntersectionInfo inter = new IntersectionInfo();
		Vector3Df pos = new Vector3Df();
		Vector3Df dir = new Vector3Df();
		c3dctx.getViewRay(initial, pos, dir);
		NavigationUtilities.calculateObjectsIntersection(c3dctx, getObjectSet(), initial,
				pos, dir, inter);
		c3dctx.calculateTerrainIntersection(pos, dir, true, false, inter);

		final Vector3Df camPos = cam.getTranslate(c3dctx.getRenderCore().getOrigin());
		// no intersection means
		// we can zoom to infinite
		// distance, but it will be
		// clipped by a fixed
		// value.
		initialZoomDistance = Double.MAX_VALUE;
		// Depth of the hit along the view axis; both intersection calls write into the same inter.
		if (inter.pos != null) {
			initialZoomDistance = -inter.pos.sub(camPos).dot(cam.getNegatedViewVector());
		}

		// Keeps the reference between a quarter and the whole camera distance: at distance 100, no
		// hit gives 100 and a hit at depth 10 gives 25.
		initialZoomDistance = MathUtilities.clamp(0.25 * cam.getDistance(), 1.0 * cam.getDistance(),
				initialZoomDistance);

		pivotIconDist = initialZoomDistance;
		togglePivotIcon(true);

		redrawScene(td);
		
		return true;
	}


	@Override
	public void drag(UIVector currentPos) {
		final C3DCameras.Camera cam = c3dctx.getCamera();

		double dir = dy(currentPos);
		double relDragY;

		// sensitiveness
		relDragY = dir / (0.2 * c3dctx.getSize().getGL().y());

		double nonlinearZoomDist;
		// relDragY -0.5 gives -0.5*(1+1) = -1, while +0.5 gives (sqrt(5)-1)*0.25 ≈ 0.31, so the
		// negative side grows faster.
		if (relDragY < 0) {
			nonlinearZoomDist = relDragY * (1 - 2 * relDragY);
		}
		else {
			nonlinearZoomDist = Math.sqrt(1 + 4 * relDragY / 0.5);
			// reduce speed
			nonlinearZoomDist = (nonlinearZoomDist - 1) * 0.5 / 2;
		}

		double zoomDist = nonlinearZoomDist * initialZoomDistance;

		// In orthogonal view the zoom is capped so the camera distance stays at least 0.1.
		if (zoomDist > initialCamDistance - 1f / 10 && cam.getOrthogonalView()) {
			zoomDist = initialCamDistance - 1f / 10;
		}

		double dot = zoomDir.dot(cam.getNegatedViewVector());
		// Dividing by the dot product moves the camera exactly zoomDist along the view axis, even
		// when zoomDir is oblique.
		double scale = -zoomDist / dot;

		Vector3D pos = cam.getTranslateWC();
		// Computed from the saved start, so repeated drags do not accumulate.
		pos.set(initialCamPos.x() + scale * zoomDir.x(), initialCamPos.y() + scale * zoomDir.y(),
				initialCamPos.z() + scale * zoomDir.z());

		cam.setDistance(checkDistanceRangeAndReplace(initialCamDistance - zoomDist,
				initialCamDistance));
		pivotIconDist = checkDistanceRangeAndReplace(initialZoomDistance - zoomDist,
				initialCamDistance);

		togglePivotIcon(true);
		getCamNav().fireCam(false);

		super.drag(currentPos);
	}

	private static double checkDistanceRangeAndReplace(double distance, double replacement) {
		// Values outside [0.1, MAX_DISTANCE] yield the replacement, not a clamped value.
		if (distance < 1f / 10 || distance > C3DCameraState.MAX_DISTANCE) return replacement;
		return distance;
	}


	@Override
	public void end(UIVector current) {
		togglePivotIcon(false);
		NavigationUtilities.calcAndSetCameraDistance(c3dctx, td);
		super.end(current);
		redrawScene(td);
	}

	private void togglePivotIcon(boolean on) {
		if (on) {
			td.getRenderUnit().showPivotIcon(c3dctx, pivotIcon, pivotIconDist);
		}
		else {
			td.getRenderUnit().hidePivotIcon();
		}
	}

	private C3DObjectSet getObjectSet() {
		return ((IC3DObjectSetProvider) td.getModel()).getC3DObjectSet();
	}
}
