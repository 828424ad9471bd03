package org.welrano.lib3d2.units;

import org.welrano.lib3d2.trans.IC3DOriginProvider;

/** Factory building render units and adding them to the render core */
public interface IC3DRenderUnitFactory {

	/** Creates a unit to be added to the render core */
	void insertRenderUnit(C3DRenderCore renderCore, IC3DOriginProvider originProvider);
}
