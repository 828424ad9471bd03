/*
 * Holds the source, type and optional defines of one GLSL shader and compiles it on demand.
 * Defines are written into the source as #define lines placed after the #version line. getGLName
 * caches the compiled name but checks it with glIsShader first and recompiles when the current
 * context does not know it. A compile failure deletes the shader and throws GLException with the
 * log and source.
 */
package org.welrano.lib3d2.misc;

import java.nio.charset.Charset;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.collections.IObjectID;
import org.welrano.util.ClassUtilities;
import org.welrano.util.TextUtilities;

public class C3DGLSLShader implements IObjectID
{
   private final String    id;
   private final String    source;
   private final String    defines;
   private final int       type;
   /**
    * Taken from ClassUtilities once at construction and returned by getObjectID.
    */
   private final long      oid = ClassUtilities.getNewObjectID();
   private int             glName;

   public C3DGLSLShader(String id,String source,int type, String defines)
   {
      this.id = id;
      this.source = source;
      this.type = type;
      this.defines = defines;
   }

   public C3DGLSLShader(String id,String source,int type)
   {
      this(id,source,type,null);
   }
   

   /** code of the shader */
   public String getSource()
   {
      return source;
   }
   
   public int getType()
   {
      return type;
   }

   /**
    * Splits defines on ";" and writes one "#define" line per entry. For example, "A;B 2" becomes
    * "#define A\n#define B 2\n".
    */
   public String getSourceWithDefines()
   {
      String src = source;
      if(defines != null)
      {
         String dsrc = "";
         String[] d = defines.split(";");
         for(int i=0;i<d.length;i++)
            dsrc += "#define "+ d[i] + "\n";
         // GLSL requires #version to come before other directives, so the defines go after that
         // line. Without a #version line they are put in front of the whole source.
         int p1 = src.indexOf("#version");
         if(p1 != -1)
         {
            int p2 = src.indexOf("\n",p1);
            if(p2 != -1)
               src = src.substring(0,p2+1) + dsrc  + src.substring(p2);
            else
               src = src + "\n" + dsrc;
         }
         else
            src = dsrc + src;
      }
      return src;
   }

   /** 0 means uninitialized
    * not the state of the GL, because this can change with context switches (widget)
    * */
   protected int getGLName(GL4 gl)
   {
      // A cached name that the current context does not recognise is dropped, so the shader is
      // compiled again for that context.
      if(glName != 0 && !gl.glIsShader(glName))
         glName = 0;
      if(glName != 0)
         return glName;
      glName = gl.glCreateShader(type);
      String src = getSourceWithDefines();
      gl.glShaderSource(glName, 1, new String[] { src } ,null);
      gl.glCompileShader(glName);

      final int[] status = new int[1];
      gl.glGetShaderiv(glName, GL4.GL_COMPILE_STATUS, status, 0);

      final int[] logLength = new int[1];
      gl.glGetShaderiv(glName, GL4.GL_INFO_LOG_LENGTH, logLength, 0);

      String infoText = null;
      if(logLength[0] > 1)
      {
         final byte[] infoAsBytes = new byte[logLength[0]];
         gl.glGetShaderInfoLog(glName, logLength[0], null, 0, infoAsBytes, 0);
         infoText  = new String(infoAsBytes, Charset.defaultCharset());
      }

      // The failed shader is deleted and the name reset, so the next call tries a fresh compile
      // instead of returning a broken name.
      if(status[0] != GL4.GL_TRUE)
      {
         gl.glDeleteShader(glName);
         glName = 0;
         throw new GLException("glCompileShader(" + id + ":" + type + ") failed: " + infoText + ":" + TextUtilities.toString(src));
      }

      // A successful compile that still produced a log prints it as warnings along with the
      // source.
      if(infoText != null)
         System.out.println("glCompileShader(" + id + ":" + type + ") warnings:" + infoText + ":" + TextUtilities.toString(src));

      return glName;
   }

   public long getObjectID()
   {
      return oid;
   }

   public String getID()
   {
      return id;
   }
   
   public String getDefines()
   {
      return defines;
   }

}
