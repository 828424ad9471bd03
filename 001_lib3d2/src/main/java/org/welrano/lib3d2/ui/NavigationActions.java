/*
 * Provides the workbench actions that steer the 3D camera: two that turn the view north, and
 * twelve that move it in six directions at normal or fast speed. Each action gets the current
 * context from rma and returns without effect when there is none. A move action turns its
 * direction and the camera yaw into a world-space velocity, scaled by the camera's height above
 * terrain. A MoveTask then reschedules itself on the SWT display timer and applies that velocity
 * until key repeats stop arriving.
 */
package org.welrano.lib3d2.ui;

import java.util.EnumSet;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector2D;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.threads.Exec;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.SiteUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;

public class NavigationActions {

	protected RenderModeActions rma;
	protected IC3DRenderHost renderHost;

	NavigationActions(RenderModeActions rma, IC3DRenderHost renderHost) {
		this.rma = rma;
		this.renderHost = renderHost;
	}

	/**
	 * Registers all fourteen actions with the given site; a null site registers nothing.
	 */
	public void registerActions(IWorkbenchPartSite site, C3DContext context) {
		if (site != null) {
			SiteUtilities.registerAction(site, turnNorthAction);
			SiteUtilities.registerAction(site, turnVerticalNorthAction);
			SiteUtilities.registerAction(site, moveFwdAction);
			SiteUtilities.registerAction(site, moveFwdFastAction);
			SiteUtilities.registerAction(site, moveBkwdAction);
			SiteUtilities.registerAction(site, moveBkwdFastAction);
			SiteUtilities.registerAction(site, moveLeftAction);
			SiteUtilities.registerAction(site, moveLeftFastAction);
			SiteUtilities.registerAction(site, moveRightAction);
			SiteUtilities.registerAction(site, moveRightFastAction);
			SiteUtilities.registerAction(site, moveUpAction);
			SiteUtilities.registerAction(site, moveUpFastAction);
			SiteUtilities.registerAction(site, moveDownAction);
			SiteUtilities.registerAction(site, moveDownFastAction);
		}
	}

	/**
	 * Runs only when the given site is non-null; the actions are removed from the site held by
	 * rma.
	 */
	public void unregisterActions(IWorkbenchSite site) {
		if (site != null) {
			SiteUtilities.unregisterAction(rma.site, turnNorthAction);
			SiteUtilities.unregisterAction(rma.site, turnVerticalNorthAction);
			SiteUtilities.unregisterAction(rma.site, moveFwdAction);
			SiteUtilities.unregisterAction(rma.site, moveFwdFastAction);
			SiteUtilities.unregisterAction(rma.site, moveBkwdAction);
			SiteUtilities.unregisterAction(rma.site, moveBkwdFastAction);
			SiteUtilities.unregisterAction(rma.site, moveLeftAction);
			SiteUtilities.unregisterAction(rma.site, moveLeftFastAction);
			SiteUtilities.unregisterAction(rma.site, moveRightAction);
			SiteUtilities.unregisterAction(rma.site, moveRightFastAction);
			SiteUtilities.unregisterAction(rma.site, moveUpAction);
			SiteUtilities.unregisterAction(rma.site, moveUpFastAction);
			SiteUtilities.unregisterAction(rma.site, moveDownAction);
			SiteUtilities.unregisterAction(rma.site, moveDownFastAction);
		}
	}

	public void dispose() {
	}

	public enum CameraMoveDirection {
		UP, DOWN, LEFT, RIGHT, FORWARD, BACKWARD
	}

	/**
	 * Static, so it is shared by every instance; a direction in this set makes every move action
	 * for that direction return without moving. The getter returns the live set, so callers change
	 * the filter by editing it directly.
	 */
	private static EnumSet<CameraMoveDirection> filteredActions = EnumSet.noneOf(
			CameraMoveDirection.class
	);

	public static EnumSet<CameraMoveDirection> getFilteredActions() {
		return filteredActions;
	}

	/**
	 * Keeps the camera's current tilt (getRotateX) while turning north.
	 */
	public IAction turnNorthAction = new TurnNorthAction(
			I18N.TURN_VIEW_NORTH.value(), "turnnorth") {
		protected float getTilt(C3DContext context) {
			return context.getCamera().getRotateX();
		}
	};
	/**
	 * Passes a fixed tilt of -90 instead of the camera's current one.
	 */
	public IAction turnVerticalNorthAction = new TurnNorthAction(
			I18N.TURN_VIEW_VERTICAL_AND_NORTH.value(), "turnvertnorth") {
		protected float getTilt(C3DContext context) {
			return -90.f;
		}
	};
	/**
	 * Each direction has a pair of actions that differ only by the fast flag, which multiplies the
	 * velocity by FAST_SPEED_FACTOR.
	 */
	public IAction moveFwdAction = new MoveCameraAction(
			I18N.MOVE_FORWARD.value(), "movefwd",
			CameraMoveDirection.FORWARD, false) {
	};
	public IAction moveFwdFastAction = new MoveCameraAction(
			I18N.MOVE_FORWARD_FAST.value(), "movefwdfast",
			CameraMoveDirection.FORWARD, true) {
	};
	public IAction moveBkwdAction = new MoveCameraAction(
			I18N.MOVE_BACKWARD.value(), "movebkwd",
			CameraMoveDirection.BACKWARD, false) {
	};
	public IAction moveBkwdFastAction = new MoveCameraAction(
			I18N.MOVE_BACKWARD_FAST.value(), "movebkwdfast",
			CameraMoveDirection.BACKWARD, true) {
	};
	public IAction moveLeftAction = new MoveCameraAction(
			I18N.MOVE_LEFT.value(), "moveleft",
			CameraMoveDirection.LEFT, false) {
	};
	public IAction moveLeftFastAction = new MoveCameraAction(
			I18N.MOVE_LEFT_FAST.value(), "moveleftfast",
			CameraMoveDirection.LEFT, true) {
	};
	public IAction moveRightAction = new MoveCameraAction(
			I18N.MOVE_RIGHT.value(), "moveright",
			CameraMoveDirection.RIGHT, false) {
	};
	public IAction moveRightFastAction = new MoveCameraAction(
			I18N.MOVE_RIGHT_FAST.value(), "moverightfast",
			CameraMoveDirection.RIGHT, true) {
	};
	public IAction moveUpAction = new MoveCameraAction(
			I18N.MOVE_UP.value(), "moveup",
			CameraMoveDirection.UP, false) {
	};
	public IAction moveUpFastAction = new MoveCameraAction(
			I18N.MOVE_UP_FAST.value(), "moveupfast",
			CameraMoveDirection.UP, true) {
	};
	public IAction moveDownAction = new MoveCameraAction(
			I18N.MOVE_DOWN.value(), "movedown",
			CameraMoveDirection.DOWN, false) {
	};
	public IAction moveDownFastAction = new MoveCameraAction(
			I18N.MOVE_DOWN_FAST.value(), "movedownfast",
			CameraMoveDirection.DOWN, true) {
	};

	public abstract class TurnNorthAction extends Action {

		public TurnNorthAction(String text, String actionId) {
			super(text, AS_PUSH_BUTTON);
			setToolTipText(text);
			// The definition id is the shared prefix plus actionId, so each action gets its own
			// id.
			setActionDefinitionId("org.welrano.lib3d2.action."
					+ actionId);
		}

		public void run() {
			C3DContext c3dContext = rma.getC3DContext();
			if (c3dContext == null)
				return;
			C3DCameras.Camera cam = c3dContext.getCamera();
			// Any camera animation is flushed before turnNorth is called with the subclass's tilt.
			cam.flushAnimation();
			c3dContext.turnNorth(getTilt(c3dContext));
		}

		protected abstract float getTilt(C3DContext c3dContext);

	}

	/**
	 * Each instance keeps its own lastFired and mover, so repeated run calls from a held key steer
	 * one running MoveTask rather than starting many.
	 */
	private class MoveCameraAction extends Action {

		private static final float UPSIDE_DOWN_ANGLE = 90.f;

		private static final float FAST_SPEED_FACTOR = 10.f;
		private static final float MAX_TERRAIN_HEIGHT = 20000.f;
		private static final double MIN_SPEED_HEIGHT = 0;
		private static final double MAX_SPEED_HEIGHT = 10000.;
		private static final float MIN_SPEED = 2;
		private static final float MAX_SPEED = 340;

		private CameraMoveDirection dir;
		private boolean fast;

		private MoveTask mover;

		/**
		 * Time of the last run call; MoveTask reads it to decide how far a step may reach and when
		 * to stop.
		 */
		private long lastFired = 0;
		private static final long STEP_CUTOFF = 100;
		private static final float TERRAIN_RAMP_FACTOR = 2.f;

		private static final int RENDER_LOOP_PERIOD = 20;

		public MoveCameraAction(String text, String actionId,
				CameraMoveDirection dir, boolean fast) {
			super(text, AS_PUSH_BUTTON);
			setToolTipText(text);
			setActionDefinitionId("org.welrano.lib3d2.action."
					+ actionId);

			this.dir = dir;
			this.fast = fast;
		}

		public void run() {

			if (NavigationActions.getFilteredActions().contains(dir))
				return;
			
			C3DContext ctx = rma.getC3DContext();
			if (ctx == null)
				return;
			C3DCameras.Camera cam = ctx.getCamera();

			// The yaw comes from getRotateY. When the absolute pitch exceeds 90 degrees, down
			// flips the vertical and forward directions.
			float rotX = cam.getRotateY();
			boolean down = Math.abs(cam.getRotateX()) > UPSIDE_DOWN_ANGLE;

			Vector3Df dv = getMoveDir(dir, rotX, down);

			Vector3D ctr = cam.getTranslateWC();

			float speedFactor = getMoveSpeedFactor(ctx, ctr);

			dv.mulEq(speedFactor);
			if (fast)
				dv.mulEq(FAST_SPEED_FACTOR);

			// If calls arrive every 30 ms, under STEP_CUTOFF of 100, only the first creates and
			// schedules a task. Later calls just replace its direction, so speed follows the
			// current height. A gap over 100 ms starts a new task.
			if (isNewPress()) {
				// new start
				mover = new MoveTask();
				mover.direction = dv;
				Display.getDefault().timerExec(0, mover);
			} else
				mover.direction = dv;
		}

		/**
		 * Updates lastFired as a side effect, so it must be called exactly once per run.
		 */
		protected boolean isNewPress() {
			long now = System.currentTimeMillis();
			long delta = now - lastFired;
			lastFired = now;
			if (delta > STEP_CUTOFF)
				return true;
			else
				return false;
		}

		/**
		 * Linear in height: f = clamp(h / 10000) in [0, 1], and speed = f * 340 + (1 - f) * 2. For
		 * h = 5000, f = 0.5 gives 171 units per second. Negative heights give 2, and heights over
		 * 10000 give 340.
		 */
		protected double interpolateMoveSpeed(double height) {

			double f = MathUtilities.clamp(0., 1., (height - MIN_SPEED_HEIGHT)
					/ MAX_SPEED_HEIGHT);
			return f * MAX_SPEED + (1. - f) * MIN_SPEED;
		}

		protected float getMoveSpeedFactor(C3DContext ctx,
				Vector3D ctrWC) {
			// The terrain is sampled at the camera's x and z. Its height is subtracted from the
			// camera's y, so speed depends on clearance above the ground, not on absolute height.
			Vector2D xz = new Vector2D(ctrWC.c[0], ctrWC.c[2]);
			double h = ctx.calculateMaxTerrainHeightAt(xz, MAX_TERRAIN_HEIGHT,
					TERRAIN_RAMP_FACTOR);
			double dh = ctrWC.c[1] - h;
			float f = (float) interpolateMoveSpeed(dh);
			return f;
		}

		/**
		 * Returns unit vectors. FORWARD is (-sin a, 0, -cos a) with a in degrees: a = 0 gives (0,
		 * 0, -1), and a = 90 gives (-1, 0, 0). When down is set, FORWARD first subtracts 180 and
		 * so reverses.
		 */
		protected Vector3Df getMoveDir(CameraMoveDirection d, float a,
				boolean down) {

			switch (d) {
			case UP:
				return new Vector3Df(0, down ? -1. : 1., 0);
			case DOWN:
				return new Vector3Df(0, down ? 1. : -1., 0);
			case LEFT:
				// LEFT and RIGHT always pass down as false, so they are never flipped. BACKWARD
				// passes down through, so it stays opposite to FORWARD.
				return getMoveDir(CameraMoveDirection.FORWARD, a + 90.f, false);
			case RIGHT:
				return getMoveDir(CameraMoveDirection.FORWARD, a - 90.f, false);
			case FORWARD:
				double angyRad = down ? Math.toRadians(a - 180.f) : Math
						.toRadians(a);
				return new Vector3Df(-Math.sin(angyRad), 0, -Math.cos(angyRad));
			case BACKWARD:
				return getMoveDir(CameraMoveDirection.FORWARD, a - 180.f, down);
			// Reached only by a value outside the six cases handled above.
			default:
				throw new RuntimeException(
						"Switch in C3DContext::getMoveDir() fell through to default case - shouldn't happen.");
			}
		}

		/**
		 * Runs on the SWT UI thread through timerExec; direction is replaced by later run calls of
		 * the owning action while the task lives.
		 */
		protected class MoveTask extends GuardedRunnable {
			public Vector3Df direction;
			// time of the last applied step; a step never reaches past
			// STEP_CUTOFF after the last key press
			private long lastMove = System.currentTimeMillis();

			public MoveTask() {
			}

			@SuppressWarnings("synthetic-access")
			public void runGuarded() {

				C3DContext ctx = rma.getC3DContext();
				if (ctx == null)
					return;
				C3DCameras.Camera cam = ctx.getCamera();

				long now = System.currentTimeMillis();

				long endMove = lastFired + STEP_CUTOFF;
				// The elapsed time is capped so no step integrates past lastFired + STEP_CUTOFF.
				// With lastFired = 1000, lastMove = 1090 and now = 1110, endMove is 1100 and delta
				// = min(10, 20) = 10 ms.
				long delta = Math.min(endMove - lastMove, now - lastMove);
				lastMove = now;

				float deltaSec = delta / 1000.f;
				// The new position is the current translation plus direction * deltaSec. For
				// example, direction (0, 0, -171) over 20 ms lowers z by 3.42. It is applied
				// synchronously before the stop check.
				C3DCameraState cs = cam.newCameraState();
				Vector3Df moveDiff = direction.mul(deltaSec);
				cs.setTransX(cam.getTransX() + moveDiff.x());
				cs.setTransY(cam.getTransY() + moveDiff.y());
				cs.setTransZ(cam.getTransZ() + moveDiff.z());

				ctx.applyCameraState(cs, Exec.SYNC);

				// Once more than 100 ms pass with no run call, the task stops rescheduling and
				// fires valuesChanged once for the whole motion. Otherwise it runs again after 20
				// ms.
				if (now - lastFired > STEP_CUTOFF) {
					// send valueChanged notification
					cam.fireValuesChanged();
				} else
					Display.getDefault().timerExec(RENDER_LOOP_PERIOD, this);
			}

		}
	}

}
