/*
 * Base for scene leaves whose vertex buffers are built lazily on the render path. The flag starts
 * true, so the first render calls buildVboInternal before renderInternal. After that, buffers are
 * rebuilt only after rebuildVBO() has been called.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;

public abstract class C3DDisplayList extends C3DLeaf
{
   private boolean rebuildVBO = true;

   public C3DDisplayList(String id)
   {
      super(id);
   }

   @Override
   final protected void render(GL4 gl, final C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState parentState)
   {
      // The build runs inside render, where the GL context is current. The flag is cleared only
      // after buildVboInternal returns, so a build that throws is tried again on the next frame.
      if(rebuildVBO)
      {
         buildVboInternal();
         rebuildVBO = false;
      }
      renderInternal(gl,context, matricesStack, parentState);
   }

   protected abstract void buildVboInternal();
   protected abstract void renderInternal(GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState parentState);

   /**
    * Only marks the buffers as stale; the rebuild waits for the next render call.
    */
   public void rebuildVBO()
   {
      rebuildVBO = true;
   }
}
