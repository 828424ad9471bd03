/*
 * Provides the library's bundled assets, each read from the "/assets/" resource folder and named
 * by an enum constant. Geometries parses an OBJ mesh into a new C3DObject on each call. Frames
 * decodes an image into a Frame through the plugin image registry, then builds a C3DGLTexture from
 * that Frame. Both the Frame and the texture are cached on the enum constant, so every caller
 * shares one instance per asset.
 */
package org.welrano.lib3d2.misc;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.obj.C3DObject;
import org.welrano.rcp.Log;
import org.welrano.swt.ImageRegistry;
import org.welrano.video.Frame;

public class C3DAssets
{
   static final Log log = Activator.getDefault().log;
   /**
    * One prefix serves both the classpath lookup for meshes and the plugin-image lookup for
    * frames, so all asset files must sit in this folder.
    */
   private static final String ASSETS = "/assets/";

   public enum Geometries
   {
      SPHERE("sphere.obj"),
      CAMERAMESH("cameraMesh.obj");

      private final String name;

      Geometries(String name)
      {
         this.name = name;
      }

      public C3DObject getNormalizedObject()
      {
         return getNormalizedObject(true);
      }


      /**
       * Parses the resource again on every call, with no cache. Any Throwable is logged as a
       * warning and null is returned, so callers must handle null. A missing resource gives a null
       * stream, which fails inside the reader constructor.
       */
      public C3DObject getNormalizedObject(boolean normalized)
      {
         C3DObject object = null;
         try
         {
            object = new C3DObject(this.name, new BufferedReader(new InputStreamReader(C3DAssets.class.getResourceAsStream(ASSETS + this.name))));
            object.normalize(normalized);
         }
         catch(Throwable e)
         {
            log.warning(e);
         }
         return object;
      }
   }

   public enum Frames
   {
      COMPASS("compass_with_alpha_mod_128x128.png"),
      FLARE("flare.jpg"),
      NOISE64("noise_64x64.png"),
      NOISE128("noise_128x128.png"),
      UNKNONW_TEXTURE("unknowntexture.png"),
      UNKNONW_ASSET("unknownasset.png"),
      UVTEST("uvtest.png"),
      PIVOT("pivot.png"),
      BLACK("black.png"),
      GRAY("gray.png"),
      FONT_AVENIR_NEXT_10("font_Avenir_Next_10.png", C3DTexture.FilterMode.NEAREST),
      FONT_AVENIR_NEXT_16("font_Avenir_Next_16.png", C3DTexture.FilterMode.NEAREST),
      FONT_AVENIR_NEXT_20("font_Avenir_Next_20.png", C3DTexture.FilterMode.NEAREST),
      FONT_AVENIR_NEXT_32("font_Avenir_Next_32.png", C3DTexture.FilterMode.NEAREST),
      ;

      private final String            name;
      private       Frame             frame;
      private       C3DGLTexture      texture;
      /**
       * When null, getGLTexture uses the texture's default constructor. When set, as for the font
       * sheets, it uses this filter together with CLAMP_TO_EDGE wrapping.
       */
      C3DTexture.FilterMode filterMode = null;

      Frames(String name)
      {
         this.name = name;
      }

      Frames(String name, C3DTexture.FilterMode filter)
      {
         this.name = name;
         this.filterMode = filter;
      }

      public Frame getFrame()
      {
         // The image is decoded only once per constant and kept for the life of the enum, even
         // after the texture built from it is disposed.
         if(this.frame == null)
         {
            this.frame = Frame.newFrame(ImageRegistry.getPluginImage(Activator.ID, ASSETS + this.name).getImageData());
            this.frame.setMemoryTrackerLabel(Activator.ID + ASSETS + this.name);
         }
         return this.frame;
      }

      public C3DGLTexture getGLTexture()
      {
         // A disposed texture is rebuilt from the cached frame, so a caller never gets back a
         // disposed texture.
         if(this.texture == null || this.texture.isDisposed())
         {
            if(this.filterMode != null)
            {
               this.texture = new C3DGLTexture(getFrame(),this.filterMode, C3DTexture.WrapMode.CLAMP_TO_EDGE);
            }
            else
            {
               this.texture = new C3DGLTexture(getFrame());
            }
         }
         return this.texture;
      }
   }
}
