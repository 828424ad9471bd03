/*
 * Manages count GL pixel-pack buffers, each sized x*y*size bytes, for asynchronous readback of the
 * framebuffer. Names are generated through the base class's lazy acquire. startRead queues
 * glReadPixels into one buffer. getResult later maps that buffer, decodes 4-byte groups into
 * floats and unmaps it. Callers must obtain names, for example through a handle bind, before
 * startRead or mapBuffer, since both index names directly.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IRenderer;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DGLNamedObject;

public class C3DGLPixelBuffers extends C3DGLNamedObject
{
   private int x;
   private int y;
   private int size;
   private int count;

   public C3DGLPixelBuffers(int x, int y,int size, int count)
   {
      super();
      this.x = x;
      this.y = y;
      this.size = size;
      this.count = count;
      this.objects = new IC3DGLNamedObject[count];
      for(int i = 0; i < count; i++)
         this.objects[i] = new PBO();
   }

   @Override
   protected void genGLNames(GL4 gl, int[] glName)
   {
      // Storage is allocated with no data and the GL_STREAM_READ hint. For example, 64x64 with
      // size 4 allocates 16384 bytes per buffer. The pack binding is reset to 0 afterwards so
      // later reads go to client memory.
      gl.glGenBuffers(this.count,glName,0);
      for(int i=0;i<this.count;i++)
      {
         gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,glName[i]);
         gl.glBufferData(GL4.GL_PIXEL_PACK_BUFFER,this.x*this.y*this.size,null,GL4.GL_STREAM_READ);
      }

      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,0);
   }

   @Override
   protected void deleteGLNames(GL4 gl, int[] glName)
   {
      gl.glDeleteBuffers(this.count,glName,0);
   }

   /**
    * With a pack buffer bound, glReadPixels takes offset 0 into that buffer rather than a client
    * pointer. The call can return before the copy finishes, which lets buffer n be mapped later.
    */
   public void startRead(GL4 gl,int n, int format, int type)
   {
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,this.names[n]);
      gl.glReadPixels(0,0,this.x,this.y,format,type,0L);
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,0);
   }

   /**
    * Leaves buffer n bound to the pack target. unmapBuffer relies on that binding, so the two
    * calls must be paired with no other pack binding in between.
    */
   public ByteBuffer mapBuffer(GL4 gl,int n)
   {
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,this.names[n]);
      return gl.glMapBuffer(GL4.GL_PIXEL_PACK_BUFFER,GL4.GL_READ_ONLY);
   }

   public void unmapBuffer(GL4 gl)
   {
      gl.glUnmapBuffer(GL4.GL_PIXEL_PACK_BUFFER);
      gl.glBindBuffer(GL4.GL_PIXEL_PACK_BUFFER,0);
   }


   /**
    * Fills at most res.length values and stops early when the mapped data runs out. The buffer is
    * unmapped even when res or the mapping is null.
    */
   public void getResult(GL4 gl,int n,float[] res)
   {
      ByteBuffer pbuff = this.mapBuffer(gl,n);
      if(res != null && pbuff != null)
      {
         // extract depth value from ByteBuffer
         byte[] val = new byte[4];
         for(int i = 0; pbuff.hasRemaining() && i < res.length; i++)
         {
            pbuff.get(val,0,4);
            // Bytes are weighted 1, 1/256, 1/65536 and 1/16777216 from byte 3 down to byte 0,
            // giving a value in [0, 256). For example, bytes {0,0,0,64} give 64, which the next
            // step turns into 0.5.
            res[i] = (val[3] & 0xff)*1.f + (val[2] & 0xff)*0.00390625f + (val[1] & 0xff)*15.2587890625e-6f + (val[0] & 0xff)*59.604644775390625e-9f;
            // Scaling by 1/128 maps the range to [0, 2). The exact value 256 is set to 1.0
            // instead.
            if(res[i] != 256.f)
               res[i] = (float)((res[i])/128.0);
            else
               res[i] = 1.0f;
         }
      }
      this.unmapBuffer(gl);
   }


   public C3DGLPixelBuffersHandle newHandle()
   {
      return new C3DGLPixelBuffersHandle();
   }

   public final class C3DGLPixelBuffersHandle extends C3DGLHandle
   {
   }

   /**
    * The buffer needs no separate bind or unbind step, since reads bind it directly. For
    * state-based rendering it is attached as the PIXEL_PACK_BUFFER binding.
    */
   class PBO implements IC3DGLNamedObject
   {
      @Override
      public int directBind(GL4 gl, C3DContext _context, int glName)
      {
         return glName;
      }

      @Override
      public void directUnbind(GL4 gl,C3DContext context,int name)
      {
      }

      @Override
      public IRenderer.IImmutableState getImmutableState(GL4 gl, C3DContext context, IRenderer.IImmutableState immutableState, int name, int format)
      {
         IRenderer renderer = context.getRenderer();
         return renderer.setBinding(immutableState, (IRenderer.BindingTarget.PIXEL_PACK_BUFFER), name);
      }

      @Override
      public long getMemorySize()
      {
         return x*y*size;
      }
   }

   /**
    * Pairs a pixel-buffer set with one handle taken at init time. That handle counts as a
    * reference and must be disposed to release the buffers.
    */
   public static class C3DPBOHandle
   {
      public C3DGLPixelBuffers pbo = null;
      public C3DGLNamedObject.C3DGLHandle handle = null;

      public void init(C3DGLPixelBuffers pbo)
      {
         this.pbo = pbo;
         this.handle = pbo.newHandle();
      }
   }

}
