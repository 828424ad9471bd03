package org.welrano.caf;

/**
 * The choices of a property that takes one of a fixed list of texts.
 */
public interface IFixedListProvider {

	String[] getItems();
}
