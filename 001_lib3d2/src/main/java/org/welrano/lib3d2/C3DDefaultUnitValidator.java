/*
 * Lets every render unit run, whatever the context.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.units.IC3DRenderUnit;

public class C3DDefaultUnitValidator implements IC3DUnitValidator {

	@Override
	public boolean shouldRunUnit(C3DContext c3dctx, IC3DRenderUnit unit) {
		return true;
	}

}
