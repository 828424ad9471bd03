/*
 * Buffer object type that also reports whether it has textures.
 */
package org.welrano.lib3d2.buffers;

public interface IC3DTexturedBufferObject extends IC3DBufferObject {
    abstract boolean hasTextures();
}
