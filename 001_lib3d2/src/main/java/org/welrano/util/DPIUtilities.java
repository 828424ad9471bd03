package org.welrano.util;

import org.eclipse.swt.widgets.Display;

/**
 * Display scaling.
 */
public final class DPIUtilities {

	private DPIUtilities() {
	}

	/**
	 * The zoom of the primary monitor in percent, 100 for an unscaled display and 200 for a
	 * doubled one. Must be called on the SWT thread.
	 */
	public static int getDeviceZoom() {
		return Display.getDefault().getPrimaryMonitor().getZoom();
	}
}
