package org.welrano.lib3d2.trans;

import org.welrano.collections.Tuple2;
import org.welrano.math.Vector3D;

/**
 * Implemented by objects that report their center of mass together with their area.
 */
public interface IC3DCenterOfMassProvider {

    /**
     * @return the center of mass and the area.
     */
    Tuple2<Vector3D, Double> getCenterOfMassAndArea();
    
}
