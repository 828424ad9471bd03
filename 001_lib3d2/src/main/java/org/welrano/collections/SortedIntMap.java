package org.welrano.collections;

import java.util.Arrays;

/**
 * Map from int keys to values, kept in ascending key order in two parallel arrays. Lookups are
 * binary searches; insertions and removals shift the later entries.
 */
public class SortedIntMap<T> {

	private int[] keys = new int[8];
	private Object[] values = new Object[8];
	private int size;

	public boolean containsKey(int key) {
		return Arrays.binarySearch(keys, 0, size, key) >= 0;
	}

	/**
	 * @return the value stored under key, or null
	 */
	@SuppressWarnings("unchecked")
	public T get(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		return i >= 0 ? (T) values[i] : null;
	}

	/**
	 * @return a new array of the keys in ascending order
	 */
	public int[] keySet() {
		return Arrays.copyOf(keys, size);
	}

	/**
	 * Stores value under key, replacing any value stored there before.
	 */
	public void put(int key, T value) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i >= 0) {
			values[i] = value;
			return;
		}
		i = -i - 1;
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, i, keys, i + 1, size - i);
		System.arraycopy(values, i, values, i + 1, size - i);
		keys[i] = key;
		values[i] = value;
		size++;
	}

	/**
	 * Removes the entry for key; an absent key is ignored.
	 */
	public void remove(int key) {
		int i = Arrays.binarySearch(keys, 0, size, key);
		if (i < 0)
			return;
		System.arraycopy(keys, i + 1, keys, i, size - i - 1);
		System.arraycopy(values, i + 1, values, i, size - i - 1);
		values[--size] = null;
	}

	public int size() {
		return size;
	}

	/**
	 * Copies the values in ascending key order into result, which must hold at least size()
	 * entries.
	 * 
	 * @return result
	 */
	public T[] values(T[] result) {
		System.arraycopy(values, 0, result, 0, size);
		return result;
	}
}
