package org.welrano.caf;

/**
 * Shows the value of adapters; told when one changed. May be called from any thread.
 */
public interface IUpdater {

	void redraw(AbstractAdapter<?> adapter);
}
