package org.welrano.util;

/**
 * Two values of any type, read back by casting.
 */
public class UnorderedPair {

	public final Object left;
	public final Object right;

	public UnorderedPair(Object left, Object right) {
		this.left = left;
		this.right = right;
	}
}
