package org.welrano.adapters;

import org.welrano.caf.IAdaptableObject;

/**
 * An adaptable object that can be stored in an {@link IAdaptableObjectStore} and copied.
 */
public interface IStorableAdaptableObject extends IAdaptableObject {

	IStorableAdaptableObject copy();

	/**
	 * The object this one is stored under in key's hierarchy, null at the top.
	 */
	Object getParent(Object key);
}
