/*
 * Renders a render core into an offscreen JOGL drawable and reads each frame back into an
 * RGBA8Frame that callers fetch with getFrame. All GL work happens in display, which builds the
 * C3DContext on demand, renders, flushes and reads the pixels. Once disposal is requested, display
 * instead tears down the context and shader programs. doRedraw reaches display either directly,
 * when already on the OpenGL thread, or through the drawable, and in synchronous mode waits on a
 * latch that display counts down. Shutdown runs as a flagged synchronous redraw, so the teardown
 * happens while the context is current.
 */
package org.welrano.lib3d2;

import static org.welrano.threads.Exec.ASYNC;
import static org.welrano.threads.Exec.SYNC;

import com.esri.renderer.tools.MatricesStack;

import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.opengl.DebugGL4;
import javax.media.opengl.GL4;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.GLException;
import javax.media.opengl.GLProfile;
import javax.media.opengl.TraceGL4;

import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.preferences.C3DJavaPreferences;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.rcp.Log;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.welrano.threads.Exec;
import org.welrano.video.DebugFrame;
import org.welrano.video.RGBA8Frame;

public class C3DOffscreen implements GLEventListener, IC3DRenderHost {
	private final static boolean DBG = false;
	final static Log log = Activator.getDefault().log;

	private C3DRenderCore renderCore;

	private C3DContext c3dcontext;
	/**
	 * Set by disposeOffscreen; the next display tears down instead of rendering.
	 */
	private boolean doDispose;

	private int width;
	private int height;
	private ByteBuffer targetBuffer;
	private DebugFrame dbgFrame;
	/**
	 * Set on each doRedraw call: a latch for SYNC, null for ASYNC.
	 */
	private CountDownLatch syncLatch;

	RGBA8Frame frame;

	GLAutoDrawable pbuffer;

	/**
	 * Creates offscreen render host.
	 * 
	 * @param renderCore
	 *            render core to draw
	 * @param width
	 *            of the render surface
	 * @param height
	 *            of the render surface
	 */
	public C3DOffscreen(C3DRenderCore renderCore, int width, int height) {
		this.renderCore = renderCore;
		this.width = width;
		this.height = height;

		// Four bytes per pixel, so 640 by 480 gives 1,228,800 bytes; glReadPixels writes into this
		// buffer directly.
		targetBuffer = ByteBuffer.wrap(new byte[width * height * 4]);
		frame = new RGBA8Frame(width, height, 1, targetBuffer);

		// Fails early when offscreen drawables cannot be created for the default profile.
		if (!GLDrawableFactory.getDesktopFactory().canCreateGLPbuffer(null, GLProfile.getDefault())) {
			throw new GLException("Pbuffers not supported with this graphics card");
		}

		GLCapabilities caps = new GLCapabilities(null);
		// Single-buffered without multisampling: display draws to and reads from the buffer the
		// drawable reads by default (the front buffer of a pbuffer, the colour attachment of an FBO).
		caps.setNumSamples(0);
		caps.setSampleBuffers(false);
		caps.setDoubleBuffered(false);
		// Depth and stencil as on screen, so the effect units can blit the depth into their FBOs.
		caps.setDepthBits(24);
		caps.setStencilBits(8);

		pbuffer = GLDrawableFactory.getDesktopFactory().createOffscreenAutoDrawable(null, caps, null, width, height);
		pbuffer.addGLEventListener(this);
		// JOGL creates the context only on the first display, so it is made here for makeContextCurrent.
		pbuffer.setContext(pbuffer.createContext(null), true);
		// Registered here and unregistered only by the display call that runs the teardown.
		C3DRenderHostRegistry.registerHost(this, null);
	}

	@Override
	public synchronized void display(GLAutoDrawable drawable) {
		try {
			long ns = System.nanoTime();

			GL4 gl = drawable.getGL().getGL4();
			ensureC3Dcontext(gl);
			// Drawing targets the same buffer that is read back below.
			gl.glDrawBuffer(gl.getDefaultReadBuffer());

			if (doDispose) {
				GLAutoDrawable d = pbuffer;
				if (d == null)
					return;

				if (!C3DRenderHostRegistry.isHostSharing(this))
					C3DShaderRegistry.disposeGLSLPrograms(this, gl);

				C3DRenderHostRegistry.unregisterHost(this);
				c3dcontext.disposeContext();
				// A null pbuffer tells disposeOffscreen that the teardown ran, and makes later
				// redraws return early.
				renderCore = null;
				c3dcontext = null;
				pbuffer = null;
			} else {

				c3dcontext.render(gl, new MatricesStack(), c3dcontext.getRenderer().getInitialState(C3DShaderRegistry.getGLSLProgram(this, "tv3dSimple"), c3dcontext.getInitialUiMode()));

				// Rendering must be flushed before glReadPixels reads the drawn buffer.
				gl.glFlush();
				gl.glReadBuffer(gl.getDefaultReadBuffer());

				targetBuffer.clear();
				// The format follows the frame's pixel size, RGB for 3 bytes and RGBA otherwise;
				// rows arrive starting at the lower-left origin (0,0), as glReadPixels returns
				// them.
				gl.glReadPixels(0, 0, width, height, frame.pixelSize == 3 ? GL4.GL_RGB : GL4.GL_RGBA, GL4.GL_UNSIGNED_BYTE, targetBuffer);

				c3dcontext.setCurrentRenderTime(System.nanoTime() - ns);
			}
		} finally {
			// Counted down in finally, so a SYNC caller is released even if rendering throws or
			// the teardown returns early.
			if (syncLatch != null)
				syncLatch.countDown();
		}
	}

	private void ensureC3Dcontext(GL4 gl) {
		// Rebuilt whenever missing or disposed, as long as the render core is alive; the viewport
		// is the surface size divided by the context's viewport scale, so 800 wide at scale 2
		// gives 400.
		if ((c3dcontext == null || c3dcontext.isDisposed()) && renderCore != null && !renderCore.isDisposed()) {
			// Called from init and display, where the context is already current.
			this.c3dcontext = new C3DContext(C3DOffscreen.this, this.renderCore, C3DJavaPreferences.get("_offscreen"));
			this.c3dcontext.setupContext(false);
			this.c3dcontext.setViewport(gl, new UIRectangle(UIVector.ZERO, UIVector.fromGL((float) width / c3dcontext.viewportScaleX, (float) height / c3dcontext.viewportScaleY)));
			this.c3dcontext.initRenderer(gl);
		}
	}

	public RGBA8Frame getFrame() {
		return frame;
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		GL4 gl = drawable.getGL().getGL4();

		// With tracing on, the GL is wrapped as trace over debug, with debug only if error
		// checking is on; the next block adds debug alone when only error checking is on, so a GL
		// is never wrapped twice.
		if (C3DUtilities.TRACE_GL != null) {
			if (!(gl instanceof TraceGL4) && !(gl instanceof DebugGL4)) {
				if (C3DUtilities.CHECK_GL_ERR)
					gl = new DebugGL4(gl);

				gl = new TraceGL4(gl, C3DUtilities.TRACE_GL);
				drawable.getContext().setGL(gl);
			}
		}

		if (C3DUtilities.CHECK_GL_ERR) {
			if (!(gl instanceof DebugGL4 || gl instanceof TraceGL4)) {
				gl = new DebugGL4(gl);
				drawable.getContext().setGL(gl);
			}
		}

		if (renderCore != null)
			ensureC3Dcontext(gl);
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
	}

	@Override
	public void reshape(GLAutoDrawable gLDrawable, int x, int y, int width, int height) {
	}

	@Override
	public synchronized void doRedraw(Exec exec) {
		// On the OpenGL thread, display is called directly with this context made current, and the
		// context is released afterwards even on failure.
		if (C3DUtilities.isOpenGLThread()) {
			// Disposal in display nulls pbuffer, so the drawable is kept for the release; after
			// disposal a redraw does nothing.
			GLAutoDrawable d = pbuffer;
			if (d == null)
				return;
			try {
				makeContextCurrent();
				display(d);
			} finally {
				d.getContext().release();
			}
		} else {
			try {
				// SYNC waits at most 200 ms, after which the caller returns whether or not the
				// frame was drawn; failures are logged rather than thrown.
				syncLatch = exec == SYNC ? new CountDownLatch(1) : null;

				if (pbuffer != null)
					pbuffer.display();

				if (exec == SYNC)
					syncLatch.await(200, TimeUnit.MILLISECONDS);
			} catch (Exception e) {
				log.severe("Error while waiting for synchronous render.", e);
			}
		}
	}

	@Override
	public void requestRedraw() {
		doRedraw(ASYNC);
	}

	@Override
	public synchronized float getHeight() {
		return pbuffer.getSurfaceHeight();
	}

	@Override
	public synchronized float getWidth() {
		return pbuffer.getSurfaceWidth();
	}

	public synchronized void disposeOffscreen() {
		GLAutoDrawable d = pbuffer;
		doDispose = true;
		doRedraw(SYNC);
		// The drawable is destroyed only if display ran the teardown and cleared pbuffer.
		if (d != null && pbuffer == null)
			d.destroy();
	}

	@Override
	public void schedule(KeyFrame f) {
		// Keyframes are applied at once and their listeners run, with no timing.
		f.set();
		f.runListeners();
	}

	@Override
	public C3DContext getC3DContext() {
		return c3dcontext;
	}

	@Override
	public void grab(IC3DGrabber grabber, Exec exec) {
		throw new UnsupportedOperationException();
	}

	public synchronized void dispose() {
		if (pbuffer != null) {
			disposeOffscreen();
		}
	}

	@Override
	public void setSnapshotSettings(C3DContext.SnapshotSettings snapshotSettings) {
		throw new UnsupportedOperationException("Use getFrame() instead.");
	}

	@Override
	public C3DOrigin<?> getOrigin() {
		return renderCore.getOrigin();
	}

	@Override
	public float getAspectRatio() {
		// Uses the live surface size, so 800 by 600 gives 1.333.
		return getWidth() / getHeight();
	}

	@Override
	public boolean makeContextCurrent() {
		// Any context current on this thread is released first.
		GLContext current = GLContext.getCurrent();
		if (current != null)
			current.release();

		switch (pbuffer.getContext().makeCurrent()) {
		case GLContext.CONTEXT_NOT_CURRENT:
			throw new GLException("Context failed to be made current");
		// False means the context was newly created; any other made-current result gives true.
		case GLContext.CONTEXT_CURRENT_NEW:
			return false;
		default:
			return true;
		}
	}

	@Override
	public GL4 getGL() {
		return pbuffer.getGL().getGL4();
	}

	@Override
	public void releaseContext() {
		pbuffer.getContext().release();
	}
}
