package org.welrano.adapters;

import java.util.LinkedHashSet;
import java.util.Set;

import org.welrano.caf.AbstractAdapter;

/**
 * Where the updates of adapters gather while inspector updates are blocked, e.g. while a tool
 * drags objects and their values change at every mouse move. The gathered change is passed on once
 * the block is lifted, or when it is flushed after that.
 */
public final class ChangeCore {

	/**
	 * The adapters updated while blocked, each once, in the order of their first update.
	 */
	public static final class Change {
		private final Set<AbstractAdapter<?>> adapters = new LinkedHashSet<AbstractAdapter<?>>();
	}

	private static Change pending = new Change();
	private static boolean block;

	public static void setBlockInspectorUpdates(boolean block) {
		synchronized (ChangeCore.class) {
			ChangeCore.block = block;
		}
		flushAllCores();
	}

	/**
	 * Keeps adapter's update for later while updates are blocked.
	 * 
	 * @return whether the update was kept, so the adapter must not pass it on now
	 */
	public static synchronized boolean hold(AbstractAdapter<?> adapter) {
		if (block)
			pending.adapters.add(adapter);
		return block;
	}

	/**
	 * Passes on the gathered change, unless updates are still blocked.
	 */
	public static void flushAllCores() {
		Change change;
		synchronized (ChangeCore.class) {
			if (block || pending.adapters.isEmpty())
				return;
			change = pending;
			pending = new Change();
		}
		for (AbstractAdapter<?> adapter : change.adapters)
			adapter.update();
	}
}
