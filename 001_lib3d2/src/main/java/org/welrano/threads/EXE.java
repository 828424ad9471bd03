package org.welrano.threads;

import org.eclipse.swt.widgets.Display;

/**
 * Thread checks.
 */
public final class EXE {

	private EXE() {
	}

	/**
	 * @return true if the current thread is the user-interface thread of an SWT display. Never
	 *         creates a display.
	 */
	public static boolean isSWTThread() {
		return Display.getCurrent() != null;
	}
}
