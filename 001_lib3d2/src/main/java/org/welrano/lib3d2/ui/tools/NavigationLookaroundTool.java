package org.welrano.lib3d2.ui.tools;

import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetCameraNavigation;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.swt.graphics.Point;

@SuppressWarnings("unused")
public final class NavigationLookaroundTool extends AbstractDraggingTool<IUndoContext>
{
	/**
	 * With this flag off, every drag only looks around and never pans.
	 */
	private static boolean COMBINE_WITH_PAN = true;
	private static double DETECTION_RADIUS = 8;
	private static double LOOKAROUND_DEGREES_PER_PIXEL = 0.1f;

	private enum Mode
	{
		LOOKAROUND, PAN
	}

	private Mode currentMode;
	private NavigationTrackTool panningTool;
	private UIVector pseudoPixel;

	{
		currentMode = null;
		panningTool = null;
		corresponding_tool = ITarget.SuggestedTool.NAV_LOOKAROUND;
		updateCamDistanceOnBegin = UpdateCamDistance.IF_ARROW_PRESSED;
	}

	private void reset()
	{
		currentMode = null;
		panningTool = null;
	}

	@Override
	public boolean begin(final UIVector initial)
	{
		reset();
		return super.begin(initial);
	}

	@Override
	public void end(final UIVector finalVec)
	{
		if (currentMode == Mode.PAN) {
			// The panning tool began at pseudoPixel, so it gets that point shifted by the mouse
			// travel since the mode was chosen.
			panningTool.end(pseudoPixel.add(finalVec.sub(initial)));
			panningTool.deactivate();
			// Undoes the settings made when panning started, so the shared tool and the suggested
			// tool are as before.
			panningTool.forceHorizontalPlane = false;
			corresponding_tool = ITarget.SuggestedTool.NAV_LOOKAROUND;
		}

		reset();
		super.end(finalVec);
	}

	@Override
	public void drag(final UIVector current)
	{
		if (!COMBINE_WITH_PAN) {
			dragLookaroundInternal(current);
		} else {
			/*
			 * detect the operation to choose between left mouse dragging
			 * actions. This uses a simple diagonal detection right now, but
			 * could be improved using a filter
			 */
			if (currentMode == null) {
				// The mode is picked once, after more than 8 pixels of travel. A mostly horizontal
				// move looks around, anything else pans. initial is then reset so travel counts
				// from here.
				if (current.distanceSWT(initial) > DETECTION_RADIUS) {
					Point delta = current.sub(initial).getSWT();
					this.currentMode = Math.abs(delta.x) > Math.abs(delta.y) ? Mode.LOOKAROUND
						: Mode.PAN;
					this.initial = current;
				}

				if (currentMode == Mode.PAN) {

					// The pseudo pixel sits at the horizontal centre, at the focus height.
					pseudoPixel = UIVector.fromGL(c3dctx.getViewport().getSize().getGL().x() / 2.0f,
						NavigationUtilities.getFocusHeight(c3dctx));

					Vector3Df orig0 = new Vector3Df();
					Vector3Df orig1 = new Vector3Df();
					c3dctx.getViewRay(pseudoPixel, orig0, orig1);

					/* pan only if the view ray points below the horizon, otherwise fall back to lookaround */
					/*
					 * but if the horizon is in the image, should we really
					 * return to the drag mode?
					 */
					if (orig1.y() < -0.05) {
						corresponding_tool = ITarget.SuggestedTool.NAV_TRACK;
						panningTool = (NavigationTrackTool) ToolRegistry.getDefault()
							.getTool(NavigationTrackTool.class);
						panningTool.attachToolDispatcher(td);
						panningTool.activate();
						panningTool.forceHorizontalPlane = true;
						panningTool.begin(pseudoPixel);
					} else {
						currentMode = Mode.LOOKAROUND;
					}
				}
			}
			if (currentMode == Mode.LOOKAROUND)
				dragLookaroundInternal(current);
			else if  (currentMode == Mode.PAN)
				panningTool.drag(pseudoPixel.add(current.sub(initial)));
		}

		super.drag(current);
	}

	private void dragLookaroundInternal(final UIVector current)
	{
		// 0.1 * 0.5 gives 0.05 degrees per pixel, so 20 pixels turn the view 1 degree.
		float deltay = (float)(LOOKAROUND_DEGREES_PER_PIXEL * 0.5 * dy(current));
		float deltax = (float)(LOOKAROUND_DEGREES_PER_PIXEL * 0.5 * dx(current));
		/*
		 * maybe it would be better to request a camera state first and pass it
		 * down to addToLookaround(C3DCameraState s, float deltax, float deltay)
		 */
		final ITargetCameraNavigation nav = getCamNav();
		nav.addToLookaround(deltay, deltax, false);
	}
}
