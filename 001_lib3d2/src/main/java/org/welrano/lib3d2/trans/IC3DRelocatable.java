package org.welrano.lib3d2.trans;

/**
 * Implemented by objects whose coordinates can be shifted by an offset on each axis.
 */
public interface IC3DRelocatable {
    /**
     * updates the offset coordinates
     * @param dx offset x
     * @param dy offset y
     * @param dz offset z
     */
    void relocate(double dx, double dy, double dz);
}
