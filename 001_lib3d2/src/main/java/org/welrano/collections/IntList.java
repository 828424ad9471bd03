package org.welrano.collections;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * Growable list of primitive ints. Iterating boxes the values, so for-each loops may use int or
 * Integer.
 */
public class IntList implements Iterable<Integer> {

	private int[] data;
	private int size;

	public IntList() {
		this(10);
	}

	public IntList(int capacity) {
		data = new int[capacity];
	}

	private void ensureCapacity(int min) {
		if (data.length < min)
			data = Arrays.copyOf(data, Math.max(min, data.length * 2));
	}

	public void add(int value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void addAll(IntList values) {
		ensureCapacity(size + values.size);
		System.arraycopy(values.data, 0, data, size, values.size);
		size += values.size;
	}

	/**
	 * Adds the values this list does not hold yet. A value repeated in values is added once.
	 */
	public void addAllIfUnique(IntList values) {
		for (int i = 0; i < values.size; i++)
			if (!contains(values.data[i]))
				add(values.data[i]);
	}

	public void clear() {
		size = 0;
	}

	public boolean contains(int value) {
		return indexOf(value) >= 0;
	}

	public int get(int index) {
		return data[Objects.checkIndex(index, size)];
	}

	public int getCapacity() {
		return data.length;
	}

	public int getFirst() {
		return get(0);
	}

	/**
	 * @return the position of the first occurrence of value, or -1
	 */
	public int indexOf(int value) {
		for (int i = 0; i < size; i++)
			if (data[i] == value)
				return i;
		return -1;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Removes the entry at index; later entries move down by one.
	 */
	public void remove(int index) {
		Objects.checkIndex(index, size);
		System.arraycopy(data, index + 1, data, index, size - index - 1);
		size--;
	}

	public void removeLast() {
		remove(size - 1);
	}

	/**
	 * Removes every occurrence of every value in values. The order of the rest is kept.
	 */
	public void removeValues(IntList values) {
		int n = 0;
		for (int i = 0; i < size; i++)
			if (!values.contains(data[i]))
				data[n++] = data[i];
		size = n;
	}

	public void set(int index, int value) {
		data[Objects.checkIndex(index, size)] = value;
	}

	public int size() {
		return size;
	}

	/**
	 * @return a copy of the entries, exactly size() long
	 */
	public int[] toSimpleArray() {
		return Arrays.copyOf(data, size);
	}

	@Override
	public Iterator<Integer> iterator() {
		return new Iterator<Integer>() {
			int next;

			@Override
			public boolean hasNext() {
				return next < size;
			}

			@Override
			public Integer next() {
				if (next >= size)
					throw new NoSuchElementException();
				return data[next++];
			}
		};
	}
}
