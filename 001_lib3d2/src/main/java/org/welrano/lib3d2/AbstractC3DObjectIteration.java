/*
 * Wraps a source iterable and exposes it as a typed sequence of 3D objects. Subclasses supply the
 * iterator, typically a FilteringIterator that pulls matching items from the source, and a RefList
 * factory. toRefList walks the sequence twice, once to count and once to fill, so the iteration
 * must yield the same items both times.
 */
package org.welrano.lib3d2;

import java.util.Iterator;

import org.welrano.collections.RefList;

public abstract class AbstractC3DObjectIteration<T extends IC3DObject> implements Iterable<T> {

	protected Iterable<? extends Object> source;

	public AbstractC3DObjectIteration(Iterable<? extends Object> source) {
		this.source = source;
	}

	@Override
	public abstract Iterator<T> iterator();

	public abstract RefList<T> newRefList(int capacity);

	public RefList<T> toRefList() {
		return toRefList(0);
	}

	/**
	 * Sizes the list exactly. For example, 3 items with extraCapacity 2 give capacity 5: the three
	 * nodes are written straight into the backing array, the size is set to 3, and 2 free slots
	 * remain.
	 */
	public RefList<T> toRefList(int extraCapacity) {
		int i = 0;
		for (T node : this) {
			i++;
		}
		RefList<T> list = newRefList(i + extraCapacity);
		IC3DObject[] array = (IC3DObject[]) list._getArray();
		i = 0;
		for (T node : this) {
			array[i++] = node;
		}
		list._setSize(i);
		return list;
	}

	public abstract static class FilteringIterator<T> implements Iterator<T> {

		protected Iterator<? extends Object> source;
		protected T next;

		public FilteringIterator(Iterable<? extends Object> source) {
			this.source = source.iterator();
			// Looks one element ahead already in the constructor, so findNext can run before
			// subclass fields are set. hasNext is true until findNext returns null, so null can
			// never be a yielded element.
			this.next = findNext();
		}

		@Override
		public final boolean hasNext() {
			return next != null;
		}

		@Override
		public final T next() {
			T n = next;
			next = findNext();
			return n;
		}

		protected abstract T findNext();

		@Override
		public final void remove() {
			throw new UnsupportedOperationException();
		}

	}

}
