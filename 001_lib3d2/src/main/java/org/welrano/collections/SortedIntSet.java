package org.welrano.collections;

import java.util.Arrays;

/**
 * Set of ints kept as an ascending array, searched by binary search.
 */
public class SortedIntSet {

	private int[] values;
	private int size;

	public SortedIntSet() {
		values = new int[8];
	}

	/**
	 * Holds the distinct values of the array, which may be unsorted and have repeats.
	 */
	public SortedIntSet(int[] initial) {
		values = initial.clone();
		Arrays.sort(values);
		for (int i = 0; i < values.length; i++)
			if (size == 0 || values[size - 1] != values[i])
				values[size++] = values[i];
	}

	/**
	 * Adds value unless it is already held.
	 */
	public void add(int value) {
		int i = Arrays.binarySearch(values, 0, size, value);
		if (i >= 0)
			return;
		i = -i - 1;
		if (size == values.length)
			values = Arrays.copyOf(values, Math.max(8, size * 2));
		System.arraycopy(values, i, values, i + 1, size - i);
		values[i] = value;
		size++;
	}

	public boolean contains(int value) {
		return Arrays.binarySearch(values, 0, size, value) >= 0;
	}
}
