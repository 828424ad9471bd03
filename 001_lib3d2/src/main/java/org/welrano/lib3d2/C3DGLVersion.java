/*
 * Captures, once per run, what the OpenGL implementation reports: version numbers parsed from the
 * version string, the vendor and renderer strings, vendor flags, extension names and texture size
 * limits. Every public static accessor goes through the lazy theVersion(). That method builds the
 * single instance from the GL context current on the calling thread if there is one. Otherwise it
 * creates a temporary 16x16 offscreen drawable, reads the values inside that drawable's display
 * callback and then destroys it. If the offscreen path fails, a placeholder instance with zero
 * versions and unlimited texture sizes is stored, so later calls do not try again.
 * hasMinimumGLVersion compares the stored version against 4.1 unless the check is switched off by
 * a system property.
 */
package org.welrano.lib3d2;

import java.util.HashSet;
import java.util.Set;

import javax.media.opengl.GL;
import javax.media.opengl.GL3;
import javax.media.opengl.GL4;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.GLOffscreenAutoDrawable;
import javax.media.opengl.GLProfile;

/**
 * Determine GL version.
 */
public final class C3DGLVersion
{
  /**
   * Read once at class load; setting the system property noglcheck to any value makes
   * hasMinimumGLVersion report true whatever the version.
   */
  private static final boolean DO_GL_CHECK = System.getProperty("noglcheck") == null;

  private static final int MIN_GL_VERSION_MAJOR = 4;
  private static final int MIN_GL_VERSION_MINOR = 1;

  /**
   * Null until the first accessor call; theVersion() then fills it and it is not replaced
   * afterwards.
   */
  private static C3DGLVersion theVersion;

  private final int versionMajor;
  private final int versionMinor;
  private final int versionMinorBis;
  private final String vendor;
  private final String renderer;
  private final boolean isATI;
  private final boolean isNVIDIA;
  private final boolean isINTEL;
  private final int maxTextureBufferSize;
  private final int maxTextureDimension;
  private final Set<String> extensions = new HashSet<>();

  private C3DGLVersion(GL gl)
  {
    // The null path is the fallback used by theVersion(). Version 0.0 fails the minimum check, the
    // limits impose no bound, and extensions stays empty, so hasExtension returns false.
    if (gl == null)
    {
      renderer = "no renderer";
      vendor = "no vendor";
      versionMajor = 0;
      versionMinor = 0;
      versionMinorBis = 0;
      isATI = false;
      isNVIDIA = false;
      isINTEL = false;
      maxTextureDimension = Integer.MAX_VALUE;
      maxTextureBufferSize = Integer.MAX_VALUE;
      return;
    }

    renderer = gl.glGetString(GL.GL_RENDERER);
    vendor = gl.glGetString(GL.GL_VENDOR);

    // -1 marks a component that could not be read, for example when the version string is null or
    // has fewer parts.
    int vmj = -1;
    int vmn = -1;
    int vmnb = -1;
    try
    {
      String version = gl.glGetString(GL.GL_VERSION);
      if (version != null)
      {
        // Splits on each single dot or whitespace character; "4.6 Compat" gives 4, 6 and then a
        // parse failure on "Compat", which the catch swallows.
        final String[] parts = version.split("(\\.|\\s)");
        if (parts.length > 0)
        {
          vmj = Integer.parseInt(parts[0]);
        }
        if (parts.length > 1)
        {
          vmn = Integer.parseInt(parts[1]);
        }
        if (parts.length > 2)
        {
          vmnb = Integer.parseInt(parts[2]);
        }

      }
    }
    catch (Throwable ignore)
    {
    }
    // Locals assigned before a parse failure are kept, so the example above yields major 4, minor
    // 6 and bis -1.
    versionMajor = vmj;
    versionMinor = vmn;
    versionMinorBis = vmnb;

    if (vendor != null)
    {
      // Case-insensitive prefix match on the vendor string; a name appearing later in the string
      // does not set the flag.
      isATI = vendor.toLowerCase().startsWith("ati");
      isNVIDIA = vendor.toLowerCase().startsWith("nvidia");
      isINTEL = vendor.toLowerCase().startsWith("intel");
    }
    else
    {
      isATI = false;
      isNVIDIA = false;
      isINTEL = false;
    }

    // glGetStringi and GL_NUM_EXTENSIONS are GL3 API, so on other contexts the extension set stays
    // empty and the buffer size is reported as unlimited.
    if (gl.isGL3())
    {
      final GL3 gl3 = gl.getGL3();
      // scan extensions
      int[] numExtensions = new int[1];
      gl3.glGetIntegerv(GL3.GL_NUM_EXTENSIONS, numExtensions, 0);
      for (int i = 0; i < numExtensions[0]; i++)
      {
        extensions.add(gl3.glGetStringi(GL.GL_EXTENSIONS, i));
      }
      // get max texture buffer size
      int[] d = new int[1];
      gl.glGetIntegerv(GL4.GL_MAX_TEXTURE_BUFFER_SIZE, d, 0);
      maxTextureBufferSize = d[0];
    }
    else
    {
      maxTextureBufferSize = Integer.MAX_VALUE;
    }

    // get max texture size
    int[] d = new int[1];
    // Queried on every non-null GL, whatever its profile.
    gl.glGetIntegerv(GL.GL_MAX_TEXTURE_SIZE, d, 0);
    maxTextureDimension = d[0];
  }

  /**
   * Check for ATI graphics cards.
   *
   * @return true if ATI graphics card is present, false otherwise
   */
  public static boolean isATI()
  {
    // Like every accessor below, the first call may create and destroy an offscreen GL context.
    return theVersion().isATI;
  }

  /**
   * Check for NVIDIA graphics cards.
   *
   * @return true if NVIDIA graphics card is present, false otherwise
   */
  public static boolean isNVIDIA()
  {
    return theVersion().isNVIDIA;
  }

  /**
   * Check for INTEL graphics cards.
   *
   * @return true if INTEL graphics card is present, false otherwise
   */
  public static boolean isINTEL()
  {
    return theVersion().isINTEL;
  }

  public static int versionMajor()
  {
    return theVersion().versionMajor;
  }

  public static int versionMinor()
  {
    return theVersion().versionMinor;
  }

  public static int versionMinorBis()
  {
    return theVersion().versionMinorBis;
  }

  public static String vendor()
  {
    return theVersion().vendor;
  }

  public static String renderer()
  {
    return theVersion().renderer;
  }

  public static int maxTextureDimension()
  {
    return theVersion().maxTextureDimension;
  }

  public static int maxTextureBufferSize()
  {
    return theVersion().maxTextureBufferSize;
  }

  /**
   * Exact, case-sensitive name lookup in the set scanned at construction.
   */
  public static boolean hasExtension(String extension)
  {
    return theVersion().extensions.contains(extension);
  }

  public static boolean doGLVersionCheck()
  {
    return DO_GL_CHECK;
  }

  public static boolean hasMinimumGLVersion()
  {
    if (!DO_GL_CHECK)
    {
      return true;
    }
    // Examples: 3.3 gives false, 4.0 false, 4.1 true, 5.0 true; the fallback 0.0 and an unparsed
    // -1 both give false.
    boolean ret = true;
    if (versionMajor() < MIN_GL_VERSION_MAJOR)
    {
      ret = false;
    }
    else if (versionMajor() == MIN_GL_VERSION_MAJOR && versionMinor() < MIN_GL_VERSION_MINOR)
    {
      ret = false;
    }
    return ret;
  }

  private static C3DGLVersion theVersion()
  {
    if (theVersion == null)
    {
      // Reuses the context current on the calling thread when there is one, so no extra context is
      // created.
      GLContext ctx = GLContext.getCurrent();
      if (ctx != null)
      {
        theVersion = new C3DGLVersion(ctx.getGL());
      }
      else
      {
        // no current context available, create a custom one
        GLOffscreenAutoDrawable drawable = null;
        try
        {
          // initialize JOGL before querying the profiles
          JOGLLoaderAction.init();

          // now create OpenGL version for default desktop factory
          GLDrawableFactory factory = GLDrawableFactory.getDesktopFactory();
          if (factory != null)
          {
            try
            { // Use forcedprofile if possible:
              // Tries the highest programmable core profile first and falls back to the highest
              // available profile on GLException.
              GLProfile p = GLProfile.getMaxProgrammableCore(true);
              GLCapabilities cap = new GLCapabilities(p);
              cap.setFBO(true);
              cap.setOnscreen(false);
              // A tiny 16x16 framebuffer-object drawable is enough, since only GL state is queried
              // and nothing is drawn.
              drawable = factory.createOffscreenAutoDrawable(null, cap, null, 16, 16);
            }
            catch (GLException ignore)
            { // Fallback to default system settings
              GLProfile p = GLProfile.getMaximum(true);
              GLCapabilities cap = new GLCapabilities(p);
              cap.setFBO(true);
              cap.setOnscreen(false);
              drawable = factory.createOffscreenAutoDrawable(null, cap, null, 16, 16);
            }
            drawable.addGLEventListener(new GLEventListener()
            {
              @Override
              public void init(GLAutoDrawable glad)
              {
              }

              @Override
              public void dispose(GLAutoDrawable glad)
              {
              }

              @Override
              public void display(GLAutoDrawable glad)
              {
                // Runs while the offscreen context is current, which is the point at which the GL
                // queries are valid.
                theVersion = new C3DGLVersion(glad.getGL());
              }

              @Override
              public void reshape(GLAutoDrawable glad, int x, int y, int width, int height)
              {
              }
            });
            drawable.display();
          }
        }
        catch (Throwable any)
        {
          // nop
        }
        finally
        {
          // Reached after both success and any Throwable, so theVersion is never left null on this
          // path.
          if (theVersion == null)
          {
            theVersion = new C3DGLVersion(null);
          }
          if (drawable != null)
          {
            // The temporary drawable is released even when querying failed.
            drawable.destroy();
          }
        }
      }
    }

    return theVersion;
  }
}
