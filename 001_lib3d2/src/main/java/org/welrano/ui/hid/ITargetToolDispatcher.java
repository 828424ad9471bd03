package org.welrano.ui.hid;

import java.util.Optional;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.snapper.RotateSnapper;
import org.welrano.lib3d2.snapper.Snapper;
import org.welrano.lib3d2.ui.tools.IToolDispatcherListener;
import org.welrano.lib3d2.ui.tools.IToolsTestRecorder;
import org.welrano.lib3d2.ui.tools.SelectionTool;
import org.welrano.lib3d2.ui.tools.ToolCursor;
import org.welrano.math.Vector3Df;

/**
 * Turns the tool actions of a view into calls on its tools. A view offers its dispatcher as
 * widget data under {@link #TOOL_DISPATCHER_KEY}, where {@link HIDTargetManager} finds it.
 */
public interface ITargetToolDispatcher {

	/**
	 * Phases of input: the pointer enters, leaves or moves over the view; a drag begins, goes on
	 * and ends; the pending work is accepted or cancelled.
	 */
	public enum ToolAction {
		Enter, Exit, Move, Begin, Drag, End, Accept, Cancel
	}

	/** Widget data key of a view's dispatcher. */
	String TOOL_DISPATCHER_KEY = ITargetToolDispatcher.class.getName();

	/**
	 * Dispatcher of a view without tools. It ignores every call; {@link HIDTargetManager} turns
	 * drags in such a view into camera navigation.
	 */
	ITargetToolDispatcher DUMMY = new ITargetToolDispatcher() {
		public void dispatch(ToolAction action, UIVector mousePos, ITarget.IToolOptions options) {
		}

		public void attachC3DContext(C3DContext c3dctx) {
		}

		public void addListener(IToolDispatcherListener listener) {
		}

		public void removeListener(IToolDispatcherListener listener) {
		}

		public void fireToolOptionsChanged(ITool tool) {
		}

		public void fireToolOptionChanged(ITool tool, IToolOptionRow changedOption) {
		}

		public IC3DIntersectableObject.IntersectionMode getIntersectionMode(UIVector p1, UIVector p2) {
			return IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT;
		}

		public Snapper getSnapper() {
			return null;
		}

		public RotateSnapper getRotateSnapper() {
			return null;
		}

		public SelectionTool getSelectionTool() {
			return null;
		}

		public ITarget.SelectionMode getSelectionMode() {
			return ITarget.SelectionMode.REPLACE;
		}

		public ITarget.SpecialSelectionMode getSpecialSelectionMode() {
			return ITarget.SpecialSelectionMode.NORMAL;
		}

		public ToolCursor getToolCursor() {
			return null;
		}

		public ToolCursor getSelectionCursor(ITarget.SelectionMode mode) {
			return null;
		}

		public Optional<IToolsTestRecorder> getToolsTestRecorder() {
			return Optional.empty();
		}

		public void setToolsTestRecorder(IToolsTestRecorder toolsTestRecorder) {
		}

		public ITool getUserSetTool() {
			return null;
		}

		public void refreshAll(boolean force) {
		}

		public boolean showHoverSelection() {
			return false;
		}

		public void setHoverSelection(IC3DObject g) {
		}

		public void runDoubleClickAction(Vector3Df p, IC3DObject obj) {
		}
	};

	/**
	 * @param mousePos pointer position in the view.
	 * @param options  modifier state of the event.
	 */
	void dispatch(ToolAction action, UIVector mousePos, ITarget.IToolOptions options);

	void attachC3DContext(C3DContext c3dctx);

	void addListener(IToolDispatcherListener listener);

	void removeListener(IToolDispatcherListener listener);

	void fireToolOptionsChanged(ITool tool);

	void fireToolOptionChanged(ITool tool, IToolOptionRow changedOption);

	/**
	 * @return how a selection rectangle dragged from p1 to p2 picks.
	 */
	IC3DIntersectableObject.IntersectionMode getIntersectionMode(UIVector p1, UIVector p2);

	Snapper getSnapper();

	RotateSnapper getRotateSnapper();

	SelectionTool getSelectionTool();

	ITarget.SelectionMode getSelectionMode();

	ITarget.SpecialSelectionMode getSpecialSelectionMode();

	ToolCursor getToolCursor();

	ToolCursor getSelectionCursor(ITarget.SelectionMode mode);

	Optional<IToolsTestRecorder> getToolsTestRecorder();

	void setToolsTestRecorder(IToolsTestRecorder toolsTestRecorder);

	/**
	 * @return the tool the user chose, null if none.
	 */
	ITool getUserSetTool();

	void refreshAll(boolean force);

	/**
	 * @return true if the object under the pointer is to be highlighted.
	 */
	boolean showHoverSelection();

	void setHoverSelection(IC3DObject g);

	/**
	 * @param p   pointer position in world coordinates.
	 * @param obj object under the pointer, may be null.
	 */
	void runDoubleClickAction(Vector3Df p, IC3DObject obj);
}
