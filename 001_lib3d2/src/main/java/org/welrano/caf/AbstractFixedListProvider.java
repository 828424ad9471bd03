package org.welrano.caf;

/**
 * Base of fixed choice lists; subclasses supply getItems.
 */
public abstract class AbstractFixedListProvider implements IFixedListProvider {
}
