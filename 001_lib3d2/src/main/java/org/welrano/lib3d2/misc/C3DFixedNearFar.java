/*
 * Keeps a near and far clip distance that stay the same for its whole life. recalc and
 * updateNearFar do nothing, so the values given to the constructor are always returned. The
 * default is 1 to 10000.
 */
package org.welrano.lib3d2.misc;

import org.welrano.lib3d2.C3DContext;

/**
 * Can be used if near far has to be fixed for all 3DWindows
 */
public class C3DFixedNearFar implements IC3DNearFar
{
   private final float near;
   private final float nearPositive;
   private final float far;

   public C3DFixedNearFar()
   {
      this(1f, 10000f);
   }

   public C3DFixedNearFar(float near, float far)
   {
      this.near = near;
      this.far = far;
      // nearPositive is a plain copy of near, so getNear and getSceneNear always return the same
      // value.
      this.nearPositive = this.near;
   }

   @Override
   public float getNear()
   {
      return nearPositive;
   }

   @Override
   public float getSceneNear()
   {
      return near;
   }

   @Override
   public float getFar()
   {
      return far;
   }

   /**
    * The planes never change, so neither recalc nor updateNearFar does any work.
    */
   @Override
   public void recalc()
   {
   }

   @Override
   public void updateNearFar(C3DContext context)
   {

   }

   @Override
   public String toString()
   {
      return "[" + near + "/" + nearPositive + "," + far + "]";
   }
}
