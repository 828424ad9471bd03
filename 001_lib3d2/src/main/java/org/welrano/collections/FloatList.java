package org.welrano.collections;

import java.util.Arrays;
import java.util.Objects;

/**
 * Growable list of primitive floats.
 */
public class FloatList {

	private float[] data;
	private int size;

	public FloatList() {
		this(10);
	}

	public FloatList(int capacity) {
		data = new float[capacity];
	}

	private void ensureCapacity(int min) {
		if (data.length < min)
			data = Arrays.copyOf(data, Math.max(min, data.length * 2));
	}

	/**
	 * The backing array, which is usually longer than size(). It is replaced when the list grows,
	 * so it must be fetched again after adding.
	 */
	public float[] _getArray() {
		return data;
	}

	public void add(float value) {
		ensureCapacity(size + 1);
		data[size++] = value;
	}

	public void addAll(float[] values) {
		ensureCapacity(size + values.length);
		System.arraycopy(values, 0, data, size, values.length);
		size += values.length;
	}

	public void clear() {
		size = 0;
	}

	public float get(int index) {
		return data[Objects.checkIndex(index, size)];
	}

	public int getCapacity() {
		return data.length;
	}

	public boolean isEmpty() {
		return size == 0;
	}

	/**
	 * Removes count entries starting at start; later entries move down.
	 */
	public void remove(int start, int count) {
		Objects.checkFromIndexSize(start, count, size);
		System.arraycopy(data, start + count, data, start, size - start - count);
		size -= count;
	}

	public void removeLast() {
		remove(size - 1, 1);
	}

	public void set(int index, float value) {
		data[Objects.checkIndex(index, size)] = value;
	}

	public int size() {
		return size;
	}

	/**
	 * @return a copy of the entries, exactly size() long
	 */
	public float[] toSimpleArray() {
		return Arrays.copyOf(data, size);
	}
}
