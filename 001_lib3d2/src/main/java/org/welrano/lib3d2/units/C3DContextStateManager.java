/*
 * Keeps one lazily created state object for each pair of state class and context. An outer map
 * keyed by class holds a WeakHashMap per class, so a context that nothing else references drops
 * out of every inner map. getStateForContext creates a state on first request through the class's
 * no-arg constructor. The dispose methods pass IC3DDisposable states to their context's dispose
 * before removing them.
 */
package org.welrano.lib3d2.units;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.welrano.collections.IdentityHashMap;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;

/**
 * Store current state per {@link C3DContext}.
 */
public final class C3DContextStateManager {
	/**
	 * Maps a state class to its per-context states; inner maps are created on demand by
	 * getStateForContext and are never removed except by disposeStatesForAllContexts.
	 */
	private static final Map<Class<?>, Map<C3DContext, Object>> ctx2state = new IdentityHashMap<Class<?>, Map<C3DContext, Object>>();

	private C3DContextStateManager() { }

	public static <T> T getStateForContext(final C3DContext ctx, final Class<T> clazz) {
		Map<C3DContext, Object> states = ctx2state.get(clazz);
		if (states == null) {
			states = new WeakHashMap<C3DContext, Object>();
			ctx2state.put(clazz, states);
		}

		@SuppressWarnings("unchecked")
		T res = (T)states.get(ctx);
		try {
			if (res == null) {
				// If instantiation throws, the error is logged and null is returned. Nothing is
				// stored in that case, so the next call tries again.
				res = clazz.newInstance();
				states.put(ctx, res);
			}
		}
		catch (final Throwable t) {
			Activator.getDefault().log.severeNoDialog(t);
		}
		return res;
	}

	@SuppressWarnings("unchecked")
	@Deprecated
	public static <T> Collection<T> getStateForAllContexts(final Class<T> cls) {
		final Map<C3DContext, Object> states = ctx2state.get(cls);
		// Returns the inner map's live values view, so it reflects later additions and removals; a
		// class never requested gives an empty set.
		return states != null ? (Collection<T>) states.values() : Collections.EMPTY_SET;
	}

	@Deprecated
	public static void disposeStatesForAllContexts() {
		for (Class<?> clazz : ctx2state.keySet()) {
			final Map<C3DContext, Object> states = ctx2state.get(clazz);
			for (Map.Entry<C3DContext, Object> entry : states.entrySet()) {
				final Object state = entry.getValue();
				if (state instanceof IC3DDisposable) {
					entry.getKey().dispose((IC3DDisposable)state);
				}
			}
		}
		// Clearing the outer map drops every per-class map, so the next getStateForContext starts
		// from fresh maps.
		ctx2state.clear();
	}

	public static void disposeStatesForContext(final C3DContext ctx) {
		for (Class<?> clazz : ctx2state.keySet()) {
			final Map<C3DContext, Object> states = ctx2state.get(clazz);
			final Object state = states.get(ctx);
			if (state instanceof IC3DDisposable) {
				ctx.dispose((IC3DDisposable)state);
			}
			// The entry is removed whether or not the state was disposable, so the next request
			// for this context creates a new instance.
			states.remove(ctx);
		}
	}

	public static <T> void disposeStateForContext(final C3DContext ctx, final Class<T> clazz) {
		final Map<C3DContext, Object> states = ctx2state.get(clazz);
		if (states != null) {
			final Object state = states.get(ctx);
			if (state instanceof IC3DDisposable) {
				ctx.dispose((IC3DDisposable)state);
			}
			states.remove(ctx);
		}
	}
}
