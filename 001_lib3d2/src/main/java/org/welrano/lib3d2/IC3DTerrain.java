/*
 * An intersectable terrain with a sampler, a vertical offset and an elevation resolution.
 */
package org.welrano.lib3d2;

public interface IC3DTerrain extends IC3DIntersectableObject {
	
	IC3DSampler getSampler();

	double getYOffset();

	float getElevationResolution();

}
