package org.welrano.collections;

/**
 * Immutable pair of two values.
 */
public class Tuple2<A, B> {

	public final A left;
	public final B right;

	public Tuple2(A left, B right) {
		this.left = left;
		this.right = right;
	}
}
