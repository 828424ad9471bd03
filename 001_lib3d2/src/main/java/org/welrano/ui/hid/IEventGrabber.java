package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.widgets.Event;

/**
 * Sees the input of every control registered with {@link HIDTargetManager} before it becomes
 * tool actions or navigation, and may use it up.
 */
public interface IEventGrabber {

	/**
	 * Whether a mouse event belongs to a drag.
	 */
	public enum State {
		/** No button is involved: a move without button, enter, exit or wheel. */
		HOVER,
		/** Press, release, or a move with a button held. */
		DRAG
	}

	/**
	 * Called first with the raw event.
	 *
	 * @return true if the event is used up.
	 */
	boolean handle(Event e);

	/**
	 * @param eventType SWT event type, such as SWT.MouseDown.
	 * @return true if the event is used up.
	 */
	boolean handle(MouseEvent e, State state, int eventType);

	/**
	 * @param eventType SWT.KeyDown or SWT.KeyUp.
	 * @return true if the event is used up.
	 */
	boolean handle(KeyEvent e, int eventType);
}
