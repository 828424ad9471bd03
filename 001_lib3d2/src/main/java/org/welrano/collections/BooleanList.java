/*
 * Appends booleans to an array that starts with ten slots and doubles its length when full.
 */
package org.welrano.collections;

import java.util.Arrays;

/**
 * Growable list of primitive booleans.
 */
public class BooleanList {

	private boolean[] data = new boolean[10];
	private int size;

	public void add(boolean value) {
		if (size == data.length)
			data = Arrays.copyOf(data, size * 2);
		data[size++] = value;
	}
}
