package org.welrano.lib3d2.units;

import org.welrano.lib3d2.C3DContext;

/**
 * Interface implemented by units that render (opaque, transparent, wireframes, aux, ...)
 */
public interface IC3DRenderUnit {
	
	/** Returns a label for identifying the render unit */
	String getLabel();
	
	/** Purges data associated to context which is going to vanish */
	void disposeContextSpecificData(C3DContext ctx);

	/** Disposes the units data */
	void dispose();
}
