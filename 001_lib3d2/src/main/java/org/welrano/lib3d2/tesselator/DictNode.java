package org.welrano.lib3d2.tesselator;

/* Node of the doubly linked dictionary, holding one key. */

class DictNode {
	/**
	 * The key is an untyped Object, and next and prev link the neighbouring nodes.
	 */
	Object key;

	DictNode next;

	DictNode prev;

}
