package org.welrano.ui.hid;

import org.eclipse.swt.events.KeyEvent;

/**
 * Takes keys while it is added to {@link HIDTargetManager} as {@link IEventGrabber}: the manager
 * hands it the key events of the registered controls before they become tool actions.
 */
public interface IToolKeyFilter {

	/**
	 * A key was pressed.
	 *
	 * @return true if the key is used up.
	 */
	boolean filterKeyEvent(KeyEvent e);

	/**
	 * A key was released.
	 */
	void filteredKeyUp(KeyEvent e);
}
