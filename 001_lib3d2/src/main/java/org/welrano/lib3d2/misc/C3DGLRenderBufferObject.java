/*
 * Generates and deletes one GL renderbuffer name for each entry in the inherited objects array,
 * with reference counting and lazy acquisition left to C3DGLNamedObject.
 */
package org.welrano.lib3d2.misc;

import javax.media.opengl.GL4;

public class C3DGLRenderBufferObject extends C3DGLNamedObject
{
   public C3DGLRenderBufferObject()
   {
      super();
   }

   @Override
   protected void genGLNames(GL4 gl, int[] glName)
   {
      gl.glGenRenderbuffers(this.objects.length, glName, 0);
   }

   @Override
   protected void deleteGLNames(GL4 gl, int[] glName)
   {
      gl.glDeleteRenderbuffers(this.objects.length, glName, 0);
   }
}
