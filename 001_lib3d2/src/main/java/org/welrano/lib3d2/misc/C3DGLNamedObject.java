/*
 * Base for reference-counted groups of GL objects. Each inner C3DGLHandle adds one to refCount
 * when built and takes one away when disposed; the last dispose deletes the GL names. Names are
 * generated lazily on the first bind or state request, one per entry in objects. Subclasses supply
 * generation and deletion. An optional debug mode records call stacks in static maps to trace
 * objects and handles that are never disposed.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IRenderer;

import java.util.HashMap;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.IC3DGLNamedObject;
import org.welrano.util.MemoryTrackerObject;
import org.welrano.util.TextUtilities;

public abstract class C3DGLNamedObject extends MemoryTrackerObject
{
   /**
    * Null until acquireNames runs and again after releaseNames. When set, it is index-aligned with
    * objects.
    */
   protected int[]             names;
   protected IC3DGLNamedObject objects[];
   /**
    * Counts live handles only. It is not touched by binding, so the names survive until every
    * handle is disposed.
    */
   protected int               refCount;
   protected boolean           disposed = false;

   protected C3DGLNamedObject(final IC3DGLNamedObject... objects)
   {
      this.objects = objects;
      if(DBG_LEAKS)
      {
         String stack = getStack();
         if(dbgLeaksObject == null)
            dbgLeaksObject = new HashMap<>();
         dbgLeaksObject.put(this, stack);
      }
   }

   protected final void acquireNames(GL4 gl, C3DContext context)
   {
      // Repeat calls are free once names exist, which lets every bind path call this first.
      if(this.names != null)
         return;
      if(DBG_LEAKS)
      {
         final String stack = getStack();
         if(dbgLeaksObject == null)
            dbgLeaksObject = new HashMap<>();
         dbgLeaksObject.put(this, stack);
         if(disposed)
            System.out.println(" Trying to acquireNames of already disposed object! " + stack);
      }
      this.names = new int[objects.length];
      genGLNames(gl, this.names);
   }

   protected final void releaseNames(GL4 gl)
   {
      if(DBG_LEAKS)
         dbgLeaksObject.remove(this);
      // disposed is set even when no names were ever generated. objects is cleared here, so the
      // instance cannot acquire names again.
      this.disposed = true;
      if(this.names == null)
         return;
      deleteGLNames(gl, this.names);
      this.names = null;
      this.objects = null;
   }

   /**
    * Generates names if needed, then lets each object bind its own name. For example, with two
    * objects, objects[1] binds names[1].
    */
   protected int[] directBindHandle(GL4 gl, C3DContext context)
   {
      acquireNames(gl, context);
      for(int i = 0; i < objects.length; i++)
         objects[i].directBind(gl, context, names[i]);
      return names;
   }

   /**
    * Threads the immutable state through each object in turn; each object's result is the input
    * for the next, and the last one is returned.
    */
   protected IRenderer.IImmutableState getImmutableStateHandle(GL4 gl, C3DContext context, IRenderer.IImmutableState immutableState, int format)
   {
      acquireNames(gl, context);
      for(int i = 0; i < objects.length; i++)
         immutableState = objects[i].getImmutableState(gl, context, immutableState, names[i], format);
      return immutableState;
   }

   protected void directUnbindHandle(GL4 gl, C3DContext context, int[] names)
   {
      if(names == null)
         return;
      for(int i = 0; i < objects.length; i++)
      {
         objects[i].directUnbind(gl,context,names[i]);
      }
   }

   /**
    * Must setup the glName array
    */
   protected abstract void genGLNames(GL4 gl, int[] glName);

   /**
    * Must delete the GL names
    */
   protected abstract void deleteGLNames(GL4 gl, int[] glName);

   public int[] getGLNames()
   {
      return names;
   }

   /**
    * These static maps are shared by every instance. They are created lazily and filled only while
    * DBG_LEAKS is true. Entries left behind point at objects or handles whose release never ran.
    */
   public static boolean                      DBG_LEAKS   = false;
   public static HashMap<C3DGLHandle, String> dbgLeaksHandle  = null;
   public static HashMap<C3DGLNamedObject, String> dbgLeaksObject = null;

   public static String getStack()
   {
      final StackTraceElement[] st = Thread.currentThread().getStackTrace();
      // Skips the first three frames so the trace begins above the leak bookkeeping. It joins at
      // most 12 frames as "file:line - ".
      int offset = 3;
      String res = "";
      for(int i = 0; i < 12; i++)
      {
         if(i + offset < st.length)
            res += st[offset + i].getFileName() + ":" + st[offset + i].getLineNumber() + " - ";
      }
      return res;
   }

   /**
    * Each handle is one owner's share of the enclosing object. Disposing it more than once would
    * take refCount down more than once.
    */
   public abstract class C3DGLHandle implements IC3DDisposable
   {
      protected C3DGLHandle()
      {
         // The count rises when the handle is built, not when it is bound, so the owner must
         // dispose each handle it creates.
         refCount++;

         if(DBG_LEAKS)
         {
            String stack = "Handle: " + getStack();
            stack += "\n Object: " + dbgLeaksObject.get(getNamedObject());
            if(dbgLeaksHandle == null)
               dbgLeaksHandle = new HashMap<>();
            dbgLeaksHandle.put(this, stack);
         }
      }

      @Override
      public void dispose(GL4 gl)
      {
         // Only the dispose that brings the count to exactly zero deletes the names. Earlier
         // disposes just lower the count.
         if(--refCount == 0)
            releaseNames(gl);
         if(DBG_LEAKS)
            dbgLeaksHandle.remove(this);
      }

      public C3DGLNamedObject getNamedObject()
      {
         return C3DGLNamedObject.this;
      }

      @Override
      public String toString()
      {
         return "Handle" + TextUtilities.toString(names) + ":" + C3DGLNamedObject.this.toString();
      }

      public void directBind(GL4 gl, C3DContext context)
      {
         directBindHandle(gl, context);
      }

      public void directUnbind(GL4 gl, C3DContext context)
      {
         directUnbindHandle(gl, context, names);
      }
   }

   @Override
   public String toString()
   {
      return TextUtilities.toString(objects);
   }

   public boolean isDisposed()
   {
      return this.disposed;
   }

   public String getMemoryTrackerInfo()
   {
      return toString();
   }

   /**
    * Adds up the sizes the objects report. After release, objects is null, so the result is 0.
    */
   public long getMemoryTrackerSize()
   {
      long res = 0;
      if(objects != null)
         for(IC3DGLNamedObject o : objects)
            res += o.getMemorySize();
      return res;
   }
}
