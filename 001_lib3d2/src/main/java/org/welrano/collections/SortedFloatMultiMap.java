package org.welrano.collections;

import java.util.Arrays;

/**
 * Values sorted by a float key, such as hits sorted by distance along a ray. A key may hold
 * several values; they stay in the order they were put.
 */
public class SortedFloatMultiMap<T> {

	private float[] keys = new float[8];
	private Object[] values = new Object[8];
	private int size;

	/**
	 * Inserts value after every entry whose key is less than or equal to key.
	 */
	public void put(float key, T value) {
		int lo = 0, hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (Float.compare(keys[mid], key) <= 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		if (size == keys.length) {
			keys = Arrays.copyOf(keys, size * 2);
			values = Arrays.copyOf(values, size * 2);
		}
		System.arraycopy(keys, lo, keys, lo + 1, size - lo);
		System.arraycopy(values, lo, values, lo + 1, size - lo);
		keys[lo] = key;
		values[lo] = value;
		size++;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * @return the first value whose key is equal to or greater than key, or null if there is none
	 */
	@SuppressWarnings("unchecked")
	public T getGreaterOrEqual(float key) {
		int lo = 0, hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (Float.compare(keys[mid], key) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo < size ? (T) values[lo] : null;
	}

	/**
	 * The same lookup as {@link #getGreaterOrEqual(float)}.
	 */
	public T getEqualOrNextValue(float key) {
		return getGreaterOrEqual(key);
	}
}
