package org.welrano.ui;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Shows a drop-down menu action in a tool bar as a plain push button (the arrow is part of its
 * image) that opens the menu. In a menu it is an ordinary cascading item.
 */
public class DropdownActionContributionItem extends ContributionItem {
	private final DropdownMenuAction action;

	public DropdownActionContributionItem(DropdownMenuAction action) {
		super(action.getId());
		this.action = action;
	}

	@Override
	public void fill(ToolBar parent, int index) {
		ToolItem item = index >= 0 ? new ToolItem(parent, SWT.PUSH, index) : new ToolItem(parent, SWT.PUSH);
		if (action.getImageDescriptor() != null) {
			Image image = action.getImageDescriptor().createImage();
			item.setImage(image);
			item.addDisposeListener(e -> image.dispose());
		} else {
			item.setText(action.getText());
		}
		item.setToolTipText(action.getToolTipText());
		item.addListener(SWT.Selection, action::runWithEvent);
	}

	@Override
	public void fill(Menu parent, int index) {
		new ActionContributionItem(action).fill(parent, index);
	}
}
