/*
 * Tool dispatcher that keeps the mutable 3D objects behind the current selection, relays undo and
 * redo from the workbench history to its active tools, and auto-scrolls the onscreen canvas while
 * a drag runs outside it. It registers as selection and history listener in the constructor and
 * removes both in dispose. From Begin to End, shieldUpdates makes selection changes leave the
 * cached set alone, and inspector updates stay blocked until End, Cancel or Accept. Subclasses
 * supply the selection provider through initSelectionProviderAndListeners and
 * getSelectionProvider.
 */
package org.welrano.lib3d2.ui.tools;

import java.util.Collection;
import java.util.Set;

import org.welrano.adapters.ChangeCore;
import org.welrano.caf.IAssociatedObjectProvider;
import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.operations.OperationManager;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.SelectionUtilities;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationHistoryListener;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.OperationHistoryEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class AdvancedToolDispatcher<M extends IUndoContext & IC3DObjectSetProvider>
		extends AbstractToolDispatcher<M> implements
		ISelectionChangedListener, IOperationHistoryListener {

	/**
	 * Set on Begin and cleared only on End, not on Cancel.
	 */
	protected boolean shieldUpdates = false;
	private ISelectorProvider selectorProvider;
	private final AutoScroll autoScroll;
	private boolean shouldAutoScroll = false;
	private final ISelectionProvider listenedSelectionProvider;

	/**
	 * Lazily built cache, where null means it must be rebuilt; unshielded selection changes null
	 * it.
	 */
	protected Set<IC3DMutableObject> selectedMutableObjects;

	public AdvancedToolDispatcher(M context, ISelectorProvider selectorProvider) {
		super(context);
		this.selectorProvider = selectorProvider;
		// The base hook returns null, so no selection listener is added unless a subclass
		// overrides it.
		ISelectionProvider sp = listenedSelectionProvider = initSelectionProviderAndListeners(context);
		if (sp != null) {
			sp.addSelectionChangedListener(this);
		}
		WorkbenchUtilities.getOperationHistory().addOperationHistoryListener(
				this);
		autoScroll = new AutoScroll();
	}

	@Override
	public void dispose() {
		if (listenedSelectionProvider != null) {
			listenedSelectionProvider.removeSelectionChangedListener(this);
		}
		WorkbenchUtilities.getOperationHistory().removeOperationHistoryListener(
				this);
		removeListeners();
		super.dispose();
	}

	protected ISelectionProvider initSelectionProviderAndListeners(M context) {
		return null;
	}

	protected void removeListeners() {
	}

	/**
	 * The base returns null, and getSelectionPromotedDerivableSources would then fail, so
	 * subclasses that resolve selections override this.
	 */
	public ISelectionProvider getSelectionProvider() {
		return null;
	}

	@Override
	public void dispatch(ITargetToolDispatcher.ToolAction action, UIVector vector, ITarget.IToolOptions options) {
		// Drags feed the auto-scroller only once Begin has enabled it; any action except Drag or
		// Enter stops scrolling.
		if (action == ITargetToolDispatcher.ToolAction.Drag) {
			if (shouldAutoScroll) {
				autoScroll.update(vector, options);
			}
		} else if (action != ITargetToolDispatcher.ToolAction.Enter) {
			autoScroll.disable();
		}
		if (action == ITargetToolDispatcher.ToolAction.Begin) {
			shieldUpdates = true;
			ChangeCore.setBlockInspectorUpdates(true);
		} else if (action == ITargetToolDispatcher.ToolAction.End) {
			shieldUpdates = false;
			ChangeCore.setBlockInspectorUpdates(false);
		} else if (action == ITargetToolDispatcher.ToolAction.Cancel || action == ITargetToolDispatcher.ToolAction.Accept) {
			ChangeCore.setBlockInspectorUpdates(false);
		}
		super.dispatch(action, vector, options);
		// Auto-scroll is enabled on each Begin unless the dragged tool's id starts with
		// "navigation".
		if (action == ITargetToolDispatcher.ToolAction.Begin) {
			shouldAutoScroll = true;
			// disable auto-scrolling if the navigation tools are dragged
			if (draggedTool != null
					&& draggedTool.getId().startsWith("navigation")) {
				shouldAutoScroll = false;
			}
		}
	}

	@Override
	public void setTool(ITool tool) {
		super.setTool(tool);
		// Switching tools stops any running auto-scroll.
		autoScroll.disable();
	}

	public boolean shieldUpdates() {
		return shieldUpdates;
	}

	public void selectionChanged(SelectionChangedEvent event) {
		// While shielded, the cache and views keep their state until a later unshielded change.
		if (!shieldUpdates) {
			selectedMutableObjects = null;
			refreshAll(true);
		}
	}

	/**
	 * Direct mutable objects are added, and associated-object providers contribute those of their
	 * associated objects that are mutable. Identity sets keep distinct but equal objects apart.
	 * The cache itself is returned.
	 */
	public Set<IC3DMutableObject> getSelectedMutableObjects() {

		if (selectedMutableObjects == null) {

			selectedMutableObjects = new IdentityHashSet<IC3DMutableObject>();

			for (Object object : SelectionUtilities.elements(getSelectionPromotedDerivableSources(), true)) {
				if (object instanceof IC3DMutableObject) {
					selectedMutableObjects.add((IC3DMutableObject) object);
				} else if (object instanceof IAssociatedObjectProvider) {
					Set<Object> tmp = new IdentityHashSet<Object>();
					((IAssociatedObjectProvider) object)
							.getAssociatedObjects(tmp);
					for (Object o2 : tmp) {
						if (o2 instanceof IC3DMutableObject) {
							selectedMutableObjects
									.add((IC3DMutableObject) o2);
						}
					}
				}
			}
		}

		return selectedMutableObjects;
	}

	public ISelection getSelectionPromotedDerivableSources() {
		return SelectionUtilities
				.promoteToDerivableSources(getSelectionProvider()
						.getSelection());
	}

	public void setModelSelection(Collection<?> c, ITarget.SelectionMode mode) {
		selectorProvider.getSelector().setModelSelection(c, mode);
	}

	@Override
	public ITarget.SelectionMode getSelectionMode() {
		// Without a selector the mode defaults to ADD.
		if (selectorProvider.getSelector() == null)
			return ITarget.SelectionMode.ADD;
		else
			return selectorProvider.getSelector().getSelectionMode();
	}

	// implements IOperationHistoryListener
	public void historyNotification(OperationHistoryEvent event) {
		// Only undo and redo are relayed, as OP.UNDO or OP.REDO, to every current tool.
		if (event.getEventType() == OperationHistoryEvent.UNDONE
				|| event.getEventType() == OperationHistoryEvent.REDONE) {
			OperationManager.OP op = (event.getEventType() == OperationHistoryEvent.UNDONE ? OperationManager.OP.UNDO
					: OperationManager.OP.REDO);
			for (AbstractToolDispatcher.ToolEntry t : currentTools) {
				t.getTool().notifyHistory(op, event.getOperation());
			}
		}
	}

	// auto-scroll
	private static final int AUTO_SCROLL_LINMIT = 50;
	/**
	 * E.g. a pointer 120 px past the width clamps to 50, giving a shift of 25 per tick.
	 */
	private static final float AUTO_SCROLL_FACTOR = 0.5f;

	class AutoScroll extends GuardedRunnable {

		private int scrollX;
		private int scrollY;
		private C3DOnscreen canvas;
		private UIVector vector;
		private ITarget.IToolOptions options;

		/**
		 * Stores the latest drag, then sets the scroll from how far the pointer lies outside the
		 * client area, clamped to ±50. The runner is scheduled only when scrolling starts, and a
		 * non-null canvas marks it as running. Returns whether it was already scrolling.
		 */
		boolean update(UIVector vector, ITarget.IToolOptions options) {
			this.vector = vector;
			this.options = options;
			boolean wasScrolling = canvas != null;

			if (getC3DContext() == null) {
				return wasScrolling;
			}

			// only an onscreen canvas can be scrolled:
			if (!(getC3DContext().renderHost instanceof C3DOnscreen)) {
				return wasScrolling;
			}

			C3DOnscreen renderHostCanvas = (C3DOnscreen) getC3DContext().renderHost;
			scrollX = 0;
			scrollY = 0;
			Rectangle r = renderHostCanvas.getClientArea();
			Point p = vector.getSWT();
			if (p.x < r.x) {
				// E.g. p.x of -20 scrolls -20, and -80 clamps to -50.
				scrollX = Math.max(-AUTO_SCROLL_LINMIT, p.x);
			}
			if (p.y < r.y) {
				scrollY = Math.max(-AUTO_SCROLL_LINMIT, p.y);
			}
			if (p.x > r.width) {
				scrollX = Math.min(AUTO_SCROLL_LINMIT, p.x - r.width);
			}
			if (p.y > r.height) {
				scrollY = Math.min(AUTO_SCROLL_LINMIT, p.y - r.height);
			}
			if (!wasScrolling && (scrollX != 0 || scrollY != 0)) {
				this.canvas = renderHostCanvas;
				ExecDomain.SWT.schedule(this, Exec.ASYNC);
			}
			return wasScrolling;
		}

		void disable() {
			this.canvas = null;
		}

		protected void runGuarded() throws Throwable {
			// Shifts the view by half the scroll with Y negated, then replays the last drag, and
			// repeats every 40 ms until disable clears the canvas.
			canvas.addToTracking(AUTO_SCROLL_FACTOR * scrollX, -AUTO_SCROLL_FACTOR * scrollY, true);
			AdvancedToolDispatcher.this.dispatch(ITargetToolDispatcher.ToolAction.Drag, vector, options);
			Display.getDefault().timerExec(40, this);
		}

		protected boolean isOkToRun() {
			// Stops the loop once disabled or once the canvas is disposed.
			return canvas!=null && !canvas.isDisposed();
		}
	}
}
