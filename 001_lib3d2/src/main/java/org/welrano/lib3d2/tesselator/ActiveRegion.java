package org.welrano.lib3d2.tesselator;

/* For each pair of adjacent edges crossing the sweep line, there is
 * an ActiveRegion to represent the region between them.  The active
 * regions are kept in sorted order in a dynamic dictionary.  As the
 * sweep line crosses each vertex, we update the affected regions. */

class ActiveRegion {

    GLUhalfEdge eUp; /* upper edge, directed right to left */

    DictNode nodeUp; /* dictionary node corresponding to eUp */

    int windingNumber; /* used to determine which regions are
					 * inside the polygon */

    boolean inside; /* is this region inside the polygon? */

    boolean sentinel; /* marks fake edges at t = +/-infinity */

    /**
     * dirty and fixUpperEdge start false, as Java zeroes boolean fields, and nothing in this class
     * sets them.
     */
    boolean dirty;

    boolean fixUpperEdge;
}
