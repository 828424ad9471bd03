package org.welrano.lib3d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.C3DTranslate;
import org.welrano.lib3d2.ui.RenderModeActions;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.threads.Exec;
import org.welrano.ui.hid.UIProjection;

/**
 * Camera navigation and framing on a view in an SWT shell, built as C3DShell builds it. Needs an
 * X display (Xvfb).
 */
public class NavigationTest {
	static Shell shell;
	static C3DOnscreen view;

	@BeforeClass
	public static void openView() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		C3DScene scene = new C3DScene();
		scene.createUnits();
		scene.getSceneRoot().add(new C3DTranslate(0, 0, 0));
		view = new C3DOnscreen(shell, SWT.NONE, scene);
		RenderModeActions.createToolbar(null, view);
		shell.setSize(300, 150);
		shell.open();
		SnapshotTest.pump(() -> false, 300);
	}

	@AfterClass
	public static void closeView() {
		shell.dispose();
	}

	static C3DCameras.Camera camera() {
		// the view's camera choice is stored between runs: start from the perspective camera
		C3DContext ctx = view.getC3DContext();
		ctx.setCamera(ctx.getPreferences().getCameras().get(C3DCameras.Defaults.Perspective.name()));
		C3DCameras.Camera cam = ctx.getCamera();
		SnapshotTest.pump(() -> !cam.cameraKF.isRunning(), 2000);
		cam.flushAnimation();
		// the view's camera is stored between runs: start from the standard lens
		cam.perspective = true;
		cam.angleOfView = 54.43f;
		return cam;
	}

	static void assertNear(Vector3D expected, Vector3D actual, double eps) {
		assertEquals(expected + " != " + actual, 0, expected.sub(actual).length(), eps);
	}

	/** Where a point in render coordinates shows in the view, in GL pixels */
	static float onScreenX(Vector3Df p) {
		view.doRedrawSync();
		return view.getC3DContext().mapToViewport(p).getScreenPos().getGL().x();
	}

	@Test
	public void gesturesRotatePanAndZoomAroundThePointOfInterest() {
		C3DCameras.Camera cam = camera();
		cam.setTranslate(new Vector3D(10, 20, 30));
		cam.getRotate().x(-30);
		cam.getRotate().y(20);
		cam.setDistance(50);
		Vector3D poi = cam.getPoIWC();

		// orbit: the angles change by the gesture, the point of interest and the distance stay
		view.addToRotation(10, -40, true);
		assertEquals(-20, cam.getRotateX(), 1e-4);
		assertEquals(-20, cam.getRotateY(), 1e-4);
		assertNear(poi, cam.getPoIWC(), 1e-6);
		assertEquals(50, cam.getTranslateWC().sub(poi).length(), 1e-6);

		// pan as the track tools call it for a drag 100 pixels to the right: the point of interest
		// follows the cursor, and the camera keeps its angles and distance
		Vector3Df p = cam.getPoI(view.getC3DContext().getRenderCore().getOrigin());
		float x = onScreenX(p);
		view.addToTracking(-100, 0, true);
		assertEquals(-20, cam.getRotateY(), 1e-4);
		assertEquals(x + 100, onScreenX(p), 0.5);

		// zoom in by a tenth of the wheel range: the distance shrinks by sqrt(50)/5 of it, towards
		// the point of interest
		poi = cam.getPoIWC();
		view.addToZoom(-0.1f, null, false, true);
		assertEquals(50 * (1 - Math.sqrt(50) / 5 * 0.1), cam.getDistance(), 1e-4);
		assertNear(poi, cam.getPoIWC(), 1e-4);
	}

	static IC3DObject object(C3DBoundingBox bb) {
		return new IC3DObject() {
			public C3DBoundingBox getBoundingBox() {
				return bb;
			}

			public int getFaceCount() {
				return 12;
			}
		};
	}

	@Test
	public void frameAllMovesTheObjectsIntoTheView() {
		C3DContext ctx = view.getC3DContext();
		C3DCameras.Camera cam = camera();
		cam.getRotate().x(-25);
		cam.getRotate().y(35);
		C3DBoundingBox a = new C3DBoundingBox(), b = new C3DBoundingBox();
		a.add(100, 0, 100);
		a.add(120, 30, 110);
		b.add(160, -5, 90);
		b.add(170, 5, 95);
		// Frame all without animation frames the view's objects at once, keeping the angles
		List<IC3DObject> objects = List.of(object(a), object(b));
		ctx.addObjects(objects);
		view.getRenderModeActions().getFrameActions().frameAll(false);
		ctx.removeObjects(objects);
		assertEquals(-25, cam.getRotateX(), 1e-4);
		view.doRedrawSync();
		// every corner is inside the view, and the boxes reach close to its border
		float w = view.getWidth() / 2, h = view.getHeight() / 2, fill = 0;
		for (C3DBoundingBox bb : new C3DBoundingBox[] { a, b }) {
			Vector3Df[] corners = C3DBoundingBox.createVertices();
			bb.getVertices(corners);
			for (Vector3Df c : corners) {
				UIProjection p = ctx.mapToViewport(c);
				float x = Math.abs(p.getScreenPos().getGL().x() / w - 1), y = Math.abs(p.getScreenPos().getGL().y() / h - 1);
				assertTrue(c + " at " + x + "," + y, x <= 1 && y <= 1 && p.getZ() > 0 && p.getZ() < 1);
				fill = Math.max(fill, Math.max(x, y));
			}
		}
		assertTrue("fill " + fill, fill > 0.7);
	}

	@Test
	public void keyFrameReachesItsStopValues() {
		Vector3D v = new Vector3D(2, 0, 0);
		KeyFrame kf = new KeyFrame(KeyFrame.Interpolation.SIGMOID);
		kf.set(v, KeyFrame.Param.TX, 6);
		kf.capture(1000, 2000);
		assertFalse(kf.interpolate(1500));
		assertEquals(4, v.c[0], 1e-9);
		assertFalse(kf.interpolate(2000));
		assertTrue(v.c[0] < 6);
		assertTrue(kf.interpolate(2001));
		kf.set();
		assertEquals(6, v.c[0], 0);

		// a key frame of no length lands on its stop value
		KeyFrame now = new KeyFrame(KeyFrame.Interpolation.LINEAR);
		now.set(v, KeyFrame.Param.TX, 3);
		now.capture(1000, 1000);
		now.interpolate(1000);
		assertEquals(3, v.c[0], 0);

		// an animated camera change on the view ends exactly at its target
		C3DCameras.Camera cam = camera();
		C3DCameraState target = cam.newCameraState();
		target.setTransX(cam.getTransX() + 7);
		target.setRotateY(cam.getRotateY() + 30);
		view.getC3DContext().applyCameraState(target, Exec.ASYNC);
		SnapshotTest.pump(() -> !cam.cameraKF.isRunning() && !view.isAnimationRunning(), 3000);
		assertEquals(target.getTransX(), cam.getTransX(), 1e-6);
		assertEquals(target.getRotateY(), cam.getRotateY(), 1e-4);
	}

	@Test
	public void emptyAndTinyBoxesAreFramedFromADistance() {
		C3DContext ctx = view.getC3DContext();
		C3DCameras.Camera cam = camera();
		cam.setDistance(40);
		// nothing to frame: a box around the origin as large as the camera distance
		ctx.frame(new ArrayList<>(), Exec.SYNC);
		assertNear(new Vector3D(0, 0, 0), cam.getPoIWC(), 1e-3);
		double empty = cam.getDistance();
		assertTrue(empty > 40);

		// a point-sized box is grown to one unit on each side unless asked not to
		C3DBoundingBox tiny = new C3DBoundingBox();
		tiny.add(5, 5, 5);
		tiny.add(5.001f, 5, 5);
		ctx.frame(new ArrayList<>(List.of(tiny)), Exec.SYNC);
		double grown = cam.getDistance();
		assertNear(new Vector3D(5.0005, 5, 5), cam.getPoIWC(), 1e-3);
		ctx.frame(new ArrayList<>(List.of(tiny)), Exec.SYNC, false);
		assertTrue(grown > 2 && cam.getDistance() < grown / 10);
	}
}
