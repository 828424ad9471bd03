package org.welrano.collections;

/**
 * Map that compares its keys by reference (==), ignoring equals and hashCode.
 */
public class IdentityHashMap<K, V> extends java.util.IdentityHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
