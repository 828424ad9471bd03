/*
 * Checks the SWT/GL conversions of UIVector, UIScalar and UIRectangle, and how HIDTargetManager
 * turns SWT mouse, wheel and key events into tool dispatches or camera navigation calls. Two
 * dynamic proxies stand in for the dispatcher and the navigation. Each appends its call to the
 * shared calls list, which each test then compares with an expected sequence. send always passes a
 * 400 by 300 point view. GL values scale by s.
 */
package org.welrano.ui.hid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

/**
 * UI units and the input mapping of HIDTargetManager. The device zoom comes from the display
 * (GDK_SCALE=2 runs these at 200%), so expected GL values are scaled by it.
 */
public class HIDTest {

	/**
	 * The device zoom: a GL value is the SWT value times s.
	 */
	private final float s = UIVector.scale();
	/**
	 * JUnit builds a new instance for each test, so drag state in the manager and the calls list
	 * start empty every time.
	 */
	private final HIDTargetManager manager = new HIDTargetManager();
	/** Calls seen by the fake dispatcher or navigation. */
	private final List<Object[]> calls = new ArrayList<>();

	/**
	 * Records only the arguments: action, UIVector position and tool options, the order action()
	 * reads them in.
	 */
	private final ITargetToolDispatcher dispatcher = (ITargetToolDispatcher) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { ITargetToolDispatcher.class }, (proxy, m, a) -> {
				calls.add(a);
				return null;
			});

	/**
	 * Puts the method name first, so a recorded entry holds the name at 0 and the arguments after
	 * it.
	 */
	private final ITargetCameraNavigation navigation = (ITargetCameraNavigation) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] { ITargetCameraNavigation.class }, (proxy, m, a) -> {
				List<Object> call = new ArrayList<>();
				call.add(m.getName());
				call.addAll(Arrays.asList(a));
				calls.add(call.toArray());
				return null;
			});

	private static Event event(int type, int x, int y, int button, int stateMask) {
		Event e = new Event();
		e.type = type;
		e.x = x;
		e.y = y;
		e.button = button;
		e.stateMask = stateMask;
		return e;
	}

	/**
	 * The 400 by 300 view size fixes where key drags start (centre 200,150) and how wheel zoom is
	 * scaled (height 300).
	 */
	private void send(Event e, ITargetToolDispatcher td) {
		manager.handle(e, td, navigation, UIVector.fromSWT(400, 300));
	}

	/** "Action x,y tool" of a recorded dispatch. */
	private static String action(Object[] a) {
		// getSWT rounds to whole points, so recorded positions compare as text.
		Point p = ((UIVector) a[1]).getSWT();
		return a[0] + " " + p.x + "," + p.y + " " + ((ITarget.IToolOptions) a[2]).getSuggestedTool();
	}

	@Test
	public void convertsBetweenSWTAndGL() {
		Vector2Df gl = UIVector.fromSWT(10, -20).getGL();
		assertEquals(10 * s, gl.x(), 1e-6);
		assertEquals(-20 * s, gl.y(), 1e-6);
		// Back to SWT rounds to whole points.
		assertEquals(new Point(8, 2), UIVector.fromGL(7.6f * s, 2.4f * s).getSWT());
		// A 3,4 offset from ZERO gives the 3-4-5 distance in SWT points.
		assertEquals(5f, UIVector.fromSWT(3, 4).distanceSWT(UIVector.ZERO), 1e-6);
		assertEquals(6 * s, UIScalar.fromSWT(6).getGL(), 1e-6);
	}

	@Test
	public void rectangleIsNormalised() {
		// A negative size flips the box: x becomes 50 - 30 = 20 and the width 30.
		UIRectangle r = new UIRectangle(UIVector.fromGL(50, 40), UIVector.fromGL(-30, 10));
		assertEquals(UIVector.fromGL(20, 40), r.getPos());
		assertEquals(UIVector.fromGL(30, 10), r.getSize());
		// y 8 with height -6 becomes y 2, height 6.
		Rectangle2f gl = new UIRectangle(UIVector.fromGL(5, 8), UIVector.fromGL(4, -6)).getGL();
		assertEquals(5, gl.x(), 0);
		assertEquals(2, gl.y(), 0);
		assertEquals(4, gl.getWidth(), 0);
		assertEquals(6, gl.getHeight(), 0);
	}

	@Test
	public void buttonsBecomeDragsWithSuggestedTools() {
		// A move with no button down dispatches Move with no suggested tool.
		send(event(SWT.MouseMove, 5, 5, 0, 0), dispatcher);
		// A left press begins a drag without a suggested tool. Only a release of that same button
		// ends it.
		send(event(SWT.MouseDown, 10, 10, 1, 0), dispatcher);
		send(event(SWT.MouseMove, 20, 10, 0, SWT.BUTTON1), dispatcher);
		// A second button during a drag is ignored, as is its release.
		send(event(SWT.MouseDown, 20, 10, 3, SWT.BUTTON1), dispatcher);
		send(event(SWT.MouseUp, 20, 10, 3, SWT.BUTTON1 | SWT.BUTTON3), dispatcher);
		// The drag ends at the release point 20,12, not the last move.
		send(event(SWT.MouseUp, 20, 12, 1, SWT.BUTTON1), dispatcher);
		// Without modifiers, the middle button suggests NAV_TRACK and the right button NAV_ZOOM.
		send(event(SWT.MouseDown, 1, 2, 2, 0), dispatcher);
		// The tool stays that of the press, whatever the modifiers do meanwhile.
		send(event(SWT.MouseUp, 1, 2, 2, SWT.ALT | SWT.BUTTON2), dispatcher);
		send(event(SWT.MouseDown, 1, 2, 3, 0), dispatcher);
		send(event(SWT.MouseUp, 1, 2, 3, SWT.BUTTON3), dispatcher);
		// ALT with the left button suggests NAV_ROTATE. No release follows, so the list ends on
		// Begin.
		send(event(SWT.MouseDown, 1, 2, 1, SWT.ALT), dispatcher);
		String[] expected = { "Move 5,5 null", "Begin 10,10 null", "Drag 20,10 null", "End 20,12 null",
				"Begin 1,2 NAV_TRACK", "End 1,2 NAV_TRACK", "Begin 1,2 NAV_ZOOM", "End 1,2 NAV_ZOOM",
				"Begin 1,2 NAV_ROTATE" };
		// Exactly nine calls, so the ignored right press and release dispatched nothing.
		assertEquals(expected.length, calls.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], action(calls.get(i)));
		}
		// The left-press Begin: no modifiers, wheel or arrow give REPLACE selection.
		ITarget.IToolOptions o = (ITarget.IToolOptions) calls.get(1)[2];
		assertFalse(o.isAlternative() || o.wasArrowKey() || o.mouseWheelDelta() != 0);
		assertEquals(ITarget.SelectionMode.REPLACE, o.getSelectionMode());
	}

	@Test
	public void wheelAndKeysMakeShortDragsAndCommands() {
		// Three wheel notches become a NAV_ZOOM drag from y 50 to 80, 10 points a notch. SHIFT
		// makes it alternative and sets ADD selection.
		Event wheel = event(SWT.MouseWheel, 50, 50, 0, SWT.SHIFT);
		wheel.count = 3;
		send(wheel, dispatcher);
		// SHIFT with MOD1 gives SUBTRACT. The left arrow rotates from the view centre, 10 points
		// to the left.
		Event arrow = event(SWT.KeyDown, 0, 0, 0, SWT.SHIFT | SWT.MOD1);
		arrow.keyCode = SWT.ARROW_LEFT;
		send(arrow, dispatcher);
		// ESC cancels at the last mouse position, 50,50 from the wheel event, with no tool.
		Event esc = event(SWT.KeyDown, 0, 0, 0, 0);
		esc.keyCode = SWT.ESC;
		send(esc, dispatcher);
		String[] expected = { "Begin 50,50 NAV_ZOOM", "Drag 50,80 NAV_ZOOM", "End 50,80 NAV_ZOOM",
				"Begin 200,150 NAV_ROTATE", "Drag 190,150 NAV_ROTATE", "End 190,150 NAV_ROTATE", "Cancel 50,50 null" };
		assertEquals(expected.length, calls.size());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], action(calls.get(i)));
		}
		// Entry 1 is the wheel Drag, entry 4 the arrow Drag.
		ITarget.IToolOptions w = (ITarget.IToolOptions) calls.get(1)[2];
		assertEquals(3f, w.mouseWheelDelta(), 0);
		assertTrue(w.isAlternative());
		assertEquals(ITarget.SelectionMode.ADD, w.getSelectionMode());
		ITarget.IToolOptions a = (ITarget.IToolOptions) calls.get(4)[2];
		assertTrue(a.wasArrowKey());
		assertEquals(ITarget.SelectionMode.SUBTRACT, a.getSelectionMode());
	}

	@Test
	public void viewsWithoutToolsNavigateTheCamera() {
		// With the DUMMY dispatcher, drags and wheel turns go to the camera navigation instead.
		ITargetToolDispatcher none = ITargetToolDispatcher.DUMMY;
		// A left drag of 10,5 rotates: 5 × -0.2 = -1 for pitch and 10 × -0.2 = -2 for yaw, both
		// times s.
		send(event(SWT.MouseDown, 10, 10, 1, 0), none);
		send(event(SWT.MouseMove, 20, 15, 0, SWT.BUTTON1), none);
		send(event(SWT.MouseUp, 20, 15, 1, SWT.BUTTON1), none);
		// A middle drag of 4,-3 tracks, recorded as -4 × s and -3 × s.
		send(event(SWT.MouseDown, 10, 10, 2, 0), none);
		send(event(SWT.MouseMove, 14, 7, 0, SWT.BUTTON2), none);
		send(event(SWT.MouseUp, 14, 7, 2, SWT.BUTTON2), none);
		Event wheel = event(SWT.MouseWheel, 50, 50, 0, 0);
		wheel.count = 3;
		send(wheel, none);
		// Each navigation change is followed by one fireCam call.
		String[] names = { "addToRotation", "fireCam", "addToTracking", "fireCam", "addToZoom", "fireCam" };
		assertEquals(names.length, calls.size());
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], calls.get(i)[0]);
		}
		// Rotation is -0.2 degrees a pixel, pitch from y and yaw from x.
		assertEquals(-1 * s, (Float) calls.get(0)[1], 1e-5);
		assertEquals(-2 * s, (Float) calls.get(0)[2], 1e-5);
		assertEquals(true, calls.get(1)[1]);
		assertEquals(-4 * s, (Float) calls.get(2)[1], 1e-5);
		assertEquals(-3 * s, (Float) calls.get(2)[2], 1e-5);
		// 30 points of wheel drag on a 300 point high view zoom in by 0.1.
		assertEquals(-0.1f, (Float) calls.get(4)[1], 1e-6);
		assertNull(calls.get(4)[2]);
	}
}
