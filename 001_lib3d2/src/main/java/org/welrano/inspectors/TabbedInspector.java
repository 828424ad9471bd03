package org.welrano.inspectors;

import org.welrano.adapters.ChangeCore;

/**
 * The global switch of the inspectors' updates, which tools throw while they drag.
 */
public class TabbedInspector {

	/**
	 * While blocked, inspectors keep their values; the updates gathered meanwhile show once the
	 * block is lifted, by this switch or by {@link ChangeCore#setBlockInspectorUpdates(boolean)}.
	 */
	public static void setBlock(boolean block) {
		ChangeCore.setBlockInspectorUpdates(block);
	}
}
