package org.welrano.lib3d2.tesselator;

/**
 * A half-edge of the tessellator mesh. The tessellation itself runs in JOGL's GLU tessellator
 * (see {@link GLUtessellator}), so this type only names the edges that the data classes refer to.
 */
class GLUhalfEdge {
}
