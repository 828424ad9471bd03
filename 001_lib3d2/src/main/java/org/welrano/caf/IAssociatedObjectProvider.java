package org.welrano.caf;

import java.util.Collection;

/**
 * A selectable object standing for other objects, which tools and views act on instead.
 */
public interface IAssociatedObjectProvider {

	/**
	 * Adds the associated objects to objects.
	 */
	void getAssociatedObjects(Collection<Object> objects);
}
