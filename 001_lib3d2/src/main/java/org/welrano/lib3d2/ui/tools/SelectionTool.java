package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITool;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Common base for selection tools. This enables different views to use a
 * common interface for setting the mouse cursor for selections.
 */
public abstract class SelectionTool extends AbstractTool<IUndoContext> {
	public static final String ID = "selectionTool";
	/**
	 * Static, so one setting applies to every selection tool.
	 */
	protected static boolean enableSelectionToolDrag = true;

	private ToolCursor cursorOverride = null;
	private ITool cursorOverrideSetBy = null;

	protected AdvancedToolDispatcher<?> getATD() {
		// Assumes the dispatcher is an AdvancedToolDispatcher. With assertions off, another type
		// fails at the cast.
		assert td instanceof AdvancedToolDispatcher;
		return (AdvancedToolDispatcher<?>) td;
	}

	/**
	 * This will ensure, that a tool set a given selection cursor and that it
	 * will stay set while the tool is in use.
	 */
	public final void setOverrideSelectionCursor(ITool setBy, ToolCursor cursorOverride) {
		cursorOverrideSetBy = setBy;
		this.cursorOverride = cursorOverride;
	}

	/**
	 * Resets the override cursor previously set with
	 * {@link #setOverrideSelectionCursor(ITool, ToolCursor)}, so that
	 * {@link #setSelectionCursor()} sets the default selection cursor again.
	 */
	public final void resetOverrideSelectionCursor() {
		cursorOverrideSetBy = null;
		cursorOverride = null;
	}

	public final void setSelectionCursor() {
		// The override applies only while the tool that set it is in use. Otherwise the mode
		// cursor is shown, but the override stays stored until it is reset.
		if (cursorOverride != null && td.isToolInUse(cursorOverrideSetBy)) {
			td.setToolCursor(cursorOverride);
			return;
		}

		td.setToolCursor(td.getSelectionCursor(getSelectionMode()));
	}

	public static void setSelectionToolDrag(boolean enable) {
		enableSelectionToolDrag = enable;
	}

	/**
	 * @return true if selection tool drag is enabled
	 */
	public static boolean getSelectionToolDrag() {
		return enableSelectionToolDrag;
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	/**
	 * Returns requested selection mode, but if mode is set to
	 * {@link ITarget.SelectionMode#REPLACE}, the selection mode of the options
	 * is used.
	 * 
	 * @return selection mode
	 */
	public ITarget.SelectionMode getSelectionMode() {
		// REPLACE from the dispatcher defers to the mode in the options.
		ITarget.SelectionMode m = td.getSelectionMode();
		if (m == ITarget.SelectionMode.REPLACE) {
			m = td.getOptions().getSelectionMode();
		}
		return m;
	}
}
