package org.welrano.ui;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Menu creator whose menu is filled by fillMenu, e.g. for the drop-down of a drop-down action.
 */
public class MenuCreator implements IMenuCreator {
	private final boolean fillOnShow;
	private MenuManager menuManager;

	/**
	 * @param fillOnShow
	 *            true: the menu is emptied and filled anew each time it is shown; false: it is
	 *            filled once
	 */
	public MenuCreator(boolean fillOnShow) {
		this.fillOnShow = fillOnShow;
	}

	/**
	 * Adds the menu's items to the manager.
	 */
	protected void fillMenu(IMenuManager manager) {
	}

	/**
	 * @return the manager holding the menu's items, e.g. to add the menu as a sub-menu elsewhere
	 */
	public MenuManager getMenuManager() {
		if (menuManager == null) {
			menuManager = new MenuManager();
			if (fillOnShow) {
				menuManager.setRemoveAllWhenShown(true);
				menuManager.addMenuListener(this::fillMenu);
			} else {
				fillMenu(menuManager);
			}
		}
		return menuManager;
	}

	@Override
	public Menu getMenu(Control parent) {
		return getMenuManager().createContextMenu(parent);
	}

	/**
	 * @return a drop-down menu of the parent menu getting the manager's items when shown
	 */
	@Override
	public Menu getMenu(Menu parent) {
		final Menu menu = new Menu(parent);
		menu.addListener(SWT.Show, e -> {
			for (MenuItem item : menu.getItems())
				item.dispose();
			MenuManager manager = getMenuManager();
			if (fillOnShow) {
				manager.removeAll();
				fillMenu(manager);
			}
			for (IContributionItem item : manager.getItems())
				item.fill(menu, -1);
		});
		return menu;
	}

	/**
	 * Disposes the manager with its menu; a later getMenu creates them anew.
	 */
	@Override
	public void dispose() {
		if (menuManager != null) {
			menuManager.dispose();
			menuManager = null;
		}
	}
}
