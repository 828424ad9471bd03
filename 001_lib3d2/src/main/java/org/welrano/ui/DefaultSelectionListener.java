package org.welrano.ui;

import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;

/**
 * Selection listener treating a default selection (e.g. a double click or Enter) like a selection.
 */
public abstract class DefaultSelectionListener implements SelectionListener {
	@Override
	public void widgetDefaultSelected(SelectionEvent e) {
		widgetSelected(e);
	}
}
