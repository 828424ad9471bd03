/*
 * Lets an object add further objects to the set passed to isolationExpand.
 */
package org.welrano.lib3d2;

import java.util.Set;

public interface IC3DIsolationExpandable {
	void isolationExpand(Set<IC3DObject> result);
}
