/*
 * Drives one onscreen view through its script-level setters and getters and checks that each value
 * reads back. The view sits in a 160x120 shell built once for the whole class. Because every test
 * shares that static view, camera moves carry over from one test to the next. The
 * point-of-interest test therefore restores the origin in a finally block, and the bookmark test
 * removes its own entries. SnapshotTest.pump runs the display loop while a test waits for a
 * condition or a time limit.
 */
package org.welrano.lib3d2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.state.RenderSettings;

/**
 * The script methods of a view in an SWT shell. Needs an X display (Xvfb).
 */
public class ScriptMethodsTest {
	static Shell shell;
	static C3DOnscreen view;

	@BeforeClass
	public static void openView() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		C3DScene scene = new C3DScene();
		scene.createUnits();
		view = new C3DOnscreen(shell, 0, scene);
		shell.setSize(160, 120);
		shell.open();
		// A condition that never holds makes the loop run the full 300 ms, so the shell is laid
		// out and shown before any test touches the view.
		SnapshotTest.pump(() -> false, 300);
	}

	@AfterClass
	public static void closeView() {
		shell.dispose();
	}

	@Test
	public void scriptMethodsGiveBackWhatWasSetAndSnapshotWritesFile() throws Exception {
		view.setCameraPosition(10, 20, 30);
		assertArrayEquals(new double[] { 10, 20, 30 }, view.getCameraPosition(), 1e-9);
		view.setCameraRotation(-30, 45, 0);
		assertArrayEquals(new float[] { -30, 45, 0 }, view.getCameraRotation(), 1e-6f);
		view.setCameraAngleOfView(50);
		assertEquals(50, view.getCameraAngleOfView(), 1e-6);
		view.setCameraPerspective(false, false);
		assertFalse(view.getCameraPerspective());
		// Perspective is switched back on because the next tests use the same view.
		view.setCameraPerspective(true, false);

		RenderSettings settings = view.getRenderSettings();
		// Picking whichever mode it is not guarantees a real change: wireframe becomes shaded,
		// anything else becomes wireframe.
		settings.mode = settings.mode == RenderSettings.RenderMode.MODE_WIREFRAME ? RenderSettings.RenderMode.MODE_SHADED : RenderSettings.RenderMode.MODE_WIREFRAME;
		// Flipping every public boolean field by reflection changes each flag without naming it,
		// so a flag added to RenderSettings is covered too.
		for (Field f : RenderSettings.class.getFields())
			if (f.getType() == boolean.class)
				f.setBoolean(settings, !f.getBoolean(settings));
		view.setRenderSettings(settings);
		RenderSettings back = view.getRenderSettings();
		// Every public field is compared, not only the booleans, and the field name is the message
		// so a failure names what did not come back.
		for (Field f : RenderSettings.class.getFields())
			assertEquals(f.getName(), f.get(settings), f.get(back));

		// a snapshot of a hidden view releases its caller; the file is written once the view shows
		File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + "script.png");
		file.deleteOnExit();
		shell.setVisible(false);
		// The call runs off the UI thread so this thread can keep dispatching display events while
		// it is pending; as a daemon it cannot keep the JVM alive if it never returns.
		Thread caller = new Thread(() -> {
			try {
				view.snapshot(file.getPath(), 64, 32);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		caller.setDaemon(true);
		caller.start();
		// Up to 5 s for the call to return while the shell is hidden; the assertion below fails if
		// it has not.
		SnapshotTest.pump(() -> !caller.isAlive(), 5000);
		assertFalse(caller.isAlive());
		shell.setVisible(true);
		// After the view shows again, waits up to 5 s for the file to have content before reading
		// its size.
		SnapshotTest.pump(() -> file.length() > 0, 5000);
		BufferedImage image = ImageIO.read(file);
		assertEquals(64, image.getWidth());
		assertEquals(32, image.getHeight());
	}

	@Test
	public void pointOfInterestRoundTripsWithMovedOrigin() {
		// An origin far from zero checks that the point of interest, set and read in world
		// coordinates, is not shifted by the origin offset.
		view.getOrigin().setOriginDirect(new double[] { 1000, -200, 50 });
		try {
			double[] poi = { 1234.5, 10, -20 };
			view.setCameraPoI(List.of(poi[0], poi[1], poi[2]));
			// The new value may appear only after events are processed, so this pumps until it
			// reads back exactly or 3 s pass; the assertion then allows 1e-6.
			SnapshotTest.pump(() -> Arrays.equals(poi, view.getCameraPoI()), 3000);
			assertArrayEquals(poi, view.getCameraPoI(), 1e-6);
		} finally {
			// A fresh double[3] is all zeros, putting the origin back for the other tests.
			view.getOrigin().setOriginDirect(new double[3]);
		}
	}

	@Test
	public void bookmarksAreRestoredByName() {
		view.setCameraPosition(1, 2, 3);
		view.addBookmark("jobview-a");
		view.setCameraPosition(4, 5, 6);
		view.addBookmark("jobview-b");
		assertTrue(view.getBookmarks().containsAll(List.of("jobview-a", "jobview-b")));
		// The position is read right after each restore with no pumping, so the restore has to
		// take effect at once.
		view.restoreBookmark("jobview-a", false);
		assertArrayEquals(new double[] { 1, 2, 3 }, view.getCameraPosition(), 1e-6);
		view.restoreBookmark("jobview-b", false);
		assertArrayEquals(new double[] { 4, 5, 6 }, view.getCameraPosition(), 1e-6);
		// The bookmarks live in the view's preferences, so both test entries are removed there by
		// name.
		view.getC3DContext().getPreferences().getBookmarks().remove("jobview-a");
		view.getC3DContext().getPreferences().getBookmarks().remove("jobview-b");
	}
}
