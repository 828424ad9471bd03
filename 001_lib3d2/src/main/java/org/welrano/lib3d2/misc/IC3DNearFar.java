/*
 * Declares near and far clipping distances, defaulting to 1 and 10000, plus hooks to update or
 * recompute them.
 */
package org.welrano.lib3d2.misc;

import org.welrano.lib3d2.C3DContext;

public interface IC3DNearFar {

	public static final float
		DEFAULT_NEAR_CLIPPING_DISTANCE 	= 1.0f,
		DEFAULT_FAR_CLIPPING_DISTANCE 	= 10000f;
	
	public abstract float getNear();
	public abstract float getSceneNear();
	public abstract float getFar();
	
	public abstract void updateNearFar(C3DContext userContext);
	public abstract void recalc();
	
}
