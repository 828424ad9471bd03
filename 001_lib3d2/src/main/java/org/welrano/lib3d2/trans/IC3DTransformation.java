/*
 * Contract for objects that build a 4x4 float transform and return it.
 */
package org.welrano.lib3d2.trans;

import org.welrano.math.Matrix4x4f;

public interface IC3DTransformation {

    void setupMatrix();
    
    /**
     * @return the transform matrix
     */
    Matrix4x4f getTransform();
 }
