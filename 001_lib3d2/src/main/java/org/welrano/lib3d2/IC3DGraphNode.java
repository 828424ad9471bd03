/*
 * A graph element that lists the objects of its connected edges.
 */
package org.welrano.lib3d2;

import java.util.List;

public interface IC3DGraphNode extends IC3DGraphElement {
	List<? extends IC3DObject> getConnectedEdges();
}
