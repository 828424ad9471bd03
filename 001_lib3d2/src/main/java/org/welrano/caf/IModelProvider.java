package org.welrano.caf;

/**
 * Gives access to the model an object belongs to.
 */
public interface IModelProvider<T> {

	T getModel();
}
