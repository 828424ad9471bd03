package org.welrano.caf;

import org.welrano.adapters.ChangeCore;
import org.eclipse.core.runtime.ListenerList;

/**
 * A value that updaters (inspectors, menus, views) show. update tells every registered updater
 * that the value changed, unless ChangeCore holds updates for the moment.
 */
public abstract class AbstractAdapter<T> {

	private final ListenerList<IUpdater> updaters = new ListenerList<IUpdater>(ListenerList.IDENTITY);
	private volatile boolean enabled = true;

	public abstract T get();

	public abstract void set(T value);

	/**
	 * Registering an updater twice registers it once.
	 */
	public void register(IUpdater updater) {
		updaters.add(updater);
	}

	public void unregister(IUpdater updater) {
		updaters.remove(updater);
	}

	/**
	 * Whether the value may be edited.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		setEnabled(enabled, true);
	}

	/**
	 * @param update
	 *            whether a change is passed to the updaters; false when called while they read the
	 *            value
	 */
	public void setEnabled(boolean enabled, boolean update) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (update)
				update();
		}
	}

	public void update() {
		if (ChangeCore.hold(this))
			return;
		for (IUpdater updater : updaters)
			updater.redraw(this);
	}
}
