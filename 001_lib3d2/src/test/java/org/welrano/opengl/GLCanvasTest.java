/*
 * Checks three things about a GLCanvas placed in an SWT shell: it gives a current GL4 context of
 * major version 4 or higher, a clear through that context reaches its back buffer, and its first
 * child resizes with it and passes mouse events to the canvas' listeners. Disposing the shell in
 * finally frees the widgets even when an assertion fails.
 */
package org.welrano.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

import org.eclipse.swt.SWT;
import org.eclipse.swt.opengl.GLData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Needs an X display (Xvfb).
 */
public class GLCanvasTest {
	@Test
	public void currentGL4ClearsAndForwardsEvents() {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		try {
			shell.setSize(200, 150);
			GLCanvas canvas = new GLCanvas(shell, SWT.NONE) {
				{
					GLData data = new GLData();
					data.doubleBuffer = true;
					data.depthSize = 24;
					// init runs in the instance initializer of the anonymous subclass, so double
					// buffering and a 24-bit depth buffer are requested while the canvas is being
					// built.
					init(data, this);
				}
			};
			canvas.setBounds(0, 0, 64, 32);
			shell.open();
			assertTrue(canvas.makeContextCurrent());
			GL4 gl = canvas.getGL();
			int[] major = new int[1];
			gl.glGetIntegerv(GL4.GL_MAJOR_VERSION, major, 0);
			assertTrue("GL " + gl.glGetString(GL4.GL_VERSION), major[0] >= 4);
			// a clear through the GL must land in the canvas' framebuffer
			gl.glClearColor(1f, 0f, 0f, 1f);
			gl.glClear(GL4.GL_COLOR_BUFFER_BIT);
			gl.glFinish();
			ByteBuffer pixel = ByteBuffer.allocateDirect(4);
			// Reading GL_BACK before swapBuffers reads the buffer that was just cleared.
			gl.glReadBuffer(GL4.GL_BACK);
			gl.glReadPixels(10, 10, 1, 1, GL4.GL_RGBA, GL4.GL_UNSIGNED_BYTE, pixel);
			// Byte 0 of RGBA is red; masking with 0xFF turns the signed byte -1 into 255.
			assertEquals(255, pixel.get(0) & 0xFF);
			assertEquals(0, pixel.get(1) & 0xFF);
			canvas.swapBuffers();
			canvas.releaseContext();
			// the GL surface follows the canvas size, and its mouse events reach the canvas' listeners
			canvas.setSize(80, 40);
			assertEquals(80, canvas.getChildren()[0].getSize().x);
			int[] downs = new int[1];
			// Only events whose widget is the canvas and whose x is 5 are counted, so a count of 1
			// shows the child's event reached the canvas with its coordinate kept.
			canvas.addListener(SWT.MouseDown, e -> downs[0] += e.widget == canvas && e.x == 5 ? 1 : 0);
			Event down = new Event();
			down.x = 5;
			canvas.getChildren()[0].notifyListeners(SWT.MouseDown, down);
			assertEquals(1, downs[0]);
		} finally {
			shell.dispose();
		}
	}
}
