package org.welrano.ui;

import org.eclipse.swt.widgets.Widget;
import org.welrano.lib3d2.Activator;

/**
 * A runnable that catches and logs whatever runGuarded throws, and that does not run once one of
 * its widgets is disposed.
 */
public abstract class GuardedRunnable implements Runnable {
	private final Widget[] widgets;

	public GuardedRunnable() {
		this(new Widget[0]);
	}

	/**
	 * @param widgets
	 *            the widgets the runnable works on
	 */
	public GuardedRunnable(Widget[] widgets) {
		this.widgets = widgets;
	}

	@Override
	public final void run() {
		if (!isOkToRun())
			return;
		try {
			runGuarded();
		} catch (Throwable t) {
			Activator.getDefault().log.severeNoDialog(t);
		}
	}

	/**
	 * @return false once a widget given to the constructor is disposed
	 */
	protected boolean isOkToRun() {
		for (Widget w : widgets)
			if (w.isDisposed())
				return false;
		return true;
	}

	protected abstract void runGuarded() throws Throwable;
}
