package org.welrano.ui;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolItem;

/**
 * An action that is a drop-down menu: its items come from the menu creator, and running it from a
 * tool item opens the menu below the item.
 */
public class DropdownMenuAction extends Action {
	public DropdownMenuAction(String text, ImageDescriptor image) {
		super(text, AS_DROP_DOWN_MENU);
		setToolTipText(text);
		setImageDescriptor(image);
	}

	@Override
	public void runWithEvent(Event event) {
		if (!(event.widget instanceof ToolItem) || getMenuCreator() == null)
			return;
		ToolItem item = (ToolItem) event.widget;
		Rectangle bounds = item.getBounds();
		Menu menu = getMenuCreator().getMenu(item.getParent());
		menu.setLocation(item.getParent().toDisplay(bounds.x, bounds.y + bounds.height));
		menu.setVisible(true);
	}
}
