/*
 * Wraps a GLSL program built from a set of C3DGLSLShader objects. Nothing is built until getGLName
 * is first called; that call attaches each shader, compiling it if needed, binds attribute 0 to
 * the position attribute, links, and optionally validates. A failed build sets prepareError, so
 * later getGLName calls return the failed program name without trying again. Uniform and attribute
 * locations are cached per name once linking succeeds. dispose deletes the program so a later
 * getGLName builds it afresh.
 */
package org.welrano.lib3d2.misc;

import com.esri.renderer.IGLSLProgram;
import com.esri.renderer.IRenderer;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.util.TextUtilities;

public final class C3DGLSLProgram implements IGLSLProgram
{
   private String                 id;
   private Set<C3DGLSLShader>     shaders;
   private int                    program;
   private boolean                prepareError = false;
   private Map<String, Integer>   uniformLocations;
   private Map<String, Integer>   attributeLocations;

   public C3DGLSLProgram(String id, Set<C3DGLSLShader> shaders)
   {
      this.id = id;
      this.shaders = shaders;
   }

   /**
    * Triggers the lazy build on the first call. A build failure throws GLException out of this
    * method.
    */
   public int getGLName(GL4 gl)
   {
      prepare(gl);
      return program;
   }

   public boolean hasShader(C3DGLSLShader shader)
   {
      return shaders.contains(shader);
   }

   public Set<C3DGLSLShader> getShaders()
   {
      return shaders;
   }

   public void dispose(GL4 gl)
   {
      if(program == 0)
         return;
      int[] shaderCount = new int[1];
      // Up to 16 attached shaders are queried; shaderCount receives how many were actually
      // returned.
      int[] shaders = new int[16];
      int[] deleteShader = new int[1];

      gl.glGetAttachedShaders(program, shaders.length, shaderCount, 0, shaders, 0);
      for(int i = 0; i < shaderCount[0]; i++)
      {
         // The delete status is read before detaching. A shader already flagged for deletion is
         // then freed by GL once it is detached, while one not yet flagged is deleted explicitly
         // here.
         gl.glGetShaderiv(shaders[i], GL4.GL_DELETE_STATUS, deleteShader, 0);
         gl.glDetachShader(program, shaders[i]);
         // delete shader unless it is already flagged for deletion
         if(deleteShader[0] == 0)
            gl.glDeleteShader(shaders[i]);
      }

      gl.glDeleteProgram(program);
      // Clearing the name and the location caches lets the next getGLName relink from scratch.
      // prepareError is not cleared, so a program that failed stays failed.
      program = 0;
      uniformLocations = null;
      attributeLocations = null;
   }

   private void prepare(GL4 gl)
   {
      // Returns at once when a program exists or an earlier attempt failed, so the GL work runs at
      // most once per build.
      if((program != 0) || prepareError)
         return;

      program = gl.glCreateProgram();
      try
      {
         for(C3DGLSLShader shader : shaders)
         {
            // getGLName on the shader compiles it on demand, so a compile error surfaces here as
            // an exception.
            gl.glAttachShader(program, shader.getGLName(gl));
         }
      }
      catch(Exception e)
      {
         // The error flag is set before rethrowing, so a second call does not create another
         // program object.
         prepareError = true;
         Activator.getDefault().log.severe("Error while compiling program " + getID() + "\n" + e.getMessage());
         throw new GLException("prepare(" + getID() + ") failed: " + e.getMessage());
      }

      // bind attribute locations
      gl.glBindAttribLocation(program, 0, IRenderer.VertexAttr.POSITION.getName());

      // Attribute bindings only take effect at link time, which is why the position binding comes
      // before this call.
      gl.glLinkProgram(program);

      final int[] linkStatus = new int[1];
      final int[] logLength = new int[1];
      String infoLog = null;

      gl.glGetProgramiv(program, GL4.GL_LINK_STATUS, linkStatus, 0);
      gl.glGetProgramiv(program, GL4.GL_INFO_LOG_LENGTH, logLength, 0);
      // The reported length includes the terminating null, so a length of 1 means an empty log.
      if(logLength[0] > 1)
      {
         final byte[] infoLogAsBytes = new byte[logLength[0]];
         gl.glGetProgramInfoLog(program, logLength[0], null, 0, infoLogAsBytes, 0);
         infoLog = new String(infoLogAsBytes, Charset.defaultCharset());
      }

      if(C3DUtilities.CHECK_GL_VALIDATE && infoLog != null)
         System.out.println("shader link status: " + id + " " + infoLog);

      // On failure, the thrown message carries the info log and the full source of every shader
      // with its defines applied.
      if(linkStatus[0] != GL4.GL_TRUE)
      {
         prepareError = true;
         String shaderDump = "";
         for(C3DGLSLShader shader : shaders)
            shaderDump += TextUtilities.toString(shader.getSourceWithDefines());
         Activator.getDefault().log.severe("Error while linking program " + getID());
         throw new GLException("glLinkProgram(" + getID() + ") failed: " + infoLog + ":" + shaderDump);
      }

      // Validation only logs problems; a program that fails validation is still used.
      if(C3DUtilities.CHECK_GL_VALIDATE)
      {
         // bind a vertex array before validating
         gl.glBindVertexArray(1);

         gl.glValidateProgram(program);

         gl.glGetProgramiv(program, GL4.GL_VALIDATE_STATUS, linkStatus, 0);
         gl.glGetProgramiv(program, GL4.GL_INFO_LOG_LENGTH, logLength, 0);
         if(logLength[0] > 1)
         {
            final byte[] infoLogAsBytes = new byte[logLength[0]];
            gl.glGetProgramInfoLog(program, logLength[0], null, 0, infoLogAsBytes, 0);
            infoLog = new String(infoLogAsBytes, Charset.defaultCharset());
         }

         if(infoLog != null)
            System.out.println("shader validate status: " + id + " " + infoLog);
         if(linkStatus[0] != GL4.GL_TRUE)
            Activator.getDefault().log.severe("Error while validating program " + getID());
      }

      // The caches exist only after a successful link. getUniformLocation and getAttributeLocation
      // therefore need getGLName to have been called first.
      uniformLocations = new HashMap<>();
      attributeLocations = new HashMap<>();
   }

   public String getID()
   {
      return id;
   }

   @Override
   public String toString()
   {
      return getID() + ":" + program;
   }

   public boolean hasPrepareError()
   {
      return prepareError;
   }

   public int getUniformLocation(GL4 gl, String name)
   {
      // Each name is asked of GL once and then served from the map, including names that return
      // -1.
      return uniformLocations.computeIfAbsent(name, n -> gl.glGetUniformLocation(program, n));
   }

   public int getAttributeLocation(GL4 gl, String name)
   {
      return attributeLocations.computeIfAbsent(name, n -> gl.glGetAttribLocation(program, n));
   }

}
