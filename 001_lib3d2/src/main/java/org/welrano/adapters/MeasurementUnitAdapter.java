package org.welrano.adapters;

import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.I18Ncaf;
import org.welrano.ui.MenuCreator;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;

/**
 * The coordinate system values are shown in, one of the available units.
 */
public class MeasurementUnitAdapter extends AbstractAdapter<ICoordsFormatter> {

	private final ICoordsFormatter[] units;
	private volatile ICoordsFormatter unit;

	/**
	 * @param unit
	 *            the only unit, and the current one
	 */
	public MeasurementUnitAdapter(DefaultCoordsFormatter unit) {
		this.units = new ICoordsFormatter[] { unit };
		this.unit = unit;
	}

	public ICoordsFormatter[] getUnits() {
		return units.clone();
	}

	@Override
	public ICoordsFormatter get() {
		return unit;
	}

	@Override
	public void set(ICoordsFormatter unit) {
		this.unit = unit;
		update();
	}

	/**
	 * A menu titled title with a radio item per unit; choosing one makes it current.
	 */
	public MenuCreator newMenuCreator(final String title) {
		return new MenuCreator(true) {
			@Override
			protected void fillMenu(IMenuManager manager) {
				for (final ICoordsFormatter u : units) {
					IAction action = new Action(I18Ncaf.t(u.getId()), IAction.AS_RADIO_BUTTON) {
						@Override
						public void run() {
							if (isChecked())
								set(u);
						}
					};
					action.setChecked(u == unit);
					manager.add(action);
				}
			}

			@Override
			public MenuManager getMenuManager() {
				MenuManager menu = super.getMenuManager();
				menu.setMenuText(title);
				return menu;
			}
		};
	}
}
