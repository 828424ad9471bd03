/*
 * Describes one run of buffer elements, from startIndex for count elements, drawn with one texture
 * handle and alpha flag; addMaterialOrKeep extends a list of such runs and opens a new run only
 * when the texture changes.
 */
package org.welrano.lib3d2.buffers;

import org.welrano.collections.RefList;
import org.welrano.lib3d2.misc.C3DGLTexture;

public final class C3DBufferMaterial {
    
    private C3DGLTexture.C3DGLTextureHandle textureHandle;
    
    private boolean hasAlpha = false;
    
    private int startIndex;
    
    private int count;
    
    public C3DBufferMaterial() {
    }

    public C3DGLTexture.C3DGLTextureHandle getTextureHandle() {
        return textureHandle;
    }

    public void setTextureHandle(C3DGLTexture.C3DGLTextureHandle textureHandle, boolean hasAlpha) {
        this.textureHandle = textureHandle;
        this.hasAlpha = hasAlpha;
    }

    public boolean hasAlpha() {
        return hasAlpha;
    }   
    
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getCount() {
        return count;
    }

    public void addToCount(int count) {
        // Callers grow a run after it is in the list; addMaterialOrKeep reads this count to place
        // the next run.
        this.count+=count;
    }

    @Override
    public String toString() {
        return "BufferMaterial: textureHandle = " + textureHandle + "; startIndex = " + startIndex + "; count = " + count;
    }

    public static final void addMaterialOrKeep(
            final RefList<C3DBufferMaterial> materials, 
            final C3DGLTexture.C3DGLTextureHandle texture,
            final boolean hasAlpha) 
    {
        // The list must not be empty, as its last run is read directly.
        C3DBufferMaterial lastMaterial = materials.getLast();
        if (lastMaterial.textureHandle == null && texture == null) {
            return;
        }
        // A run with no elements yet is reused and takes the new texture and alpha flag.
        if (lastMaterial.count == 0) 
        {
            lastMaterial.textureHandle = texture;
            lastMaterial.hasAlpha = hasAlpha;
            return;
        }
        // Same underlying named object: the run continues, and a differing hasAlpha is ignored.
        if( texture != null && lastMaterial.textureHandle != null && lastMaterial.textureHandle.getNamedObject() == texture.getNamedObject() )
            return;

        C3DBufferMaterial material = new C3DBufferMaterial();
        // The new run starts where the last one ends, so start 0 with count 6 gives start 6, and
        // its own count begins at 0.
        material.setStartIndex(lastMaterial.getStartIndex()+lastMaterial.getCount());
        material.setTextureHandle(texture,hasAlpha);
        materials.add(material);
    }

}
