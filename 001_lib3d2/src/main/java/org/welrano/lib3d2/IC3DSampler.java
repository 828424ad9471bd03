/*
 * Returns a float sample at (u, v), exposes a lock object and prepares its environment.
 */
package org.welrano.lib3d2;

public interface IC3DSampler {

	float sample(float u, float v);

	Object getLock();

	void setupEnv();

}
