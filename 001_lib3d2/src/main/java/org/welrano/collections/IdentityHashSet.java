/*
 * Keeps its elements as keys of a java.util.IdentityHashMap. AbstractSet builds the remaining set
 * operations on add, remove, contains, iterator and size.
 */
package org.welrano.collections;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;

/**
 * Set that compares its elements by reference (==), ignoring equals and hashCode.
 */
public class IdentityHashSet<T> extends AbstractSet<T> {

	private final java.util.IdentityHashMap<T, Boolean> map = new java.util.IdentityHashMap<>();

	public IdentityHashSet() {
	}

	public IdentityHashSet(Collection<? extends T> elements) {
		addAll(elements);
	}

	@Override
	public boolean add(T element) {
		// The value is never null, so put returns null only for a new key, and adding the same
		// object again returns false.
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object element) {
		return map.remove(element) != null;
	}

	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}
}
