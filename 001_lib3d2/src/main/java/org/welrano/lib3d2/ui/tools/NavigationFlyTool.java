/*
 * Flies the camera while a drag is held: mouse motion turns the view through the navigation
 * target's lookaround, and keys pressed during the drag move it through space. begin hides the
 * cursor, registers the tool as event grabber and starts a MoveTask on the SWT display timer. The
 * task reruns itself about every 20 ms, sums up, forward and sideways vectors from the six
 * direction flags and shifts the camera by speed times elapsed seconds. filterKeyEvent sets the
 * flags only while flying, the mouse wheel changes speed, and end restores the cursor, stops the
 * task and clears the flags.
 */
package org.welrano.lib3d2.ui.tools;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.threads.Exec;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.IEventGrabber;
import org.welrano.ui.hid.ITargetCameraNavigation;
import org.welrano.ui.hid.IToolKeyFilter;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

public final class NavigationFlyTool extends AbstractTool<IUndoContext> implements IToolKeyFilter, IEventGrabber
{
	private UIVector previous;
	private Point startDragOnDisplay;
	private UIVector startDragOnControl;
	private ToolCursor oldCursor;

	private boolean isFlying = false;
	/**
	 * Units per second of camera travel; the mouse wheel changes it within MIN_SPEED and
	 * MAX_SPEED.
	 */
	private float speed = 40; /* some global parameter? */
	private static final float MIN_SPEED = 10;
	private static final float MAX_SPEED = 200;
	private boolean up = false;
	private boolean down = false;
	private boolean forward = false;
	private boolean backward = false;
	private boolean left = false;
	private boolean right = false;
	private MoveTask moveTask;

	/**
	 * A mouse move of 10 pixels turns the view by 2 degrees.
	 */
	private final static float LOOKAROUND_DEGREES_PER_PIXEL = 0.2f;

	/*
	 * maybe we should list all keyboard keys around the 'a' 'w' 'f' keys in
	 * a very conservative manner in order to map all keys across different
	 * keyboard layouts
	 */
	private static final Set<Integer> UP_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('e'),
		Integer.valueOf(SWT.PAGE_UP), Integer.valueOf(SWT.KEYPAD_9)));
	private static final Set<Integer> DOWN_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('q'),
		Integer.valueOf(SWT.PAGE_DOWN), Integer.valueOf(SWT.KEYPAD_7)));
	private static final Set<Integer> FORWARD_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('w'),
		Integer.valueOf(SWT.ARROW_UP), Integer.valueOf(SWT.KEYPAD_8)));
	private static final Set<Integer> BACKWARD_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('s'),
		Integer.valueOf(SWT.ARROW_DOWN), Integer.valueOf(SWT.KEYPAD_2)));
	private static final Set<Integer> LEFT_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('a'),
		Integer.valueOf(SWT.ARROW_LEFT), Integer.valueOf(SWT.KEYPAD_4)));
	private static final Set<Integer> RIGHT_KEYS = new HashSet<>(Arrays.asList(Integer.valueOf('d'),
		Integer.valueOf(SWT.ARROW_RIGHT), Integer.valueOf(SWT.KEYPAD_6)));
	private static final Vector3Df UP_VECTOR = new Vector3Df(0,1,0);

	/* pixel distance from the drag start after which the cursor is moved back to it */
	private final static int RESET_MOUSE_THRESHOLD = 5;

	@Override
	public boolean begin(final UIVector v)
	{
		previous = v;
		startDragOnControl = v;
		// The display position is kept so drag can warp the cursor back to it; the control
		// position is what incoming UI vectors are compared with.
		startDragOnDisplay = Display.getCurrent().getCursorLocation();

		oldCursor = td.getToolCursor();
		td.setToolCursor(ToolCursor.NONE);

		isFlying = true;
		moveTask = new MoveTask();
		Display.getDefault().timerExec(0, moveTask);

		HIDTargetManager.getDefault().addEventGrabber(this);
		return true;
	}

	@Override
	public void end(final UIVector cur)
	{
		td.setToolCursor(oldCursor);
		isFlying = false;
		// cancel only stops rescheduling; a step already queued with timerExec still runs once,
		// after resetMovement below has cleared the flags.
		moveTask.cancel();
		HIDTargetManager.getDefault().removeEventGrabber(this);
		resetMovement();
	}

	private void resetMovement()
	{
		up = false;
		down = false;
		forward = false;
		backward = false;
		left = false;
		right = false;
	}

	@Override
	public void drag(final UIVector current)
	{
		dragLookaroundInternal(current);

		/*
		 * recenter mouse position every time we've moved a certain amount of
		 * pixels
		 */
		Point moveVec = startDragOnControl.sub(current).getSWT();
		// Either axis exceeding 5 pixels recenters. Example: a move of 10 in x and 3 in y does.
		boolean doReset = Math.abs(moveVec.x) > RESET_MOUSE_THRESHOLD
			|| Math.abs(moveVec.y) > RESET_MOUSE_THRESHOLD;

		if (doReset) {
			Display.getCurrent().setCursorLocation(startDragOnDisplay);
			// After the warp the cursor sits at the drag start again, so the next delta is
			// measured from there.
			previous = startDragOnControl;
		} else {
			previous = current;
		}
	}

	private void dragLookaroundInternal(final UIVector current)
	{
		Point delta = previous.sub(current).getSWT();

		float deltay = delta.y * LOOKAROUND_DEGREES_PER_PIXEL;
		float deltax = delta.x * LOOKAROUND_DEGREES_PER_PIXEL;

		// Adding 90 maps rotateX onto 0..180, and deltay is cut so the pitch stays in that range.
		// Example: rotateX 80 gives 170, so a deltay of 20 becomes 10.
		float currentRotation = c3dctx.getCamera().getRotateX() + 90;
		if (deltay + currentRotation > 180)
			deltay = 180 - currentRotation;
		if (deltay + currentRotation < 0)
			deltay = -currentRotation;

		/*
		 * instead of fetching the camera state twice, we could add deltas as
		 * additional parameters to the navigation API
		 */
		final ITargetCameraNavigation nav = getCamNav();
		nav.addToLookaround(deltay, deltax, false);
	}

	protected static ITargetCameraNavigation getCamNav()
	{
		return HIDTargetManager.getDefault().requestCameraNavigation(null, HIDTargetManager.DEFAULT_TIMEOUT_MS);
	}

	private void updateMoveState(KeyEvent e)
	{
		// Every flag is recomputed from this one key, so only the last pressed key steers: holding
		// w and then pressing d moves right only.
		up = UP_KEYS.contains(e.keyCode);
		down = DOWN_KEYS.contains(e.keyCode);
		forward = FORWARD_KEYS.contains(e.keyCode);
		backward = BACKWARD_KEYS.contains(e.keyCode);
		left = LEFT_KEYS.contains(e.keyCode);
		right = RIGHT_KEYS.contains(e.keyCode);
	}

	@Override
	public void filteredKeyUp(final KeyEvent e)
	{
		/* when the user is pressing several keys, we're resetting the state too early ... */
		resetMovement();
	}

	@Override
	public boolean filterKeyEvent(final KeyEvent e)
	{
		// Outside a drag the key is not consumed and goes on to normal handling.
		if (!isFlying)
			return false;
		resetMovement();
		updateMoveState(e);
		return true;
	}

	private static Vector3Df getForwardVector(final float yawDegrees, final float pitchDegrees)
	{
		double yawR = Math.toRadians(yawDegrees);
		double pitchR = Math.toRadians(pitchDegrees);

		// For yaw 0 and pitch 0 the result is (0,0,-1); after the negation y equals sin(pitch), so
		// a positive pitch tilts it upward.
		Vector3Df result = new Vector3Df(Math.sin(yawR) * Math.cos(pitchR), Math.sin(-pitchR),
			Math.cos(pitchR) * Math.cos(yawR)).negate();

		return result.normalized();
	}

	@Override
	public boolean handle(final Event e)
	{
		if (e.type == SWT.MouseWheel) {
			// The wheel count is added straight to the speed; from 198 a count of 3 gives 201,
			// clamped to 200.
			speed += e.count;
			speed = MathUtilities.clamp(MIN_SPEED, MAX_SPEED, speed);
			return true;
		}
		return false;
	}

	@Override
	public boolean handle(final MouseEvent e, final IEventGrabber.State state,
		final int cumulativeDelta)
	{
		// Other grabbed mouse and key events are left unconsumed.
		return false;
	}

	@Override
	public boolean handle(final KeyEvent e, final int cumulativeDelta)
	{
		return false;
	}

	protected class MoveTask extends GuardedRunnable
	{
		public Vector3Df direction = new Vector3Df();
		private long lastFrame;
		private boolean cancel = false;
		private static final int RENDER_LOOP_PERIOD = 20;

		public MoveTask()
		{
			lastFrame = System.currentTimeMillis();
		}

		public void cancel()
		{
			cancel = true;
		}

		@Override
		protected void runGuarded() throws Throwable
		{
			if (c3dctx == null)
				return;

			C3DCameras.Camera c = c3dctx.getCamera();

			long now = System.currentTimeMillis();
			// The step is scaled by elapsed time, so the distance does not depend on how often the
			// timer fires; 40 ms at speed 40 moves 1.6 units.
			int delta_t = (int)(now - lastFrame);
			float deltaT = delta_t / 1000.0f;
			lastFrame = now;

			direction = new Vector3Df();

			Vector3Df forwardDir = getForwardVector(c.getRotateY(), c.getRotateX());
			// Forward crossed with world up gives the sideways axis; looking along (0,0,-1) it is
			// (1,0,0), used for right.
			Vector3Df cross = forwardDir.cross(new Vector3Df(0, 1, 0));

			if (up)
				direction = direction.add(UP_VECTOR);
			if (down)
				direction = direction.add(UP_VECTOR.negate());
			if (forward)
				direction = direction.add(forwardDir);
			if (right)
				direction = direction.add(cross);
			if (left)
				direction = direction.add(cross.negate());
			if (backward)
				direction = direction.add(forwardDir.negate());

			// The summed direction is brought to unit length, so speed and elapsed time alone set
			// the step length.
			direction.normalize();

			C3DCameraState s = c.newCameraState();
			Vector3Df trans = direction.mul(deltaT * speed);
			s.setTransX(c.getTransX() + trans.x());
			s.setTransY(c.getTransY() + trans.y());
			s.setTransZ(c.getTransZ() + trans.z());

			c3dctx.applyCameraState(s, Exec.SYNC);

			// The next run waits 20 ms minus the time since the previous frame, never less than 0.
			if (!cancel)
				Display.getDefault().timerExec(Math.max(0, RENDER_LOOP_PERIOD - delta_t), this);
		}
	};
}
