package org.welrano.util;

import java.util.Arrays;
import java.util.Collections;

/**
 * Array helpers. None of them change the array passed in, except {@link #insertIfUniqueOrSwap}
 * and {@link #rotateArrayRange}; the others return a new array when the content changes. Object
 * arrays keep the component type of the input, so results can be cast back to it. Unless a name
 * says "Equals", objects are compared by reference.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	/**
	 * @return array itself if it holds element already, else a copy with element appended
	 */
	public static <T> T[] addIfUnique(T[] array, T element) {
		return contains(array, element) ? array : append(array, element);
	}

	/**
	 * Like {@link #addIfUnique(Object[], Object)}, but compares with equals.
	 */
	public static <T> T[] addIfUniqueEquals(T[] array, T element) {
		return Arrays.asList(array).contains(element) ? array : append(array, element);
	}

	public static <T> T[] append(T[] array, T element) {
		T[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = element;
		return result;
	}

	public static float[] append(float[] array, float[] values) {
		float[] result = Arrays.copyOf(array, array.length + values.length);
		System.arraycopy(values, 0, result, array.length, values.length);
		return result;
	}

	public static int[] append(int[] array, int value) {
		int[] result = Arrays.copyOf(array, array.length + 1);
		result[array.length] = value;
		return result;
	}

	public static int[] append(int[] array, int[] values) {
		return cat(array, values);
	}

	/**
	 * @return a new array holding a then b, of the component type of a
	 */
	public static <T> T[] cat(T[] a, T[] b) {
		T[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static int[] cat(int[] a, int[] b) {
		int[] result = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	public static boolean contains(Object[] array, Object element) {
		return firstIndexOf(array, element) >= 0;
	}

	public static boolean containsEquals(String[] array, String element) {
		return Arrays.asList(array).contains(element);
	}

	/**
	 * @return {0, 1, ..., n-1}
	 */
	public static int[] countUp(int n) {
		int[] result = new int[n];
		for (int i = 0; i < n; i++)
			result[i] = i;
		return result;
	}

	/**
	 * Copies the outer array and every row; null rows stay null.
	 */
	public static int[][] deepClone(int[][] array) {
		int[][] result = new int[array.length][];
		for (int i = 0; i < array.length; i++)
			result[i] = array[i] == null ? null : array[i].clone();
		return result;
	}

	/**
	 * @return the position of element in array, or -1 if it is absent or array is null
	 */
	public static int firstIndexOf(Object[] array, Object element) {
		if (array != null)
			for (int i = 0; i < array.length; i++)
				if (array[i] == element)
					return i;
		return -1;
	}

	/**
	 * @return a copy of array with value inserted at index; index may be array.length
	 */
	public static int[] insert(int[] array, int value, int index) {
		return splice(array, index, 0, new int[] { value });
	}

	/**
	 * If array holds element, swaps it with the entry at index, in place, and returns array.
	 * Otherwise returns a copy with element inserted at index.
	 */
	public static <T> T[] insertIfUniqueOrSwap(T[] array, T element, int index) {
		int pos = firstIndexOf(array, element);
		if (pos >= 0) {
			array[pos] = array[index];
			array[index] = element;
			return array;
		}
		T[] result = Arrays.copyOf(array, array.length + 1);
		System.arraycopy(array, index, result, index + 1, array.length - index);
		result[index] = element;
		return result;
	}

	/**
	 * @return a copy of array without the first occurrence of element, or array itself if it does
	 *         not hold element
	 */
	public static <T> T[] remove(T[] array, T element) {
		int pos = firstIndexOf(array, element);
		if (pos < 0)
			return array;
		T[] result = Arrays.copyOf(array, array.length - 1);
		System.arraycopy(array, pos + 1, result, pos, array.length - pos - 1);
		return result;
	}

	/**
	 * @return a copy of array without the count entries from start
	 */
	public static float[] remove(float[] array, int start, int count) {
		float[] result = new float[array.length - count];
		System.arraycopy(array, 0, result, 0, start);
		System.arraycopy(array, start + count, result, start, result.length - start);
		return result;
	}

	/**
	 * @return a copy of array without the entry at index
	 */
	public static int[] remove(int[] array, int index) {
		return remove(array, index, 1);
	}

	/**
	 * @return a copy of array without the count entries from start
	 */
	public static int[] remove(int[] array, int start, int count) {
		return splice(array, start, count, new int[0]);
	}

	/**
	 * Rotates the entries from (inclusive) to to (exclusive) in place by shift places towards
	 * from; entries pushed out at from re-enter at the end. With shift 1 the entry at from moves
	 * to to-1.
	 */
	public static void rotateArrayRange(Object[] array, int from, int to, int shift) {
		Collections.rotate(Arrays.asList(array).subList(from, to), -shift);
	}

	/**
	 * @return a copy of array in which the deleteCount entries from start are replaced by insert
	 */
	public static int[] splice(int[] array, int start, int deleteCount, int[] insert) {
		int[] result = new int[array.length - deleteCount + insert.length];
		System.arraycopy(array, 0, result, 0, start);
		System.arraycopy(insert, 0, result, start, insert.length);
		System.arraycopy(array, start + deleteCount, result, start + insert.length,
				array.length - start - deleteCount);
		return result;
	}

	/**
	 * @return the toString of each entry; null entries stay null
	 */
	public static String[] toStringArray(Object[] array) {
		String[] result = new String[array.length];
		for (int i = 0; i < array.length; i++)
			result[i] = array[i] == null ? null : array[i].toString();
		return result;
	}
}
