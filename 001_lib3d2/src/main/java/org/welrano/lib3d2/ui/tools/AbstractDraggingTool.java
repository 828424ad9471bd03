/*
 * Base for tools driven by a press, drag and release gesture. begin stores the press point as both
 * initial and capture, and drag replaces capture and marks the gesture as dragged. end forwards a
 * release without any drag to the dispatcher's selection tool as a click, unless this is the
 * suggested tool. It then sets the cursor and fires a camera update. dx and dy read their offsets
 * from these stored points, and the cursor choices depend on whether the options' suggested tool
 * equals corresponding_tool.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.units.C3DLaserLinesEffectUnit;
import org.welrano.lib3d2.units.IC3DRenderEffectUnit;
import org.welrano.ui.hid.HIDTargetManager;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetCameraNavigation;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public abstract class AbstractDraggingTool<M extends IUndoContext> extends AbstractTool<M> {

	/**
	 * Selects when begin calls NavigationUtilities.calcAndSetCameraDistance: never, only when the
	 * options report an arrow key, or on every begin.
	 */
	protected static enum UpdateCamDistance { NEVER, IF_ARROW_PRESSED, ALWAYS }

	protected UIVector initial;
	protected UIVector capture;

	/**
	 * When true, dx and dy measure from the last drag point, so each drag gives a step. When
	 * false, they measure from the press point. Example: a press at x=10 with drags to 15 and then
	 * 18 gives 3 on the second drag when relative, and 8 when not.
	 */
	protected boolean useRelativeMotion = true;
	protected UpdateCamDistance updateCamDistanceOnBegin = UpdateCamDistance.NEVER;

	protected ITarget.SuggestedTool corresponding_tool;
	
	/**
	 * Reset in begin and set on the first drag, so end can tell a plain click from a drag.
	 */
	private boolean hasBeenDragged;
	private final ToolCursor getSelectionCursor() { return ToolCursor.getNavigationCursor(true, corresponding_tool); }
	private final ToolCursor getDraggingCursor() { return ToolCursor.getNavigationCursor(false, corresponding_tool); }
	/**
	 * Cursor seen at begin; end puts it back only for the suggested tool.
	 */
	private ToolCursor previous_cursor;
	
	@Override
	public boolean begin(UIVector p) {
		hasBeenDragged = false;
		capture = p;
		initial = p;
		previous_cursor = td.getToolCursor();
		if (isSuggestedTool()) {
			IC3DRenderEffectUnit renderEffect = c3dctx.getRenderCore().getRenderEffectUnit(C3DLaserLinesEffectUnit.class);
			if (renderEffect != null)
				((C3DLaserLinesEffectUnit)renderEffect).setLaserLine1(c3dctx, null, 0f);
			td.setToolCursor(getDraggingCursor());
		}
		// if this tool should ensure that the "center" of the camera corresponds to the pick while dragging the camera
		if ((updateCamDistanceOnBegin == UpdateCamDistance.ALWAYS) ||
				(updateCamDistanceOnBegin == UpdateCamDistance.IF_ARROW_PRESSED && td.getOptions().wasArrowKey()))
			NavigationUtilities.calcAndSetCameraDistance(c3dctx, td);
		return true;
	}

	@Override
	public boolean move(UIVector p) {
		td.setToolCursor(getSelectionCursor());
		return true;
	}

	@Override
	public void drag(UIVector capture) {
		super.drag(capture);
		hasBeenDragged = true;
		this.capture = capture;	
		td.setToolCursor(getDraggingCursor());
	}

	@Override
	public void end(UIVector second) {
		super.end(second);
		// The replay keeps the selection tool's order of calls: attach, activate, begin, end,
		// deactivate, all at the release point.
		if (!hasBeenDragged && !isSuggestedTool()) {
			ITool defaultTool = td.getSelectionTool();
			defaultTool.attachToolDispatcher(td);
			defaultTool.activate();
			defaultTool.begin(second);
			defaultTool.end(second);
			defaultTool.deactivate();
		}
		if (isSuggestedTool())
			td.setToolCursor(previous_cursor);
		else td.setToolCursor(getSelectionCursor());
		getCamNav().fireCam(true);
	}

	private final boolean isSuggestedTool() {
		if (corresponding_tool != null && td.getOptions().getSuggestedTool() == corresponding_tool)
			return true;
		return false;
	}

	/**
	 * The offset is truncated to int after conversion with getGL.
	 */
	protected int dx(UIVector p) {
		// do not use getDisplay!
		return (int)p.sub(useRelativeMotion ? capture : initial).getGL().x();
	}

	protected int dy(UIVector p) {
		// do not use getDisplay!
		return (int)p.sub(useRelativeMotion ? capture : initial).getGL().y();
	}

	protected static ITargetCameraNavigation getCamNav() {
		return HIDTargetManager.getDefault().requestCameraNavigation(null, HIDTargetManager.DEFAULT_TIMEOUT_MS);
	}
	
}
