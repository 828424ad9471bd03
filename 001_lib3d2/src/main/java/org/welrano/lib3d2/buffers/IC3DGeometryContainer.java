package org.welrano.lib3d2.buffers;

import org.welrano.lib3d2.IC3DMutableObject;

/**
 * Geometry container for 3D editing and display on buffer based platforms.
 */
public interface IC3DGeometryContainer extends IC3DMutableObject {
    //
    // S C H E M A
    //

    int VTX_ATTR_VTX = 0;
    int VTX_ATTR_UV0 = 1;
    int VTX_ATTR_UV1
        // can be used for use of two texture channels
        = 2;

    int IDX_ATTR_VTX = 0;
    int IDX_ATTR_UV0 = 1;
    int IDX_ATTR_UV1
        // can support two texture channels
        = 2;

    /**
     * faces[FCS_ATTR_CNT] holds one vertex count per face, and these counts add up to the vertex
     * index count; the hole row may be absent or null.
     */
    int FCS_ATTR_CNT = 0;
    int FCS_ATTR_M2F = 1;
    int FCS_ATTR_HLS
        // hole indices
        = 2;

    /**
     * Positions are three floats per vertex; UV rows hold two floats per entry.
     */
    public float[][] getVertexAttr();

    public int[][] getIndices();

    public int[][] getFaces();

    public IC3DMaterial[] getMaterials();

    /**
     * This is the name of the geometry.
     */
    public String getName();

    public void update();

    void updateSubComponent(Object notBag);

    void refresh();

    /**
     * Whether all faces of this geometry are convex.
     */
    boolean allFacesAreConvex();

    //
    // C A P A B I L I T I E S
    //

    public boolean hasTextures();

    public boolean hasHoles();

}
