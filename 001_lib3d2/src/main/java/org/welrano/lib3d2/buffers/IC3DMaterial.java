package org.welrano.lib3d2.buffers;

import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.misc.C3DGLTexture;

/**
 * This is the logical material class which abstracts eg. from GL texturing differences.
 */
public interface IC3DMaterial extends IC3DDisposable {

    /**
     * getWSTexturePath is printed once for each material by GeometryContract.toDBGString.
     */
    public C3DGLTexture.C3DGLTextureHandle getTextureHandle();

    /**
     * Whether the texture has an alpha channel.
     */
    public boolean textureHasAlpha();

    /**
     * Returns the workspace path to the texture.
     */
    public String getWSTexturePath();

    /**
     * Returns a shortened form of the texture path.
     */
    public String getWSTexturePathShortened();
}
