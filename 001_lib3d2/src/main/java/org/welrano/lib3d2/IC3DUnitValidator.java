/*
 * Decides, for a context, whether a given render unit should run.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.units.IC3DRenderUnit;

public interface IC3DUnitValidator {

	boolean shouldRunUnit(C3DContext ctx, IC3DRenderUnit unit);

}
