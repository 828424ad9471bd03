package org.welrano.lib3d2.ui.tools;

import java.util.Collections;

import org.welrano.lib3d2.IC3DIntersectionFilter;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.IntersectionInfo;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.eclipse.swt.widgets.Display;

/**
 * The selection tool registered as {@link SelectionTool#ID}. A click selects the object under the
 * pointer, or nothing; a drag selects the objects in the dragged rectangle, picked as the
 * dispatcher's intersection mode says for the drag direction. Either goes to the dispatcher's
 * model selection in the current selection mode. A second click on the same spot within the
 * double-click time runs the dispatcher's double-click action instead. While the pointer moves,
 * the object under it is hovered if the dispatcher shows hover.
 */
public class DefaultSelectionTool extends SelectionTool {

	/** A press and release less than this many points apart is a click, not a drag. */
	private static final float CLICK_RADIUS_SWT = 3;

	private UIVector initial;
	private boolean dragged;
	private UIVector lastClick;
	private long lastClickTime;

	@Override
	public boolean move(UIVector p) {
		setSelectionCursor();
		if (attachedToValidView() && td.showHoverSelection()) {
			IC3DObject hover = c3dctx.getHoverObject();
			td.setHoverSelection(pick(p).object);
			if (c3dctx.getHoverObject() != hover)
				redrawScene(td);
		}
		return true;
	}

	@Override
	public void exit() {
		if (attachedToValidView() && td.showHoverSelection() && c3dctx.getHoverObject() != null) {
			td.setHoverSelection(null);
			redrawScene(td);
		}
	}

	@Override
	public boolean begin(UIVector p) {
		initial = p;
		dragged = false;
		return true;
	}

	@Override
	public void drag(UIVector p) {
		// Once the pointer has left the click radius the gesture stays a drag, even if it returns.
		dragged |= enableSelectionToolDrag && p.distanceSWT(initial) >= CLICK_RADIUS_SWT;
	}

	@Override
	public void end(UIVector p) {
		// A cancelled gesture has no start and selects nothing.
		if (initial == null || !attachedToValidView())
			return;
		if (dragged) {
			lastClick = null;
			// A rectangle without width or height gets one pixel, so the pick matrix stays finite.
			Vector2Df d = p.sub(initial).getGL();
			UIRectangle rect = new UIRectangle(initial, UIVector.fromGL(d.x() == 0 ? 1 : d.x(), d.y() == 0 ? 1 : d.y()));
			getATD().setModelSelection(getATD().getModel().getC3DObjectSet().getIntersection(c3dctx,
					c3dctx.getPickFrustum(rect), c3dctx.getPickMatrix(rect), td.getIntersectionMode(initial, p),
					new IC3DIntersectionFilter.DefaultIntersectionFilter(c3dctx.getVisibleObjects())), getSelectionMode());
		} else {
			IntersectionInfo hit = pick(p);
			long now = System.currentTimeMillis();
			if (lastClick != null && now - lastClickTime <= Display.getDefault().getDoubleClickTime()
					&& p.distanceSWT(lastClick) < CLICK_RADIUS_SWT) {
				// Forgotten, so a third click starts over rather than making a second double click.
				lastClick = null;
				td.runDoubleClickAction(hit.pos, hit.object);
			} else {
				lastClick = p;
				lastClickTime = now;
				getATD().setModelSelection(hit.object == null ? Collections.emptySet() : Collections.singleton(hit.object), getSelectionMode());
			}
		}
		initial = null;
	}

	@Override
	public void cancel() {
		initial = null;
	}

	/**
	 * The nearest object of the model's object set under the pointer, as a view ray within the
	 * picking square meets it. Without a hit the object is null and the position is where the view
	 * ray leaves the near plane.
	 */
	private IntersectionInfo pick(UIVector p) {
		UIRectangle rect = new UIRectangle(p.sub(AbstractToolDispatcher.PICKING_RECT_SIZE2), AbstractToolDispatcher.PICKING_RECT_SIZE);
		Vector3Df rayOrigin = new Vector3Df();
		Vector3Df ray = new Vector3Df();
		c3dctx.getViewRay(p, rayOrigin, ray);
		IntersectionInfo hit = getATD().getModel().getC3DObjectSet().getRayIntersectionMap(c3dctx, c3dctx.getPickFrustum(rect),
				c3dctx.getPickMatrix(rect), td.getRayIntersectionMode(false), rayOrigin, ray,
				new IC3DIntersectionFilter.DefaultIntersectionFilter(c3dctx.getVisibleObjects())).getGreaterOrEqual(0f);
		return hit != null ? hit : new IntersectionInfo(null, Float.MAX_VALUE, rayOrigin, null);
	}
}
