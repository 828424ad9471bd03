package org.welrano.collections;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Growable list of references backed by an array of the element class, so the backing array can
 * be cast to that class's array type and filled directly.
 */
public class RefList<T> implements Iterable<T> {

	private T[] data;
	private int size;

	public RefList(Class<T> elementClass) {
		this(elementClass, 10);
	}

	@SuppressWarnings("unchecked")
	public RefList(Class<T> elementClass, int capacity) {
		data = (T[]) Array.newInstance(elementClass, capacity);
	}

	/**
	 * The backing array, at least as long as the capacity given at construction. It is replaced
	 * when the list grows.
	 */
	public T[] _getArray() {
		return data;
	}

	/**
	 * Sets the number of valid entries after the backing array was filled directly.
	 */
	public void _setSize(int size) {
		this.size = size;
	}

	public void add(T element) {
		if (size == data.length)
			data = Arrays.copyOf(data, Math.max(size + 1, size * 2));
		data[size++] = element;
	}

	/**
	 * Drops the references, so the elements can be collected.
	 */
	public void clear() {
		Arrays.fill(data, 0, size, null);
		size = 0;
	}

	public T getLast() {
		if (size == 0)
			throw new NoSuchElementException();
		return data[size - 1];
	}

	public boolean isEmpty() {
		return size == 0;
	}

	public int size() {
		return size;
	}

	@Override
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			int next;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public T next() {
				if (next >= size)
					throw new NoSuchElementException();
				return data[next++];
			}
		};
	}
}
