package org.welrano.collections;

import java.util.Collection;
import java.util.List;

/**
 * Collection helpers that go through the target's own add, remove and contains, so an identity
 * set keeps its identity semantics.
 */
public final class CollectionUtilities {

	private CollectionUtilities() {
	}

	public static <T> void addAll(Collection<T> target, Iterable<? extends T> source) {
		for (T element : source)
			target.add(element);
	}

	/**
	 * Appends element unless the list already holds this very object.
	 */
	public static <T> void addIfUnique(List<T> list, T element) {
		if (!containsIdentity(list, element))
			list.add(element);
	}

	/**
	 * @return true if the collection holds this very object (compared with ==)
	 */
	public static boolean containsIdentity(Collection<?> collection, Object element) {
		for (Object o : collection)
			if (o == element)
				return true;
		return false;
	}

	/**
	 * Removes each element of source from target by calling target.remove, unlike
	 * Collection.removeAll, which may ask source.contains instead.
	 */
	public static void removeAll(Collection<?> target, Iterable<?> source) {
		for (Object element : source)
			target.remove(element);
	}
}
