package org.welrano.ui.hid;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.welrano.math.Vector2Df;
import org.welrano.ui.hid.ITargetToolDispatcher.ToolAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Routes the input of registered views.
 *
 * Mouse, wheel and key events of a registered control go to the event grabbers first, and what
 * they leave becomes tool actions on the {@link ITargetToolDispatcher} the control holds as
 * widget data. A control without dispatcher, or with {@link ITargetToolDispatcher#DUMMY}, that is
 * an {@link ITargetCameraNavigation} has its camera navigated directly instead.
 *
 * Drags with the middle button pan, drags with the right button zoom and drags with the left
 * button and Alt rotate; a dispatcher gets these as suggested tools. Plain left button drags go to
 * the tools, and rotate views without tools. The wheel and the arrow keys make a short zoom or
 * rotate drag. Escape cancels, Return accepts. Shift is the alternative modifier.
 *
 * The manager also holds the camera navigation target, the view navigation tools act on.
 */
public final class HIDTargetManager {

	/** Time limit in ms for waiting for a camera navigation target. */
	public static final int DEFAULT_TIMEOUT_MS = 500;
	/** Drag length in SWT points of one wheel step. */
	static final int WHEEL_STEP = 10;
	/** Drag length in SWT points of one arrow key press. */
	static final int ARROW_STEP = 10;
	private static final int[] EVENT_TYPES = { SWT.MouseEnter, SWT.MouseExit, SWT.MouseMove, SWT.MouseDown,
			SWT.MouseUp, SWT.MouseWheel, SWT.KeyDown, SWT.KeyUp };

	private static HIDTargetManager theManager;

	private final Map<Control, Listener> controls = new HashMap<>();
	/** Copied on write, so grabbers may add or remove themselves while handling an event. */
	private final List<IEventGrabber> grabbers = new CopyOnWriteArrayList<>();
	private ITargetCameraNavigation target;

	// There is one pointer, so there is one drag at a time.
	/** Button of the drag in progress, 0 if none. */
	private int button;
	private ITarget.SuggestedTool dragTool;
	private ITargetToolDispatcher dragDispatcher;
	private ITargetCameraNavigation dragNavigation;
	/** View height in GL pixels, which scales zoom drags of direct navigation. */
	private float dragHeight;
	/** Last drag position, from which direct navigation takes its deltas. */
	private UIVector dragLast;
	/** Last pointer position, where key actions take place. */
	private UIVector pointer = UIVector.ZERO;

	HIDTargetManager() {
	}

	public static synchronized HIDTargetManager getDefault() {
		if (theManager == null) {
			theManager = new HIDTargetManager();
		}
		return theManager;
	}

	/**
	 * Routes the input of control until {@link #unregisterControl(Control)}. A second call for the
	 * same control does nothing.
	 *
	 * @param focusOnEnter if true, the control takes the keyboard focus when the pointer enters
	 *                     it.
	 */
	public void registerControl(final Control control, final boolean focusOnEnter) {
		if (controls.containsKey(control)) {
			return;
		}
		Listener listener = e -> {
			if (focusOnEnter && e.type == SWT.MouseEnter) {
				control.setFocus();
			}
			// The release that ends a drag is never held back, so the drag cannot stay open.
			if (grab(e) && !(e.type == SWT.MouseUp && e.button == button)) {
				return;
			}
			Object td = control.getData(ITargetToolDispatcher.TOOL_DISPATCHER_KEY);
			handle(e, td instanceof ITargetToolDispatcher ? (ITargetToolDispatcher) td : ITargetToolDispatcher.DUMMY,
					control instanceof ITargetCameraNavigation ? (ITargetCameraNavigation) control : null,
					UIVector.fromSWT(control.getSize()));
		};
		for (int type : EVENT_TYPES) {
			control.addListener(type, listener);
		}
		controls.put(control, listener);
	}

	public void unregisterControl(Control control) {
		Listener listener = controls.remove(control);
		if (listener != null && !control.isDisposed()) {
			for (int type : EVENT_TYPES) {
				control.removeListener(type, listener);
			}
		}
	}

	public void addEventGrabber(IEventGrabber grabber) {
		if (!grabbers.contains(grabber)) {
			grabbers.add(grabber);
		}
	}

	public void removeEventGrabber(IEventGrabber grabber) {
		grabbers.remove(grabber);
	}

	/**
	 * Makes nav the camera navigation target.
	 */
	public synchronized void setTargetCameraNavigation(ITargetCameraNavigation nav) {
		target = nav;
		notifyAll();
	}

	/**
	 * Clears the camera navigation target if it is nav; another target stays.
	 */
	public synchronized void resetTargetCameraNavigation(ITargetCameraNavigation nav) {
		if (target == nav) {
			target = null;
		}
	}

	/**
	 * Gets the camera navigation target. Off the UI thread this waits up to timeoutMs for a target
	 * to be set; on the UI thread, where targets are set, it returns at once.
	 *
	 * @param requester the object asking, may be null.
	 * @return the target, null if there is none.
	 */
	public synchronized ITargetCameraNavigation requestCameraNavigation(Object requester, int timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (target == null && Display.getCurrent() == null) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) {
				break;
			}
			try {
				wait(left);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return target;
	}

	/**
	 * Offers e to the grabbers in the order they were added, the first to use it up wins. Key
	 * events also go to grabbers that are {@link IToolKeyFilter}s.
	 */
	private boolean grab(Event e) {
		boolean key = e.type == SWT.KeyDown || e.type == SWT.KeyUp;
		for (IEventGrabber g : grabbers) {
			if (g.handle(e)) {
				return true;
			}
			if (key) {
				KeyEvent ke = new KeyEvent(e);
				if (g.handle(ke, e.type)) {
					return true;
				}
				if (g instanceof IToolKeyFilter) {
					if (e.type == SWT.KeyUp) {
						((IToolKeyFilter) g).filteredKeyUp(ke);
					} else if (((IToolKeyFilter) g).filterKeyEvent(ke)) {
						return true;
					}
				}
			} else {
				boolean drag = e.type == SWT.MouseDown || e.type == SWT.MouseUp
						|| (e.type == SWT.MouseMove && (e.stateMask & SWT.BUTTON_MASK) != 0);
				if (g.handle(new MouseEvent(e), drag ? IEventGrabber.State.DRAG : IEventGrabber.State.HOVER, e.type)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Turns an event of a view into tool actions or navigation.
	 *
	 * @param td   dispatcher of the view, {@link ITargetToolDispatcher#DUMMY} if it has none.
	 * @param nav  the view's navigation, used only with the DUMMY dispatcher; may be null.
	 * @param size size of the view.
	 */
	void handle(Event e, ITargetToolDispatcher td, ITargetCameraNavigation nav, UIVector size) {
		UIVector p = UIVector.fromSWT(e.x, e.y);
		switch (e.type) {
		case SWT.MouseEnter:
		case SWT.MouseExit:
			pointer = p;
			act(td, nav, e.type == SWT.MouseEnter ? ToolAction.Enter : ToolAction.Exit, p, new Options(e.stateMask, null, 0, false));
			break;
		case SWT.MouseMove:
			pointer = p;
			if (button == 0) {
				act(td, nav, ToolAction.Move, p, new Options(e.stateMask, null, 0, false));
			} else {
				act(dragDispatcher, dragNavigation, ToolAction.Drag, p, new Options(e.stateMask, dragTool, 0, false));
			}
			break;
		case SWT.MouseDown:
			pointer = p;
			// Other buttons pressed during a drag are ignored.
			if (button == 0 && e.button >= 1 && e.button <= 3) {
				button = e.button;
				startDrag(td, nav, size, suggest(e.button, e.stateMask));
				act(td, nav, ToolAction.Begin, p, new Options(e.stateMask, dragTool, 0, false));
			}
			break;
		case SWT.MouseUp:
			pointer = p;
			if (button != 0 && e.button == button) {
				button = 0;
				act(dragDispatcher, dragNavigation, ToolAction.End, p, new Options(e.stateMask, dragTool, 0, false));
				startDrag(null, null, UIVector.ZERO, null);
			}
			break;
		case SWT.MouseWheel:
			pointer = p;
			if (button == 0 && e.count != 0) {
				// Turning the wheel away from the user zooms in, like dragging down.
				step(td, nav, size, p, UIVector.fromSWT(0, e.count * WHEEL_STEP),
						new Options(e.stateMask, ITarget.SuggestedTool.NAV_ZOOM, e.count, false));
			}
			break;
		case SWT.KeyDown:
			if (e.keyCode == SWT.ESC) {
				act(td, nav, ToolAction.Cancel, pointer, new Options(e.stateMask, null, 0, false));
			} else if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
				act(td, nav, ToolAction.Accept, pointer, new Options(e.stateMask, null, 0, false));
			} else if (button == 0) {
				// An arrow key drags from the view center in its direction.
				int dx = e.keyCode == SWT.ARROW_LEFT ? -1 : e.keyCode == SWT.ARROW_RIGHT ? 1 : 0;
				int dy = e.keyCode == SWT.ARROW_UP ? -1 : e.keyCode == SWT.ARROW_DOWN ? 1 : 0;
				if (dx != 0 || dy != 0) {
					step(td, nav, size, size.mul(0.5f), UIVector.fromSWT(dx * ARROW_STEP, dy * ARROW_STEP),
							new Options(e.stateMask, ITarget.SuggestedTool.NAV_ROTATE, 0, true));
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * @return the navigation tool a press of button with the modifiers in stateMask asks for, null
	 *         for a plain left button.
	 */
	private static ITarget.SuggestedTool suggest(int button, int stateMask) {
		if (button == 2) {
			return ITarget.SuggestedTool.NAV_TRACK;
		}
		if (button == 3) {
			return ITarget.SuggestedTool.NAV_ZOOM;
		}
		return (stateMask & SWT.ALT) != 0 ? ITarget.SuggestedTool.NAV_ROTATE : null;
	}

	private void startDrag(ITargetToolDispatcher td, ITargetCameraNavigation nav, UIVector size,
			ITarget.SuggestedTool tool) {
		dragDispatcher = td;
		dragNavigation = nav;
		dragHeight = size.getGL().y();
		dragTool = tool;
	}

	/**
	 * A whole drag by d from p, for input without press and release.
	 */
	private void step(ITargetToolDispatcher td, ITargetCameraNavigation nav, UIVector size, UIVector p, UIVector d,
			Options o) {
		startDrag(td, nav, size, o.getSuggestedTool());
		act(td, nav, ToolAction.Begin, p, o);
		act(td, nav, ToolAction.Drag, p.add(d), o);
		act(td, nav, ToolAction.End, p.add(d), o);
		startDrag(null, null, UIVector.ZERO, null);
	}

	private void act(ITargetToolDispatcher td, ITargetCameraNavigation nav, ToolAction action, UIVector p,
			ITarget.IToolOptions o) {
		if (td != ITargetToolDispatcher.DUMMY) {
			td.dispatch(action, p, o);
		} else if (nav != null) {
			navigate(nav, action, p, o);
		}
	}

	/**
	 * Navigates a view without tools the way the simple navigation tools do: rotate by -0.2 degrees
	 * a pixel (Shift keeps the pitch), pan against the drag, zoom by the drag over the view height.
	 */
	private void navigate(ITargetCameraNavigation nav, ToolAction action, UIVector p, ITarget.IToolOptions o) {
		if (action == ToolAction.Begin) {
			dragLast = p;
			return;
		}
		if (action != ToolAction.Drag && action != ToolAction.End) {
			return;
		}
		Vector2Df d = p.sub(dragLast).getGL();
		dragLast = p;
		float dx = d.x();
		float dy = d.y();
		if (dx != 0 || dy != 0) {
			ITarget.SuggestedTool tool = o.getSuggestedTool();
			if (tool == ITarget.SuggestedTool.NAV_TRACK) {
				nav.addToTracking(-dx, dy, false);
			} else if (tool == ITarget.SuggestedTool.NAV_ZOOM) {
				if (dragHeight > 0) {
					nav.addToZoom((-dx - dy) / dragHeight, null, o.isAlternative(), false);
				}
			} else {
				nav.addToRotation(-0.2f * (o.isAlternative() ? 0 : dy), -0.2f * dx, false);
			}
		}
		if (action == ToolAction.End) {
			nav.fireCam(true);
		}
	}

	/**
	 * Tool options of one event.
	 */
	private static final class Options implements ITarget.IToolOptions {
		private final int stateMask;
		private final ITarget.SuggestedTool suggestedTool;
		private final float wheelDelta;
		private final boolean arrowKey;

		Options(int stateMask, ITarget.SuggestedTool suggestedTool, float wheelDelta, boolean arrowKey) {
			this.stateMask = stateMask;
			this.suggestedTool = suggestedTool;
			this.wheelDelta = wheelDelta;
			this.arrowKey = arrowKey;
		}

		@Override
		public boolean isAlternative() {
			return (stateMask & SWT.SHIFT) != 0;
		}

		/**
		 * Shift adds, Ctrl (Command on macOS) inverts, both subtract.
		 */
		@Override
		public ITarget.SelectionMode getSelectionMode() {
			boolean add = (stateMask & SWT.SHIFT) != 0;
			boolean invert = (stateMask & SWT.MOD1) != 0;
			if (add) {
				return invert ? ITarget.SelectionMode.SUBTRACT : ITarget.SelectionMode.ADD;
			}
			return invert ? ITarget.SelectionMode.INVERT : ITarget.SelectionMode.REPLACE;
		}

		@Override
		public ITarget.SuggestedTool getSuggestedTool() {
			return suggestedTool;
		}

		@Override
		public float mouseWheelDelta() {
			return wheelDelta;
		}

		@Override
		public boolean wasArrowKey() {
			return arrowKey;
		}
	}
}
