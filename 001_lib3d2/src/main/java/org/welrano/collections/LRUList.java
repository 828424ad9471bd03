package org.welrano.collections;

import java.util.ArrayList;

/**
 * Bounded list ordered from the most to the least recently used element. Marking an element as
 * used moves it to the front; when the list is full the least recently used one is dropped.
 */
public class LRUList<T> {

	private final int capacity;
	private final ArrayList<T> elements;

	public LRUList(int capacity) {
		this.capacity = capacity;
		this.elements = new ArrayList<>(capacity + 1);
	}

	/**
	 * @return the element at index, 0 being the most recently used
	 */
	public T get(int index) {
		return elements.get(index);
	}

	/**
	 * @return the position of the first element equal to element, or -1
	 */
	public int indexOf(T element) {
		return elements.indexOf(element);
	}

	/**
	 * Moves element to the front, adding it if it is not held, and drops the least recently used
	 * elements beyond the capacity.
	 */
	public void used(T element) {
		elements.remove(element);
		elements.add(0, element);
		while (elements.size() > capacity)
			elements.remove(elements.size() - 1);
	}
}
