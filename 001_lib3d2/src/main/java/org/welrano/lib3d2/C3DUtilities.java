package org.welrano.lib3d2;

import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.media.opengl.GL4;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.glu.GLU;

import org.welrano.collections.CollectionUtilities;
import org.welrano.lib3d2.state.C3DGLBufferInfo;
import org.welrano.lib3d2.state.C3DGLTextureInfo;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;
import org.welrano.rcp.Log;
import org.welrano.threads.EXE;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.welrano.util.ArrayUtilities;
import org.welrano.util.BufferUtilities;
import org.welrano.util.SystemInfoTree;
import org.welrano.util.TextUtilities;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Display;

/**
 * Utilities shared by OpenGL based rendering and control
 */
@SuppressWarnings("restriction")
public class C3DUtilities {

	static final Log log = Activator.getDefault().log;

	private static final boolean				DBG							= false;
	private static final String				CONSOLE						= "OpenGL";

	/**
	 * Debug switches read once at class load; only the presence of the system property counts, its
	 * value is ignored.
	 */
	public static final boolean				CHECK_GL_ERR					= System.getProperty("gldebug") != null;
	/**
	 * Both trace streams write to the same "OpenGL" log output.
	 */
	public static final PrintStream			TRACE_GL						= System.getProperty("gltrace") == null ? null : Log.getOutStream(CONSOLE);
	public static final PrintStream			TRACE_GL_STATE					= System.getProperty("glstate") == null ? null : Log.getOutStream(CONSOLE);
	public static final boolean				CHECK_GL_VALIDATE			= System.getProperty("glvalidate") != null;

	// size in bytes of type Float
	public static final int					SIZEOF_FLOAT					= Float.SIZE / Byte.SIZE;
	// size in bytes of type Integer
	public static final int					SIZEOF_INT						= Integer.SIZE / Byte.SIZE;
	// size in bytes of type Byte
	public static final int					SIZEOF_BYTE						= Byte.SIZE / Byte.SIZE;
	// colors have 3 components: R G B
	public static final int					SIZEOF_3BYTE_RGB				= 3 * SIZEOF_BYTE;

	static {
		if (CHECK_GL_ERR)
			System.out.println("Checking for gl errors.");
		if (TRACE_GL != null)
			System.out.println("Tracing gl calls to '" + Log.getFile(CONSOLE) + "'.");
		if (TRACE_GL_STATE != null)
			System.out.println("Tracing gl state changes to '" + Log.getFile(CONSOLE) + "'.");
		if (CHECK_GL_VALIDATE)
			System.out.println("Validating glsl programs.");
		// Loading this class registers the buffer and texture memory reporters under one system
		// info root.
		SystemInfoTree.addInfo("/OpenGL/mem", new C3DGLBufferInfo("javaBuffer"));
		SystemInfoTree.addInfo("/OpenGL/mem", new C3DGLTextureInfo("javaTexture"));
		SystemInfoTree.SYS_INFO_ROOTS.add("/OpenGL/mem");
	}

	/**
	 * Scratch storage for the unprojected pick frustum corners
	 */
	private static final double				frustumA[][]					= new double[8][3];


	/**
	 * All you need is a new buffer, huh?!
	 * 
	 * @param elementCount
	 *            a count of float values
	 * @return a new direct floatbuffer
	 */
	public static FloatBuffer newFloatBuffer(int elementCount) {
		return BufferUtilities.allocateDirect(elementCount * SIZEOF_FLOAT).asFloatBuffer();
	}

	/**
	 * All you need is a new buffer, huh?!
	 * 
	 * @param elementCount
	 *            a count of integer values
	 * @return a new direct intbuffer
	 */
	public static IntBuffer newIntBuffer(int elementCount) {
		return BufferUtilities.allocateDirect(elementCount * SIZEOF_INT).asIntBuffer();
	}

	/**
	 * All you need is a new buffer, huh?!
	 * 
	 * @param elementCount
	 *            a count of byte values
	 * @return a direct bytebuffer
	 */
	public static ByteBuffer newByteBuffer(int elementCount) {
		return BufferUtilities.allocateDirect(elementCount * SIZEOF_BYTE);
	}

	/**
	 * Bring any number to the next higher power of two
	 * 
	 * @param value
	 * @return The next higher power of two
	 */
	public static int nextPowerOfTwo(int value) {
		// Returns value unchanged if it already is a power of two, and 1 for value <= 1; e.g. 100
		// gives 128, 64 gives 64.
		int p = 1;
		while (p < value) {
			p <<= 1;
		}
		return p;
	}

	/**
	 * glAsyncLock guards glAsyncExec, the batch scheduled on the SWT thread but not yet started.
	 */
	static Lock								glAsyncLock					= new ReentrantLock();
	static volatile GLAsyncExec				glAsyncExec					= null;

	/**
	 * Asynchronous execution on the SWT thread
	 * 
	 * @param r
	 */
	public static void runOnOpenGLThread(Runnable r) {
		// Coalesces calls: while a batch waits, further runnables join it instead of scheduling
		// another SWT task.
		glAsyncLock.lock();
		try {
			if (glAsyncExec == null) {
				GLAsyncExec exec = new GLAsyncExec(r);
				ExecDomain.SWT.schedule(exec, Exec.ASYNC);
				glAsyncExec = exec;
			} else {
				glAsyncExec.add(r);
			}
		} finally {
			glAsyncLock.unlock();
		}
	}

	/**
	 * Synchronous execution on the SWT thread
	 * 
	 * @param r
	 */
	public static void runOnOpenGLThreadSync(Runnable r) {
		// Blocks the caller until r has run on the default display's thread.
		Display.getDefault().syncExec(r);
	}

	/**
	 * @return True if the current thread is the openGL thread
	 */
	public static boolean isOpenGLThread() {
		return EXE.isSWTThread();
	}

	/**
	 * Call all queued up disposers
	 */
	public static void doDisposeList(GL4 gl4) {
		C3D_DISPOSABLE_MANAGER.doDisposeList(gl4);
	}

	/**
	 * @param item
	 * @return the result of the disposable manager's tryDispose
	 */
	public static <T extends IC3DDisposable> T tryDispose(T item) {
		return C3D_DISPOSABLE_MANAGER.tryDispose(item);
	}

	/**
	 * @param item
	 *            The item to be disposed
	 */
	public static <T extends IC3DDisposable> T dispose(T item) {
		return C3D_DISPOSABLE_MANAGER.dispose(item);
	}

	/**
	 * @param i
	 * @return a name representation of a GL error code
	 */
	public static String toString(int i) {

		switch (i) {
		case GL4.GL_NO_ERROR:
			return "GL_NO_ERROR";

		case GL4.GL_INVALID_ENUM:
			return "GL_INVALID_ENUM";

		case GL4.GL_INVALID_VALUE:
			return "GL_INVALID_VALUE";

		case GL4.GL_INVALID_OPERATION:
			return "GL_INVALID_OPERATION";

		case GL4.GL_STACK_OVERFLOW:
			return "GL_STACK_OVERFLOW";

		case GL4.GL_STACK_UNDERFLOW:
			return "GL_STACK_UNDERFLOW";

		case GL4.GL_OUT_OF_MEMORY:
			return "GL_OUT_OF_MEMORY";

		case GL4.GL_INVALID_FRAMEBUFFER_OPERATION:
			return "GL_INVALID_FRAMEBUFFER_OPERATION";

		default:
			return "UNKNOWN GL ERROR:" + i;
		}
	}

	public static void checkGLErrors(GL4 gl) {
		// glGetError reports one flag per call, so this loops until all pending errors are drained
		// and the next check starts clean.
		int e = gl.glGetError();
		while (e != GL4.GL_NO_ERROR) {
			System.out.println("GL error: " + toString(e));
			e = gl.glGetError();
		}
	}

	/**
	 * Remember new canvas and return the first shared canvas
	 * 
	 * @param canvas
	 * @return the first shared canvas or null
	 */
	static public C3DOnscreen getSharedCanvas(final C3DOnscreen canvas) {
		// The dispose listener keeps only live canvases in the list, so the shared canvas is
		// always the oldest surviving one; a null canvas just queries.
		if (canvas != null) {
			canvas.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					sharedOnscreens.remove(canvas);
				}
			});
			sharedOnscreens.add(canvas);
		}
		return sharedOnscreens.isEmpty() ? null : sharedOnscreens.get(0);
	}

	/**
	 * Returns the live list, not a copy.
	 */
	static public List<C3DOnscreen> getSharedCanvases() {
		return sharedOnscreens;
	}

	static public boolean hasSharedCanvas() {
		return !sharedOnscreens.isEmpty();
	}

	static public boolean isSharedCanvas(IC3DRenderHost host) {
		return CollectionUtilities.containsIdentity(getSharedCanvases(), host);
	}

	static List<C3DOnscreen>					sharedOnscreens							= new ArrayList<C3DOnscreen>();

	/**
	 * @param data
	 * @return a new gld capabilities instance, never null
	 */
	public static GLCapabilities newGLCapabilities(GLData data) {
		// Without GLData the capabilities keep their defaults; with it, hardware acceleration is
		// always requested.
		GLCapabilities caps = new GLCapabilities(null);
		if (data != null) {
			caps.setDoubleBuffered(data.doubleBuffer);
			caps.setStereo(data.stereo);
			caps.setHardwareAccelerated(true);
			caps.setDepthBits(data.depthSize);
			caps.setStencilBits(data.stencilSize);
			caps.setRedBits(data.redSize);
			caps.setGreenBits(data.greenSize);
			caps.setBlueBits(data.blueSize);
			caps.setAlphaBits(data.alphaSize);
			caps.setAccumRedBits(data.accumRedSize);
			caps.setAccumGreenBits(data.accumGreenSize);
			caps.setAccumBlueBits(data.accumBlueSize);
			caps.setAccumAlphaBits(data.accumAlphaSize);
			// SWT gives a buffer count, while the capabilities take only a flag.
			caps.setSampleBuffers(data.sampleBuffers != 0);
			caps.setNumSamples(data.samples);
		}
		return caps;
	}

	/**
	 * Create 8 corners for a pick frustum
	 */
	public static float[][] getPickFrustum(Rectangle2f rect, double mv[], double pm[], int viewport[], GLU glu) {
		{
			// Window y is flipped as viewport[3] - y because GL counts rows from the bottom.
			// Corners 0-3 lie on the near plane (depth 0), 4-7 on the far plane (depth 1), both in
			// the same order.
			Vector2Df ll = rect.topLeft();
			Vector2Df ur = rect.bottomRight();
			float nx = ll.x();
			float nex = ur.x();
			float ny = ll.y();
			float ney = ur.y();
	
			glu.gluUnProject(	nx, viewport[3] - ney, 0, mv, 0, pm, 0, viewport, 0, frustumA[0], 0);
			glu.gluUnProject(	nex, viewport[3] - ney, 0, mv, 0, pm, 0, viewport, 0, frustumA[1], 0);
			glu.gluUnProject(	nex, viewport[3] - ny, 0, mv, 0, pm, 0, viewport, 0, frustumA[2], 0);
			glu.gluUnProject(	nx, viewport[3] - ny, 0, mv, 0, pm, 0, viewport, 0, frustumA[3], 0);
			glu.gluUnProject(	nx, viewport[3] - ney, 1, mv, 0, pm, 0, viewport, 0, frustumA[4], 0);
			glu.gluUnProject(	nex, viewport[3] - ney, 1, mv, 0, pm, 0, viewport, 0, frustumA[5], 0);
			glu.gluUnProject(	nex, viewport[3] - ny, 1, mv, 0, pm, 0, viewport, 0, frustumA[6], 0);
			glu.gluUnProject(	nx, viewport[3] - ny, 1, mv, 0, pm, 0, viewport, 0, frustumA[7], 0);
		}
		// Results are copied out because frustumA is static scratch overwritten by the next call.
		float r[][] = new float[8][3];
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 3; j++) {
				r[i][j] = (float) frustumA[i][j];
			}
		}
		return r;
	}

	/**
	 * 
	 * @param rect
	 * @param mv
	 * @param pm
	 * @param viewport
	 * @return a new 4x4 pick matrix for the given model view and projection
	 */
    public static float[] getPickMatrix(Rectangle2f rect, double mv[], double pm[], int viewport[]) {
		Vector2Df ll = rect.topLeft();
		float nx = ll.x();
		float ny = ll.y();
		float dx = rect.getWidth();
		float dy = rect.getHeight();
		// Example: viewport 0,0,800,600 and a 20x10 rect at (100,50) give center x 110, flipped y
		// 545, sx 40, sy 60, tx 29, ty -49, stretching the rect to the full viewport.
		float x = nx + dx / 2;
		float y = viewport[3] - ny - dy / 2;
		float sx = viewport[2] / dx;
		float sy = viewport[3] / dy;
		float tx = (viewport[2] + 2 * (viewport[0] - x)) / dx;
		float ty = (viewport[3] + 2 * (viewport[1] - y)) / dy;

		Matrix4x4f p = new Matrix4x4f(sx, 0, 0, tx, 0, sy, 0, ty, 0, 0, 1, 0, 0, 0, 0, 1);

		float[] f = new float[16];
		for (int i = 0; i < 16; i++) {
			f[i] = (float) pm[i];
		}
		Matrix4x4f pp = new Matrix4x4f(f);

		float[] m = new float[16];
		for (int i = 0; i < 16; i++) {
			m[i] = (float) mv[i];
		}
		Matrix4x4f mvv = new Matrix4x4f(m);

		// The product pick * projection * modelview maps object coordinates straight into the pick
		// region; it is returned column-first.
		Matrix4x4f pMatrix = p.multiply(pp.multiply(mvv));
		float d[] = new float[16];
		pMatrix.toArrayColumnFirst(d);
		return d;
    }

	
	/**
	 * Shared manager for queued disposables
	 */
	private static final C3DDisposableManager C3D_DISPOSABLE_MANAGER = new C3DDisposableManager();

	/**
	 * Fancy openGL worker class to optimize update of contexts
	 */
	private static class GLAsyncExec extends GuardedRunnable {
		Runnable[] r = new Runnable[1];

		public GLAsyncExec(Runnable q) {
			r[0] = q;
		}

		/**
		 * @param q
		 *            Add a new runnable
		 */
		public void add(Runnable q) {
			// Only called under glAsyncLock from runOnOpenGLThread, and runGuarded detaches the
			// batch before iterating, so r never changes during its loop.
			if (q instanceof C3DOnscreen.GLRedraw) {
				r = ArrayUtilities.insertIfUniqueOrSwap(r, q, 0);
			} else {
				r = ArrayUtilities.addIfUnique(r, q);
			}
		}

		@Override
		public final void runGuarded() {
			// start new updating cycle, we (may) need this, if tumbling
			C3DContext.updateTumbling();
			try {
				glAsyncLock.lock();
				// Detaching before running means runnables queued during this batch, even by its
				// own runnables, start a new scheduled batch.
				glAsyncExec = null;
			} finally {
				glAsyncLock.unlock();
			}
			for (Runnable q : r) {
				q.run();
			}
			// start new updating cycle, we (may) need this, if tumbling
			C3DContext.updateTumbling();
		}

		@Override
		public String toString() {
			return TextUtilities.toString(r);
		}
	}
	
	/**
	 * The two canvases linked for full-screen mode, or null when none are.
	 */
	private static C3DOnscreen FullScreenPair[]  = null;
	
	public static void recordFullScreenView(final C3DOnscreen a, final C3DOnscreen b) { 
		FullScreenPair = new C3DOnscreen[2];
		FullScreenPair[0] = a;
		FullScreenPair[1] = b;
	}
	
	public static void clearFullScreenView() {
		FullScreenPair = null;
	}

	/**
	 * @param context
	 * @return std: null
	 * if one of 2 is in full screen mode, its twin is returned
	 * if the context is the twin, it is sync with its full screen twin...
	 */
	public static C3DContext getFullScreenTwin(C3DContext context) {
		// Contexts are matched by identity against both members of the pair.
		if (FullScreenPair == null) {
			return null;
		}
		if (FullScreenPair[0].getC3DContext() == context) {
			return FullScreenPair[1].getC3DContext();
		}
		if (FullScreenPair[1].getC3DContext() == context) {
			return FullScreenPair[0].getC3DContext();
		}
		return null;
	}
	
	/**
	 * @return the generic render host or null
	 */
	public static IC3DRenderHost getSharedRenderHost() {
		// The same canvas getSharedCanvas(null) returns.
		return getSharedCanvases().isEmpty() ? null : getSharedCanvases().get(0);
	}

}
