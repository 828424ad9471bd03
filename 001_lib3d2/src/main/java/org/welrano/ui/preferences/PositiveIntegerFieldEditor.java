package org.welrano.ui.preferences;

import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Preference field editor accepting whole numbers from 1 up.
 */
public class PositiveIntegerFieldEditor extends IntegerFieldEditor {
	public PositiveIntegerFieldEditor(String name, String labelText, Composite parent) {
		super(name, labelText, parent);
		setValidRange(1, Integer.MAX_VALUE);
	}
}
