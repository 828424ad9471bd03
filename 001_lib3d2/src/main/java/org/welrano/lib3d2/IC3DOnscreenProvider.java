/*
 * Supplies a C3DOnscreen instance to callers through one getter method.
 */
package org.welrano.lib3d2;

public interface IC3DOnscreenProvider {
	C3DOnscreen getOnscreen();
}
