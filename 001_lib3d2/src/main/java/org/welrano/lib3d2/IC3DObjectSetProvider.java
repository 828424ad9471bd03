/*
 * Supplies a C3DObjectSet to callers through one getter method.
 */
package org.welrano.lib3d2;

public interface IC3DObjectSetProvider {
	C3DObjectSet getC3DObjectSet();
}
