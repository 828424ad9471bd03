package org.welrano.lib3d2.trans;

import org.welrano.math.Matrix4x4f;

/**
 * Supplies the matrix of basis vectors. ReferenceSystemMode selects which reference system those
 * vectors belong to.
 */
public interface IC3DBasisProvider {

    /**
     * @return the tranformation matrix that represents the basis vectors of the reference system.
     */
    Matrix4x4f getBasisTransformation();

    public static enum ReferenceSystemMode{
        WORLD,  // global 
        OBJECT, // localized to the object
        CUSTOM, // user defined
    }
}
