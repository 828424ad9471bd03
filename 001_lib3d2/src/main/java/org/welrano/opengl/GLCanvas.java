package org.welrano.opengl;

import javax.media.opengl.GL4;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLProfile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * An SWT canvas drawn with OpenGL through a JOGL GL4 context. Call init once after construction.
 * The drawing surface is an SWT OpenGL canvas covering the client area; its input, focus and paint
 * events are passed on to this canvas, so listeners are added to this canvas as usual.
 */
public class GLCanvas extends Canvas {
	private static final int[] FORWARDED = { SWT.KeyDown, SWT.KeyUp, SWT.MouseDown, SWT.MouseUp, SWT.MouseMove,
			SWT.MouseEnter, SWT.MouseExit, SWT.MouseDoubleClick, SWT.MouseHover, SWT.MouseWheel,
			SWT.MouseHorizontalWheel, SWT.MouseVerticalWheel, SWT.Paint, SWT.FocusIn, SWT.FocusOut, SWT.Traverse,
			SWT.MenuDetect, SWT.DragDetect, SWT.Gesture, SWT.Touch };

	private org.eclipse.swt.opengl.GLCanvas surface;
	private GLContext context;
	private GL4 gl;
	private boolean resized;

	public GLCanvas(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Creates the OpenGL surface with the given pixel format and the JOGL context on it (a GL4
	 * compatibility profile context).
	 * 
	 * @param share
	 *            canvas whose OpenGL objects the new context shares; null, or this canvas itself,
	 *            for no sharing
	 */
	protected void init(GLData data, GLCanvas share) {
		data.shareContext = share != null && share != this ? share.surface : null;
		surface = new org.eclipse.swt.opengl.GLCanvas(this, SWT.NO_BACKGROUND, data);
		// kept out of any grid layout this canvas gets; it always covers the client area
		GridData layoutData = new GridData();
		layoutData.exclude = true;
		surface.setLayoutData(layoutData);
		surface.setBounds(getClientArea());
		addListener(SWT.Resize, e -> {
			surface.setBounds(getClientArea());
			resized = true;
		});
		Listener forward = this::forward;
		for (int type : FORWARDED)
			surface.addListener(type, forward);
		surface.setCurrent();
		context = GLDrawableFactory.getFactory(GLProfile.get(GLProfile.GL4bc)).createExternalGLContext();
		gl = context.getGL().getGL4();
		addDisposeListener(e -> {
			if (context.isCurrent())
				context.release();
		});
	}

	/**
	 * @return the pixel format the surface actually got
	 */
	public GLData getGLData() {
		return surface.getGLData();
	}

	/**
	 * @return the GL of the context, as last set by setGL
	 */
	public GL4 getGL() {
		return gl;
	}

	/**
	 * Replaces the GL the context hands out, e.g. by a debug or trace wrapper of it.
	 */
	public void setGL(GL4 gl) {
		this.gl = gl;
		context.setGL(gl);
	}

	/**
	 * Makes the context current on the calling (SWT) thread. After a resize the buffers are swapped
	 * once first: Mesa's software renderer reads the new window size only after a swap.
	 * 
	 * @return false if the canvas is disposed or the context could not be made current
	 */
	public boolean makeContextCurrent() {
		if (isDisposed())
			return false;
		surface.setCurrent();
		if (resized) {
			resized = false;
			surface.swapBuffers();
		}
		return context.makeCurrent() != GLContext.CONTEXT_NOT_CURRENT;
	}

	/**
	 * Releases the context from the calling thread, if current there.
	 */
	public void releaseContext() {
		if (context.isCurrent())
			context.release();
	}

	public void swapBuffers() {
		surface.swapBuffers();
	}

	private void forward(Event e) {
		Event copy = new Event();
		copy.x = e.x;
		copy.y = e.y;
		copy.width = e.width;
		copy.height = e.height;
		copy.gc = e.gc;
		copy.button = e.button;
		copy.count = e.count;
		copy.stateMask = e.stateMask;
		copy.character = e.character;
		copy.keyCode = e.keyCode;
		copy.keyLocation = e.keyLocation;
		copy.detail = e.detail;
		copy.time = e.time;
		copy.doit = e.doit;
		copy.data = e.data;
		copy.text = e.text;
		copy.xDirection = e.xDirection;
		copy.yDirection = e.yDirection;
		copy.magnification = e.magnification;
		copy.rotation = e.rotation;
		copy.touches = e.touches;
		notifyListeners(e.type, copy);
		e.doit = copy.doit;
		e.detail = copy.detail;
	}
}
