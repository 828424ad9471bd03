package org.welrano.ui;

/**
 * Listener for changes of the objects being edited.
 */
public interface IEditObjectsChangedListener {
	/**
	 * How the selected objects are being edited.
	 */
	enum EditObjectMode {
		/** nothing is being edited */
		NONE
	}
}
