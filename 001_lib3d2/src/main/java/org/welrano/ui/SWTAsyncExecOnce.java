package org.welrano.ui;

import org.eclipse.swt.widgets.Display;

/**
 * Runs runOnSWTThread on the SWT thread once for any number of asyncExec calls made before it
 * starts; a call made while it runs schedules one more run.
 */
public abstract class SWTAsyncExecOnce {
	private boolean scheduled;

	/**
	 * Callable from any thread.
	 */
	public void asyncExec() {
		synchronized (this) {
			if (scheduled)
				return;
			scheduled = true;
		}
		Display.getDefault().asyncExec(() -> {
			synchronized (SWTAsyncExecOnce.this) {
				scheduled = false;
			}
			runOnSWTThread();
		});
	}

	public abstract void runOnSWTThread();
}
