package org.welrano.threads;

import org.eclipse.swt.widgets.Display;

/**
 * Threads that work can be scheduled on.
 */
public enum ExecDomain {
	/** The user-interface thread of the default SWT display. */
	SWT {
		@Override
		public void schedule(Runnable r, Exec exec) {
			if (exec == Exec.ASYNC)
				Display.getDefault().asyncExec(r);
			else if (EXE.isSWTThread())
				r.run();
			else
				Display.getDefault().syncExec(r);
		}
	};

	/**
	 * Runs r on this domain's thread. With SYNC the call returns after r has run; on that thread
	 * already, r runs at once. With ASYNC r is queued.
	 */
	public abstract void schedule(Runnable r, Exec exec);
}
