/*
 * Each test opens a preferences object on its own numbered node, creates, applies, renames or
 * removes bookmarks and cameras, and drains the SWT queue. It then opens a second object on the
 * same node and checks what was stored. The numbered nodes are removed after the class, so one run
 * leaves no bookmarks for the next.
 */
package org.welrano.lib3d2.state;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Display;
import org.junit.AfterClass;
import org.junit.Test;
import org.welrano.lib3d2.preferences.C3DJavaPreferences;
import org.welrano.lib3d2.state.C3DBookmarks.Bookmark;
import org.welrano.lib3d2.state.C3DCameras.Camera;
import org.welrano.math.Vector3D;
import org.welrano.util.TextUtilities;

/**
 * Bookmarks and cameras on java.util.prefs, read back by a new preferences object over the same
 * node as after a restart. Needs an X display (the lists are re-set through Display.asyncExec).
 */
public class BookmarksTest {
	/**
	 * The nanoTime suffix gives each run its own node names, so bookmarks left by an earlier run
	 * are never read back.
	 */
	static final String KEY = "_bookmarksTest" + System.nanoTime();

	/** A new preferences object on the node of test n, as after a restart. */
	static C3DJavaPreferences open(int n) throws Exception {
		// getDeclaredConstructor with setAccessible reaches the String constructor whatever its
		// visibility, so each call builds a fresh object instead of sharing one.
		Constructor<C3DJavaPreferences> c = C3DJavaPreferences.class.getDeclaredConstructor(String.class);
		c.setAccessible(true);
		return c.newInstance(KEY + n);
	}

	/**
	 * Handles only events already queued, including Display.asyncExec runnables, and returns as
	 * soon as readAndDispatch reports nothing more; it never sleeps.
	 */
	static void pump() {
		while (Display.getDefault().readAndDispatch());
	}

	@AfterClass
	public static void removeNodes() throws Exception {
		// n runs from 1 to 3 to match open(1), open(2) and open(3) below; removeNode deletes each
		// node with everything under it.
		for (int n = 1; n <= 3; n++)
			Preferences.userNodeForPackage(C3DJavaPreferences.class).node(TextUtilities.cleanForPrefsKeyNew(KEY + n)).removeNode();
	}

	/** New bookmark as BookmarkMenu makes it: the camera's state, the camera as parent. */
	static void make(C3DJavaPreferences prefs, String name, Camera cam) {
		// get adds the bookmark when the name is new, unlike getNoAdd.
		Bookmark b = prefs.getBookmarks().get(name);
		b.set(cam);
		b.setParentCamera(cam);
	}

	@Test
	public void makeApplyRenameRemoveAndReload() throws Exception {
		C3DJavaPreferences prefs = open(1);
		Camera cam = prefs.getCameras().get(C3DCameras.Defaults.Perspective.name());
		cam.setTranslate(new Vector3D(1, 2, 3));
		make(prefs, "one", cam);
		make(prefs, "two", cam);
		cam.setTranslate(new Vector3D(7, 8, 9));
		// Copying the bookmark back moves the camera from (7, 8, 9) to the stored (1, 2, 3).
		cam.set(prefs.getBookmarks().get("one")); // applied as C3DContext.applyCameraState does
		assertEquals(new Vector3D(1, 2, 3), cam.getTranslateWC());
		// Runs the queued list updates before the removal and rename change the list again.
		pump();
		prefs.getBookmarks().remove("two");
		prefs.getBookmarks().rename("one", "first");

		C3DJavaPreferences restarted = open(1);
		// "two" was removed and "one" renamed, so only "first" is left after the reload.
		assertArrayEquals(new String[] { "first" }, restarted.getBookmarks().getNames());
		Bookmark first = restarted.getBookmarks().getNoAdd("first");
		assertEquals(new Vector3D(1, 2, 3), first.getTranslateWC());
		// The parent camera is stored by name, so the bookmark still matches the reloaded
		// Perspective camera and not Top.
		assertTrue(first.isFrom(restarted.getCameras().getNoAdd(C3DCameras.Defaults.Perspective.name())));
		assertFalse(first.isFrom(restarted.getCameras().getNoAdd(C3DCameras.Defaults.Top.name())));
		restarted.getBookmarks().remove("first"); // the last one
		// Removing the last bookmark leaves an empty name array, also on a fresh object.
		assertEquals(0, open(1).getBookmarks().getNames().length);
	}

	@Test
	public void homeBookmarksAndNamesStayApartAndFollowARenamedCamera() throws Exception {
		C3DJavaPreferences prefs = open(2);
		Camera a = prefs.getCameras().get("A"), b = prefs.getCameras().get("B");
		a.setTranslate(new Vector3D(1, 0, 0));
		make(prefs, "A", a); // camera A's Home
		make(prefs, "onB", b);
		// A bookmark without a parent camera; the next two asserts show it is listed for every
		// camera.
		prefs.getBookmarks().get("anywhere");
		a.setTranslate(new Vector3D(5, 0, 0)); // the camera moves on, its Home stays
		assertEquals(Arrays.asList("A", "anywhere"), names(prefs.getBookmarks().getAllFrom(a)));
		assertEquals(Arrays.asList("onB", "anywhere"), names(prefs.getBookmarks().getAllFrom(b)));
		// renamed as on View3DCamerasPage
		prefs.getCameras().rename("B", "B2");
		// Both bookmarks from b are stored again, so they record B2 as their parent; isFrom(b)
		// still holds because b is the same renamed object.
		for (Bookmark bm : prefs.getBookmarks().getAll())
			if (bm.isFrom(b))
				bm.storeIfHasParent();
		assertEquals(Arrays.asList("onB", "anywhere"), names(prefs.getBookmarks().getAllFrom(b)));
		pump();

		// Bookmark "A" kept x = 1 while camera "A" moved on to x = 5, so a Home bookmark and its
		// camera are stored apart.
		C3DJavaPreferences restarted = open(2);
		assertEquals(1, restarted.getBookmarks().getNoAdd("A").getTranslateWC().x(), 0);
		assertEquals(5, restarted.getCameras().getNoAdd("A").getTranslateWC().x(), 0);
		assertEquals(Arrays.asList("onB", "anywhere"), names(restarted.getBookmarks().getAllFrom(restarted.getCameras().getNoAdd("B2"))));
	}

	/**
	 * Keeps the order in which the collection yields the bookmarks, which the list asserts depend
	 * on.
	 */
	static List<String> names(Collection<Bookmark> bookmarks) {
		return bookmarks.stream().map(Bookmark::getName).collect(Collectors.toList());
	}

	@Test
	public void unnamedStateStaysOutOfTheList() throws Exception {
		C3DJavaPreferences prefs = open(3);
		prefs.getBookmarks().get("kept");
		// A state added with no name is not listed by getNames or getAll, and it is not written
		// out, as the reload below shows.
		prefs.getBookmarks().addState(null, null);
		assertArrayEquals(new String[] { "kept" }, prefs.getBookmarks().getNames());
		assertEquals(1, prefs.getBookmarks().getAll().size());
		pump();
		assertArrayEquals(new String[] { "kept" }, open(3).getBookmarks().getNames());
	}
}
