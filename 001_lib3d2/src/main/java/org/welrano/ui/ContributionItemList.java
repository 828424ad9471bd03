package org.welrano.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;

/**
 * Records the items added to a tool bar manager between startCapture and endCapture, so that
 * exactly these items can be removed again later.
 */
public class ContributionItemList {
	private final List<IContributionItem> items = new ArrayList<IContributionItem>();
	private IToolBarManager manager;
	private List<IContributionItem> before;

	public void startCapture(IToolBarManager manager) {
		this.manager = manager;
		before = Arrays.asList(manager.getItems());
	}

	/**
	 * Adds the items that came into the manager since startCapture to the recorded ones.
	 */
	public void endCapture() {
		for (IContributionItem item : manager.getItems())
			if (!before.contains(item))
				items.add(item);
		manager = null;
		before = null;
	}

	/**
	 * Removes the recorded items from the manager and forgets them.
	 * 
	 * @param dispose
	 *            whether the removed items are disposed too
	 */
	public void removeFrom(IToolBarManager manager, boolean dispose) {
		for (IContributionItem item : items) {
			manager.remove(item);
			if (dispose)
				item.dispose();
		}
		items.clear();
	}
}
