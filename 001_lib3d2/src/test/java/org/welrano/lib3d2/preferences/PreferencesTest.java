/*
 * Runs one onscreen view on its own java.util.prefs node, named by KEY, so values written here
 * stay away from other settings. Values go in either straight into the store or through the view,
 * light, bookmarks and cameras pages. pump then dispatches pending events so the listeners carry
 * each change to the view's context, whose background colour and light are checked. field, enter
 * and find walk the SWT control tree, to type into an inspector field by its label or to reach the
 * first matching control. Tests that build a page first make prefs the current preferences. After
 * the class, the previous current preferences are restored and the node is removed.
 */
package org.welrano.lib3d2.preferences;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.welrano.lib3d2.preferences.PreferenceConstants.*;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.caf.I18Ncaf;
import org.welrano.inspectors.Inspector;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.math.Vector3D;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.TextUtilities;

/**
 * A view in an SWT shell (needs an X display) on its own java.util.prefs node: the main store
 * and the pages that edit it drive the view through the preference listeners.
 */
public class PreferencesTest {
	/**
	 * The nanoTime suffix makes the node name new on each run.
	 */
	static final String KEY = "_preferencesTest" + System.nanoTime();
	static Shell shell;
	static C3DJavaPreferences prefs;
	static C3DContext ctx;
	/**
	 * Captured when the class loads, before any test calls setCurrentPrefs, and restored in
	 * closeView.
	 */
	static IC3DPreferencesCallback previous = PreferenceConstants.getCurrentPrefs();

	@BeforeClass
	public static void openView() {
		prefs = C3DJavaPreferences.get(KEY);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		C3DScene scene = new C3DScene();
		scene.createUnits();
		// The view is built on prefs, so changes to that store below reach ctx through its
		// listeners.
		ctx = new C3DOnscreen(shell, 0, scene, true, prefs).getC3DContext();
		shell.setSize(160, 120);
		shell.open();
		pump();
	}

	@AfterClass
	public static void closeView() throws Exception {
		shell.dispose();
		PreferenceConstants.setCurrentPrefs(previous);
		// removeNode deletes the test node and all its children from the user preference tree; the
		// node is found by KEY after TextUtilities.cleanForPrefsKeyNew.
		Preferences.userNodeForPackage(C3DJavaPreferences.class).node(TextUtilities.cleanForPrefsKeyNew(KEY)).removeNode();
	}

	static void pump() {
		while (Display.getDefault().readAndDispatch());
	}

	@Test
	public void colourAndLightSetInTheStoreReachTheView() {
		IPreferenceStore store = prefs.getStore();
		PreferencesUtilities.set(store, PC_3D_BACKGROUND_COLOR, new RGB(10, 20, 30));
		PreferencesUtilities.set(store, PF_3D_LIGHT_LAT, 33f);
		PreferencesUtilities.set(store, PF_3D_LIGHT_AMBIENT_INT, 0.25f);
		pump();
		assertEquals(new RGB(10, 20, 30), ctx.backgroundColor.getRGB());
		assertEquals(33, ctx.light.getLightLatitude(), 0);
		assertEquals(0.25f, ctx.light.getAmbientInt(), 0);
		// A second, in-memory preferences object whose listener records property names, so the one
		// key set must be heard exactly once and nothing else.
		C3DDefaultPreferences inMemory = new C3DDefaultPreferences("_test");
		java.util.List<String> heard = new ArrayList<String>();
		inMemory.addPropertyChangeListener(e -> heard.add(e.getProperty()));
		PreferencesUtilities.set(inMemory.getStore(), PC_3D_BACKGROUND_COLOR, new RGB(10, 20, 30));
		pump();
		assertEquals(Arrays.asList(PC_3D_BACKGROUND_COLOR), heard);
	}

	@Test
	public void valuesOutliveARestartAndThePageRestoresDefaults() throws Exception {
		PreferencesUtilities.set(prefs.getStore(), PC_3D_BACKGROUND_COLOR, new RGB(200, 0, 0));
		// The private String constructor, reached by reflection, builds a fresh object on the same
		// KEY, which must read the colour back from the stored node as after a restart.
		Constructor<C3DJavaPreferences> restart = C3DJavaPreferences.class.getDeclaredConstructor(String.class);
		restart.setAccessible(true);
		assertEquals(new RGB(200, 0, 0), PreferencesUtilities.getRGB(restart.newInstance(KEY).getStore(), PC_3D_BACKGROUND_COLOR));

		PreferenceConstants.setCurrentPrefs(prefs);
		View3DPreferencePage page = new View3DPreferencePage();
		page.createControl(shell);
		// performDefaults then performOk writes the defaults into the store; after the pump the
		// key is default and the view shows C3DColor.get3DBackground().
		page.performDefaults();
		page.performOk();
		pump();
		assertTrue(prefs.getStore().isDefault(PC_3D_BACKGROUND_COLOR));
		assertEquals(C3DColor.get3DBackground(), ctx.backgroundColor.getRGB());
		page.dispose();
		// Set to red again first so that the reset below has a change to undo.
		PreferencesUtilities.set(prefs.getStore(), PC_3D_BACKGROUND_COLOR, new RGB(200, 0, 0));
		pump();
		new ResetViewportPreferences().resetPreferences(); // every shared view, as the host's reset
		assertEquals(C3DColor.get3DBackground(), ctx.backgroundColor.getRGB());
	}

	@Test
	public void lightPageKeepsValuesInTheirRanges() {
		PreferenceConstants.setCurrentPrefs(prefs);
		View3DLightPage page = new View3DLightPage();
		page.createControl(shell);
		// Each value is confirmed with Enter; a latitude of 120 and an intensity of 2 come back as
		// 90 and 1 in the store.
		enter(page.getControl(), C3DLightState.F_LAT, "120");
		enter(page.getControl(), C3DLightState.F_LONG, "-30");
		enter(page.getControl(), C3DLightState.F_INT, "2");
		page.performOk();
		pump();
		assertEquals(90, PreferencesUtilities.getFloat(prefs.getStore(), PF_3D_LIGHT_LAT), 0);
		assertEquals(1, PreferencesUtilities.getFloat(prefs.getStore(), PF_3D_LIGHT_SUN_INT), 0);
		assertEquals(0, ctx.light.getLong(), 0); // north
		// performDefaults alone, without performOk, already reaches both the view and the store
		// after the pump.
		page.performDefaults();
		pump();
		assertEquals(C3DLightState.DEFAULT_LAT, ctx.light.getLat(), 0);
		assertEquals(C3DLightState.DEFAULT_SUN_INT, PreferencesUtilities.getFloat(prefs.getStore(), PF_3D_LIGHT_SUN_INT), 0);
		page.dispose();
	}

	@Test
	public void bookmarkAndCameraPagesKeepHomesApartAndSharedBookmarks() {
		PreferenceConstants.setCurrentPrefs(prefs);
		View3DBookmarksPage bookmarks = new View3DBookmarksPage();
		bookmarks.createControl(shell);
		// Both bookmarks are created by get alone; only Mine is tied to a camera.
		prefs.getBookmarks().get("Mine").setParentCamera(prefs.getCameras().get("Mine")); // camera Mine's Home
		prefs.getBookmarks().get("shared"); // no parent camera: every camera shows it
		pump();
		// The page lists only the shared bookmark, since Mine belongs to camera Mine.
		assertArrayEquals(new String[] { "shared" }, find(bookmarks.getControl(), List.class).getItems());
		bookmarks.performOk();
		// performOk keeps both bookmarks in the store, the shared one first.
		assertArrayEquals(new String[] { "shared", "Mine" }, prefs.getBookmarks().getNames());
		bookmarks.dispose();

		View3DCamerasPage cameras = new View3DCamerasPage();
		cameras.createControl(shell);
		List list = find(cameras.getControl(), List.class);
		list.setSelection(list.indexOf("Mine"));
		// The Remove button is found by the JFace label text, and notifyListeners stands for the
		// click.
		find(cameras.getControl(), Button.class, b -> b.getText().equals(JFaceResources.getString("ListEditor.remove"))).notifyListeners(SWT.Selection, null);
		// Removing camera Mine also drops the bookmark Mine tied to it; the shared one stays.
		assertArrayEquals(new String[] { "shared" }, prefs.getBookmarks().getNames());
		assertFalse(prefs.getCameras().hasState("Mine"));
		cameras.dispose();
	}

	@Test
	public void camerasPageShowsTheSelectedCameraInTheInspectorAndNewCopiesIt() {
		PreferenceConstants.setCurrentPrefs(prefs);
		C3DCameras.Camera perspective = prefs.getCameras().get(C3DCameras.Defaults.Perspective.name());
		perspective.setTranslate(new Vector3D(7, 8, 9));
		Shell dialog = new Shell(Display.getDefault());
		dialog.setLayout(new FillLayout());
		// 500x700 leaves room for the inspector, whose layout is checked below.
		dialog.setSize(500, 700);
		View3DCamerasPage page = new View3DCamerasPage();
		page.createControl(dialog);
		dialog.layout(true, true);
		try {
			// the first entry, the perspective camera, shows its fields with room to show them
			Text x = field(page.getControl(), "CAM_TRANS_X");
			assertEquals(7, Double.parseDouble(x.getText()), 1e-9);
			// The field must have width, and the inspector must reach at least to the field's
			// bottom edge.
			assertTrue(x.getSize().x > 0 && find(page.getControl(), Inspector.class).getSize().y >= x.getLocation().y + x.getSize().y);
			enter(page.getControl(), "CAM_TRANS_X", "5");
			assertEquals(5, perspective.getTranslateWC().x(), 1e-9);

			// New... named Cam2 starts as a copy of the selected camera, under its stored name
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					for (Shell s : Display.getDefault().getShells())
						if (I18N.NEW_CAMERA.value().equals(s.getText())) {
							find(s, Text.class).setText("Cam2");
							s.getDefaultButton().notifyListeners(SWT.Selection, null);
							return;
						}
					Display.getDefault().asyncExec(this);
				}
			});
			find(page.getControl(), Button.class, b -> b.getText().equals(JFaceResources.getString("ListEditor.add"))).notifyListeners(SWT.Selection, null);
			assertEquals(5, prefs.getCameras().get("Cam2").getTranslateWC().x(), 1e-9);
			// No camera is stored under Perspective's pretty name, so the copy is not kept under
			// the selected camera's display label.
			assertFalse(prefs.getCameras().hasState(C3DCameras.Defaults.Perspective.getPrettyName()));
		} finally {
			// Cam2 is removed in finally so the shared node does not keep it for later tests.
			prefs.getCameras().remove("Cam2");
			page.dispose();
			dialog.dispose();
		}
	}

	@Test
	public void camerasPageGivenACameraBeforeItsControlsSelectsThatCamera() {
		PreferenceConstants.setCurrentPrefs(prefs);
		C3DCameras.Camera top = prefs.getCameras().get(C3DCameras.Defaults.Top.name());
		Shell dialog = new Shell(Display.getDefault());
		dialog.setLayout(new FillLayout());
		View3DCamerasPage page = new View3DCamerasPage();
		try {
			// as the view's preferences action opens the page: the data first, then the controls
			page.applyData(top);
			page.createControl(dialog);
			assertEquals(C3DCameras.Defaults.Top.getPrettyName(), find(page.getControl(), List.class).getSelection()[0]);
		} finally {
			page.dispose();
			dialog.dispose();
		}
	}

	@Test
	public void sunPositionFollowsDateTimeAndZone() {
		C3DLightState light = new C3DLightState(prefs);
		light.sunPosSource = C3DLightState.SunPositionSource.TIME_DATE;
		// Month, time zone and local time together decide where the sun is.
		light.setMonth("June");
		light.setTimeZone("UTC+0");
		light.setTime(12);
		// mid June at noon on the equator (the location before the first setup): 23.3 degrees
		// north of the zenith, so in the north as an entered azimuth of 0 would be
		assertEquals(90 - 23.3, light.getLightLatitude(), 0.5);
		assertEquals(-1, Math.cos(Math.toRadians(light.getLightLongitude())), 1e-3);
		double noon = light.getLightLatitude();
		// 14:00 at UTC+2 is the same instant as 12:00 at UTC+0, so the latitude must match to
		// 1e-9.
		light.setTimeZone("UTC+2");
		light.setTime(14);
		assertEquals(noon, light.getLightLatitude(), 1e-9);
		light.setTime(11); // 9:00 UTC: lower, in the east (+x, as an entered azimuth of 90)
		// About 40.5 degrees within 1; a sine above 0.5 puts the longitude between 30 and 150
		// degrees.
		assertEquals(40.5, light.getLightLatitude(), 1);
		assertTrue(Math.sin(Math.toRadians(light.getLightLongitude())) > 0.5);
	}

	/** The inspector's text field after the label name. */
	static Text field(Control page, String name) {
		Control[] children = find(page, Inspector.class).getChildren();
		// Stops one short of the end so children[i + 1] exists, since the text field is the
		// sibling after its label; if no label matches, null is returned and enter then fails.
		for (int i = 0; i < children.length - 1; i++)
			if (children[i] instanceof Label && I18Ncaf.t(name).equals(((Label) children[i]).getText()))
				return (Text) children[i + 1];
		return null;
	}

	/** Types text into the inspector field after the label name and confirms it with Enter. */
	static void enter(Control page, String name, String text) {
		Text field = field(page, name);
		field.setText(text);
		// DefaultSelection is the event a Text raises on Enter, so this confirms the value as a
		// user would.
		field.notifyListeners(SWT.DefaultSelection, null);
	}

	static <T extends Control> T find(Control control, Class<T> type) {
		return find(control, type, c -> true);
	}

	static <T extends Control> T find(Control control, Class<T> type, Predicate<T> which) {
		// Depth-first and pre-order: the control itself is tested before its children, and the
		// first match wins.
		if (type.isInstance(control) && which.test(type.cast(control)))
			return type.cast(control);
		T found = null;
		// Controls that are not composites have no children, so the recursion ends there.
		for (Control child : control instanceof Composite ? ((Composite) control).getChildren() : new Control[0])
			found = found != null ? found : find(child, type, which);
		return found;
	}
}
