/*
 * Builds one view with its toolbar in a shell and checks its settings menus against the camera and
 * its preference store. The class shares that view and one preferences object. The toggle test
 * runs every check action and the mode and lens radios, then reloads the camera from the store.
 * Another test checks that off flags and later flags win over on flags. A third isolates objects
 * made as reflective proxies.
 */
package org.welrano.lib3d2.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.esri.renderer.IRenderer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DContext.Flag;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.IC3DComponentObject;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.SnapshotTest;
import org.welrano.lib3d2.preferences.C3DDefaultPreferences;
import org.welrano.lib3d2.state.C3DCameras;

/**
 * The view settings and visibility menus of a view's RenderModeActions, on a view in an SWT shell
 * with every menu group on. Needs an X display (Xvfb).
 */
public class ViewSettingsTest {
	/**
	 * Shared by the view and by the camera reloaded at the end of the first test, so both read the
	 * same store.
	 */
	static final C3DDefaultPreferences PREFS = new C3DDefaultPreferences("viewSettingsTest");
	static Shell shell;
	static C3DOnscreen view;
	static RenderModeActions rma;

	@BeforeClass
	public static void openView() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		C3DScene scene = new C3DScene(C3DContext.DEFAULT_FLAGS);
		scene.createUnits();
		view = new C3DOnscreen(shell, SWT.NONE, scene, true, PREFS);
		// Builds the view's RenderModeActions, which getRenderModeActions returns next; the first
		// argument is null.
		RenderModeActions.createToolbar(null, view);
		rma = view.getRenderModeActions();
		shell.setSize(200, 100);
		shell.open();
		// Lets the shell open and the view start before any test; the stop condition given never
		// holds.
		SnapshotTest.pump(() -> false, 300);
	}

	@AfterClass
	public static void closeView() {
		shell.dispose();
	}

	@Test
	public void togglingActionsChangesTheCameraItsStoreAndTheCheckMarks() {
		C3DCameras.Camera cam = view.getC3DContext().getCamera();
		IPreferenceStore store = PREFS.getStore(cam);
		// Each row of the table holds the action, its stored key, a reader of the setting, and
		// whether the check mark is inverted.
		ViewSettingsMenu m = rma.getViewSettingsMenu();
		// action, stored key, setting, whether the check mark shows the setting inverted
		Object[][] toggles = { { m.wireframeOnShadedAction, "wireframeOnShaded", (BooleanSupplier) cam::hasWireframeOnShaded, false },
				{ m.shadowsAction, "shadows", (BooleanSupplier) () -> cam.hasBit(C3DContext.SHADOWS), false },
				{ m.ssaoAction, "ssao", (BooleanSupplier) () -> cam.hasBit(C3DContext.SSAO), false },
				{ m.lightedAction, "light", (BooleanSupplier) cam::isLighted, false },
				{ m.singleSidedLightingAction, "twoSidedLighting", (BooleanSupplier) cam::hasTwoSidedLighting, true },
				{ m.backFaceCullingAction, "backFaceCulling", (BooleanSupplier) cam::hasBackFaceCulling, false },
				{ m.terrainMaskingAction, "terrainMasking", (BooleanSupplier) cam::hasTerrainMasking, false },
				{ m.infoDisplayAction, "infoDisplay", (BooleanSupplier) cam::showInfoDisplay, false },
				{ m.showAxesAction, "axes", (BooleanSupplier) cam::showAxes, false },
				{ m.showCompassAction, "compass", (BooleanSupplier) cam::showCompass, false },
				{ m.showGridAction, "grid", (BooleanSupplier) cam::showGrid, false },
				{ m.showGizmosAction, "gizmos", (BooleanSupplier) cam::showGizmos, false } };
		for (Object[] t : toggles) {
			IAction action = (IAction) t[0];
			String key = (String) t[1];
			BooleanSupplier setting = (BooleanSupplier) t[2];
			// The expected value after one run is the opposite of the current setting.
			boolean now = !setting.getAsBoolean();
			action.run();
			// Refreshes the check marks from the camera before isChecked is read.
			m.updateMenuState();
			assertEquals(key, now, setting.getAsBoolean());
			assertEquals(key, now, store.getBoolean(key));
			// XOR with the inverted column: after turning two-sided lighting on, the single-sided
			// item is unchecked (true ^ true = false).
			assertEquals(key, now ^ (Boolean) t[3], action.isChecked());
		}
		// Runs the three modes in this order, so shaded is the one left at the end; the store
		// keeps the mode's enum name.
		for (IAction mode : new IAction[] { m.wireframeAction, m.texturedAction, m.shadedAction }) {
			mode.run();
			m.updateMenuState();
			assertTrue(mode.isChecked());
			assertEquals(cam.getMode().name(), store.getString("mode"));
		}
		assertEquals(IRenderer.Mode.M_SHADED, cam.getMode());
		// a lens, then the orthogonal view, picked from the radio group
		for (IAction radio : new IAction[] { m.getAction(ViewSettingsMenu.Lens.LENS18MM), m.orthogonalAction }) {
			// Checks the radio item first, as a click would, then waits up to 3000 for the camera
			// animation to stop and pumps a little longer.
			radio.setChecked(true);
			radio.runWithEvent(new Event());
			SnapshotTest.pump(() -> !view.isAnimationRunning(), 3000);
			SnapshotTest.pump(() -> false, 50);
		}
		// After the orthogonal item the angle of view reads 90 and the perspective flag is off.
		assertEquals(90, cam.getAngleOfView(), 1e-3);
		assertFalse(cam.perspective);
		// a camera loaded from the store, as when the view opens again, has the same settings
		C3DCameras.Camera reopened = new C3DCameras.Camera(PREFS, PREFS.getCameras(), cam.getName(), null);
		// Only the three lowest bits are compared.
		assertEquals(cam.getBits() & 7, reopened.getBits() & 7);
		assertEquals(cam.getMode(), reopened.getMode());
		assertEquals(cam.showAxes(), reopened.showAxes());
		assertEquals(cam.isLighted(), reopened.isLighted());
		assertFalse(reopened.perspective);
	}

	@Test
	public void laterAndOffFlagsWin() {
		C3DContext ctx = view.getC3DContext();
		// Each on flag is paired with its off flag, and the off one wins: no animation delay and
		// no isolation.
		ctx.overrideWithFlags(EnumSet.of(Flag.ANIMATE_CAM, Flag.DONT_ANIMATE_CAM, Flag.ISOLATE_ON, Flag.ISOLATE_OFF, Flag.BACKGROUND_WHITE));
		assertEquals(0, ctx.animationDelay);
		assertFalse(ctx.isolationEnabled);
		assertArrayEquals(new float[] { 1, 1, 1, 1 }, ctx.backgroundColor.getColor4f(), 0);
		// ANIMATE_CAM alone sets a 500 delay; with both background flags the green one is kept.
		ctx.overrideWithFlags(EnumSet.of(Flag.ANIMATE_CAM, Flag.BACKGROUND_WHITE, Flag.BACKGROUND_GREEN));
		assertEquals(500, ctx.animationDelay);
		assertArrayEquals(new float[] { 0, 1, 0, 1 }, ctx.backgroundColor.getColor4f(), 0);

		C3DCameras.Camera cam = new C3DDefaultPreferences("flags").getCameras().get("Top");
		// The three mode flags leave textured. SHADOWS_OFF, LIGHT_OFF and GRID_OFF beat their on
		// flags. SSAO_ON and AXES_ON stand alone, and ORTHOGONAL beats PERSPECTIVE.
		cam.overrideWithFlags(EnumSet.of(Flag.WIREFRAME, Flag.TEXTURED, Flag.SHADED, Flag.SHADOWS_ON, Flag.SHADOWS_OFF, Flag.SSAO_ON, Flag.LIGHT_ON,
				Flag.LIGHT_OFF, Flag.GRID_ON, Flag.GRID_OFF, Flag.AXES_ON, Flag.PERSPECTIVE, Flag.ORTHOGONAL));
		assertEquals(IRenderer.Mode.M_TEXTURED, cam.getMode());
		assertFalse(cam.hasBit(C3DContext.SHADOWS));
		assertTrue(cam.hasBit(C3DContext.SSAO));
		assertFalse(cam.isLighted());
		assertFalse(cam.showGrid());
		assertTrue(cam.showAxes());
		assertFalse(cam.perspective);
	}

	/** A mutable object, a component of owner unless owner is null */
	static IC3DMutableObject object(IC3DMutableObject owner) {
		C3DBoundingBox box = new C3DBoundingBox();
		// A box holding the single point at the origin.
		box.add(0, 0, 0);
		// With an owner, the proxy also implements IC3DComponentObject, and its getSuperObject
		// answers that owner.
		return (IC3DMutableObject) Proxy.newProxyInstance(ViewSettingsTest.class.getClassLoader(), new Class<?>[] { owner == null ? IC3DMutableObject.class : IC3DComponentObject.class }, (p, method, args) -> {
			switch (method.getName()) {
			case "getSuperObject":
				return owner;
			case "getBoundingBox":
				return box;
			// Identity hashCode and equals let each proxy serve as a distinct set or map key.
			case "hashCode":
				return System.identityHashCode(p);
			case "equals":
				return p == args[0];
			case "toString":
				return "object";
			}
			Class<?> type = method.getReturnType();
			// Any other method answers false, zero or null, by its return type.
			return type == boolean.class ? false : type == int.class ? 0 : type == float.class ? 0f : type == double.class ? 0d : null;
		});
	}

	@Test
	public void isolatingAComponentShowsItsOwner() {
		C3DContext ctx = view.getC3DContext();
		IAction isolate = rma.vmu.isolateAction;
		// part is a component of owner and is never added to the context itself.
		IC3DMutableObject owner = object(null), other = object(null), part = object(owner);
		List<IC3DObject> objects = List.of(owner, other);
		ctx.addObjects(objects);
		try {
			// Selecting part isolates it, yet its owner stays visible and other is hidden;
			// selecting other hides owner.
			for (IC3DObject selected : new IC3DObject[] { part, other }) {
				ctx.setSelection(new ArrayList<>(List.of(selected)), selected, null, null, null);
				isolate.setChecked(true);
				isolate.run();
				assertTrue(ctx.isolationEnabled);
				assertEquals(selected == other, ctx.isVisible(other));
				assertEquals(selected == part, ctx.isVisible(owner));
				// Unchecking and running again turns isolation off, which shows both objects
				// again.
				isolate.setChecked(false);
				isolate.run();
				assertTrue(ctx.isVisible(owner) && ctx.isVisible(other));
			}
		} finally {
			// Removes the objects and clears the selection, so the shared view is left as it was
			// for the other tests.
			ctx.removeObjects(objects);
			ctx.setSelection(new ArrayList<>(), null, null, null, null);
		}
	}
}
