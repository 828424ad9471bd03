package org.welrano.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Adds controls of its own to a dialog.
 */
public interface ICompositeExtension {
	/**
	 * Called once while the dialog is built; the controls are disposed with the dialog.
	 */
	void createContents(Composite parent);
}
