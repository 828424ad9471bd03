/*
 * Installs itself as JOGL's native-library loading action and loads libraries through the
 * non-public Runtime methods load0 and loadLibrary0, reached by reflection. gluegen-rt is loaded
 * on behalf of JNILibLoaderBase and every other library on behalf of NWJNILibLoader. Each
 * successful load is recorded in a per-instance set, so later requests for the same name return at
 * once. init installs a single instance and must run before JOGL loads its libraries.
 */
package org.welrano.lib3d2;

import com.jogamp.common.jvm.JNILibLoaderBase;
import com.jogamp.common.os.NativeLibrary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jogamp.nativewindow.NWJNILibLoader;

import org.welrano.util.ClassUtilities;

final class JOGLLoaderAction implements JNILibLoaderBase.LoaderAction {

  /**
   * Set once the action is installed; later init calls return without creating another instance.
   */
  private static boolean initialized = false;

  private final Set<String> loadedLibs = new HashSet<String>();

  /**
   * Runtime.load0(Class, String), which loads a library from an absolute path; used when the path
   * is already resolved.
   */
  private static final Method LOAD_METHOD = ClassUtilities.getMethod(Runtime.class, "load0", new Class<?>[] { Class.class,
      String.class });

  /**
   * Runtime.loadLibrary0(Class, String), which searches the JVM library path by bare name.
   */
  private static final Method LOAD_LIBRARY_METHOD = ClassUtilities.getMethod(Runtime.class, "loadLibrary0", new Class<?>[] {
      Class.class, String.class });

  public static void init() {
    if (initialized) {
      return;
    }
    JNILibLoaderBase.setLoadingAction(new JOGLLoaderAction());
    initialized = true;
  }

  private JOGLLoaderAction() {
  }

  /**
   * Returns true on success or when the name is already recorded. Returns false when loading fails
   * and either ignoreError is set or the message contains "already loaded". In that case the name
   * is not recorded. Any other failure is rethrown when ignoreError is false.
   */
  @Override
  public boolean loadLibrary(String libname, boolean ignoreError, ClassLoader cl) {
    boolean r = true;
    // avoid loading twice
    if (loadedLibs.contains(libname)) {
      return r;
    }

    try {
      loadLibraryInternal(libname, cl);
      loadedLibs.add(libname);
    } catch (UnsatisfiedLinkError ex) {
      r = false;
      if (!ignoreError) {
        // "already loaded" errors are ignored here
        if (ex.getMessage().indexOf("already loaded") < 0) {
          throw ex;
        }
      }
    }
    return r;
  }

  /**
   * Dependencies are preloaded first with the caller's ignoreError. The main library is then
   * loaded with ignoreError false, so its failure always throws unless the message says it is
   * already loaded. The boolean result is discarded.
   */
  @Override
  public void loadLibrary(final String libname, final String[] preload, boolean ignoreError, ClassLoader cl) {
    // avoid loading twice
    if (loadedLibs.contains(libname)) {
      return;
    }
    if (preload != null) {
      for (int i = 0; i < preload.length; i++) {
        loadLibrary(preload[i], ignoreError, cl);
      }
    }

    loadLibrary(libname, false, cl);
  }

  /**
   * Tries three ways in order. First, an absolute path found by NativeLibrary.findLibrary is
   * loaded directly. Failing that, the bare name goes through loadLibrary0. If that throws
   * UnsatisfiedLinkError, each enumerated candidate path is tried.
   */
  private static void loadLibraryInternal(final String libname, final ClassLoader cl) {
    final Class<?> loadClazz;
    if ("gluegen-rt".equals(libname)) {
      loadClazz = JNILibLoaderBase.class;
    } else {
      loadClazz = NWJNILibLoader.class;
    }
    String absFile = NativeLibrary.findLibrary(libname, cl);
    if (null != absFile) {
      try {
        LOAD_METHOD.invoke(Runtime.getRuntime(), loadClazz, absFile);
      } catch (final Exception e) {
        handleException(libname, e);
      }
      return;
    }
    try {
      try {
        LOAD_LIBRARY_METHOD.invoke(Runtime.getRuntime(), loadClazz, libname);
      } catch (final Exception e) {
        handleException(libname, e);
      }
    } catch (final UnsatisfiedLinkError ule) {
      // fall back to the enumerated library paths, rethrowing the last failure
      UnsatisfiedLinkError lastError = ule;
      @SuppressWarnings("unchecked")
      List<String> libPaths = (List<String>) (List<?>) NativeLibrary.enumerateLibraryPaths(libname, libname, libname, true,
          cl);
      // The first candidate that loads returns. If every candidate fails, the error from the last
      // attempt is thrown.
      for (String libPath : libPaths) {
        try {
          try {
            LOAD_METHOD.invoke(Runtime.getRuntime(), loadClazz, libPath);
          } catch (final Exception e) {
            handleException(libname, e);
          }
          return;
        } catch (final UnsatisfiedLinkError e) {
          lastError = e;
        }
      }
      throw lastError;
    }
  }

  /**
   * Unwraps InvocationTargetException so errors raised inside load0 or loadLibrary0, such as
   * UnsatisfiedLinkError, reach the catch blocks above unchanged. Checked exceptions such as
   * IllegalAccessException become an UnsatisfiedLinkError with the original exception as cause.
   */
  private static void handleException(final String libname, final Exception _pae2) {
    Throwable pae = _pae2;
    if (pae instanceof InvocationTargetException) {
      pae = ((InvocationTargetException) pae).getTargetException();
    }
    if (pae instanceof Error) {
      throw (Error) pae;
    }
    if (pae instanceof RuntimeException) {
      throw (RuntimeException) pae;
    }

    final UnsatisfiedLinkError ule;
    ule = new UnsatisfiedLinkError("can not load library " + libname);
    ule.initCause(_pae2);
    throw ule;
  }
}
