/*
 * Checks snapshots, stereo cube frames, framebuffer grabs, offscreen hosts, equirect rendering and
 * image-file frames against known pixel values. Every picture is compared against BACKGROUND,
 * which is written into the view's preference store once. A single 160x120 onscreen view serves
 * the whole class. pump drives the SWT loop, which does the rendering and file writing, until a
 * condition holds or a timeout passes; ScriptMethodsTest uses it as well. onGL brackets raw GL
 * work and library render calls between making the view's context current and releasing it.
 * assertColor and assertFrameColor compare pixels one channel at a time within a tolerance.
 */
package org.welrano.lib3d2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;
import com.jogamp.opengl.util.texture.spi.TGAImage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.media.opengl.GL4;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.AbstractC3DRenderer.C3DEquiRectRenderer;
import org.welrano.lib3d2.C3DFrameRenderer.StereoMode;
import org.welrano.lib3d2.frameio.TextureIOFrameSource;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.threads.Exec;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.welrano.video.Frame;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.video.RGBA8Frame;

/**
 * Snapshots and offscreen frames of a view in an SWT shell, and image files read as frames. Needs
 * an X display (Xvfb); the renderer stand-in only clears, so every picture is the view's
 * background colour.
 */
public class SnapshotTest {
	/**
	 * Three unequal channels make a swapped channel order fail: BGR read as RGB would give
	 * 90,40,200.
	 */
	static final RGB BACKGROUND = new RGB(200, 40, 90);
	static Shell shell;
	static C3DOnscreen view;

	@BeforeClass
	public static void openView() {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		C3DScene scene = new C3DScene();
		scene.createUnits();
		view = new C3DOnscreen(shell, 0, scene);
		shell.setSize(160, 120);
		shell.open();
		// Set after the shell opens but before the first pump, so the first renders already use
		// this colour.
		PreferencesUtilities.set(view.getC3DContext().getPreferences().getStore(), PreferenceConstants.PC_3D_BACKGROUND_COLOR, BACKGROUND);
		pump(() -> false, 300);
	}

	@AfterClass
	public static void closeView() {
		// Returns the background key to its default before the shell is disposed.
		view.getC3DContext().getPreferences().getStore().setToDefault(PreferenceConstants.PC_3D_BACKGROUND_COLOR);
		shell.dispose();
	}

	/** Runs the display loop until done or the time is up */
	public static void pump(BooleanSupplier done, long millis) {
		// The deadline is wall-clock time, and done is tested before each dispatch, so a condition
		// that already holds returns at once.
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end)
			if (!Display.getDefault().readAndDispatch())
				LockSupport.parkNanos(2_000_000);
	}

	static void assertColor(String what, int tolerance, RGB expected, int argb) {
		// Bits 16-23 are red, 8-15 green and 0-7 blue, and alpha is ignored: 0xffc8285a gives
		// 200,40,90.
		RGB actual = new RGB(argb >> 16 & 0xff, argb >> 8 & 0xff, argb & 0xff);
		// Each channel must lie within the tolerance on its own; one channel off by more than that
		// fails the pixel.
		assertTrue(what + ": " + expected + " != " + actual, Math.abs(expected.red - actual.red) <= tolerance
				&& Math.abs(expected.green - actual.green) <= tolerance && Math.abs(expected.blue - actual.blue) <= tolerance);
	}

	@Test
	public void snapshotWritesFileOfChosenSizeInBackgroundColour() throws Exception {
		for (String name : new String[] { "snap.png", "snap.jpg" }) {
			File file = new File(System.getProperty("java.io.tmpdir"), System.nanoTime() + name);
			file.deleteOnExit();
			// The file may be written only once the event loop renders, so the pump below waits up
			// to 5 s for it to have content.
			view.getC3DContext().saveContent(file, new C3DContext.SnapshotSettings(new Point(96, 40)));
			pump(() -> file.length() > 0, 5000);
			BufferedImage image = ImageIO.read(file);
			assertNotNull(name, image);
			// JPEG is lossy, so its pixels may differ by 3 per channel; PNG by 1.
			int tolerance = name.endsWith("jpg") ? 3 : 1;
			assertEquals(96, image.getWidth());
			assertEquals(40, image.getHeight());
			// Checks both corners of the 96x40 image, (0,0) and (95,39), and one inner pixel.
			for (int[] xy : new int[][] { { 0, 0 }, { 95, 39 }, { 50, 20 } })
				assertColor(name, tolerance, BACKGROUND, image.getRGB(xy[0], xy[1]));
		}
	}

	/** Runs a job on the view's GL context */
	static void onGL(Runnable job) {
		// The context is released in finally, so a failing assertion inside the job still leaves
		// it released.
		view.makeContextCurrent();
		try {
			job.run();
		} finally {
			view.releaseContext();
		}
	}

	@Test
	public void stereoCubeFramesFillEverySlotWithEyesAroundTheCamera() {
		C3DFrameRenderer r = new C3DFrameRenderer(new Point(16, 16), 0);
		// A copy of the camera translation, used to put the camera back after the passes move it
		// and to check the eye positions against.
		Vector3D cam = new Vector3D(view.getC3DContext().getCamera().getTranslateWC());
		// records the camera position of every pass
		List<Vector3D> eyes = new ArrayList<>();
		// A leaf whose render only records where the camera is; it owns no GL resources, so its
		// dispose is empty.
		C3DNode recorder = new C3DNode("recorder") {
			public boolean isLeaf() {
				return true;
			}

			public C3DNode[] getChildren() {
				return EMPTY_C3DNODES;
			}

			protected void disposeInternal(GL4 gl) {
			}

			protected void render(GL4 gl, C3DContext ctx, MatricesStack m, IRenderer.IImmutableState s) {
				eyes.add(new Vector3D(ctx.getCamera().getTranslateWC()));
			}
		};
		// Results go into an array because the lambda cannot assign to local variables: stripe
		// rendering in slot 1, simple offset in slot 0.
		RGBA8Frame[][] frames = new RGBA8Frame[2][];
		onGL(() -> {
			// Init and End bracket both frame calls on one current context.
			r.multiGetCubeFramesInit(view);
			frames[1] = r.multiGetCubeFrames(view, StereoMode.STRIPE_RENDERING, 2);
			// The stripe run moves the camera, so it is put back before the recorded run, whose
			// eyes are measured from cam.
			view.getC3DContext().getCamera().setTranslate(cam);
			frames[0] = r.multiGetCubeFrames(view, StereoMode.SIMPLE_OFFSET, 0, recorder);
			r.multiGetCubeFramesEnd(view);
		});
		// Restored again for the other tests that share this view.
		view.getC3DContext().getCamera().setTranslate(cam);
		r.dispose();
		// Each result must hold twelve non-null frames that are all distinct objects, so no slot
		// is filled with a frame from another slot.
		for (RGBA8Frame[] f : frames)
			assertEquals(12, Arrays.stream(f).filter(Objects::nonNull).distinct().count());
		// per face: a first pass, then the left and the right eye, 0.064 apart around the camera
		assertEquals(18, eyes.size());
		// Steps of three skip each face's first pass at index i and pair the two eye passes after
		// it.
		for (int i = 0; i < 18; i += 3) {
			Vector3D left = eyes.get(i + 1), right = eyes.get(i + 2);
			// left + right - 2 * cam is zero only when the two eyes sit symmetrically around the
			// camera.
			assertEquals(0, left.add(right).sub(cam.add(cam)).length(), 1e-9);
			assertEquals(0.064, left.sub(right).length(), 1e-9);
		}
	}

	@Test
	public void grabbedRectangleIsReadAtItsOffset() {
		// Runs once with a single-sample and once with a 4-sample buffer; tmp is always
		// single-sample and goes to the grab as its last argument.
		for (int samples : new int[] { 0, 4 }) {
			RGBA8Frame frame = new RGBA8Frame(32, 32, 1);
			C3DGLFrameBufferObject fbo = new C3DGLFrameBufferObject(frame, samples);
			C3DGLFrameBufferObject tmp = new C3DGLFrameBufferObject(frame, 0);
			// An 8x8 rectangle of 4-byte pixels is 256 bytes.
			ByteBuffer pixels = ByteBuffer.allocate(8 * 8 * 4);
			onGL(() -> {
				C3DContext ctx = view.getC3DContext();
				GL4 gl = view.getGL();
				// tmp is bound first and fbo last, so fbo stays bound for the clears that follow.
				for (C3DGLFrameBufferObject.C3DGLFrameBufferObjectHandle h : new C3DGLFrameBufferObject.C3DGLFrameBufferObjectHandle[] { tmp.newHandle(), fbo.newHandle() }) {
					h.directBind(gl, ctx);
					h.getImmutableState(gl, ctx, ctx.getRenderer().getInitialState(null, IRenderer.Mode.M_TEXTURED));
				}
				// black everywhere, white in the 8x8 square at 16,8
				gl.glClearColor(0, 0, 0, 1);
				gl.glClear(GL4.GL_COLOR_BUFFER_BIT);
				gl.glEnable(GL4.GL_SCISSOR_TEST);
				// The scissor confines the second clear to x 16..23, y 8..15.
				gl.glScissor(16, 8, 8, 8);
				gl.glClearColor(1, 1, 1, 1);
				gl.glClear(GL4.GL_COLOR_BUFFER_BIT);
				gl.glDisable(GL4.GL_SCISSOR_TEST);
				// The grab rectangle is the scissor rectangle as x, y, width, height, so every
				// byte read should be white.
				fbo.grabColorBuffer(gl, new int[] { 16, 8, 8, 8 }, pixels, tmp);
				// Rebinds the default framebuffer so the view draws to its window again.
				gl.glBindFramebuffer(GL4.GL_FRAMEBUFFER, 0);
			});
			for (int i = 0; i < pixels.capacity(); i++)
				assertEquals("samples " + samples + " byte " + i, -1, pixels.get(i));
		}
	}

	@Test
	public void offscreenHostGivesCurrentContextOfItsSize() {
		// the context image files are read through: usable right after construction
		C3DOffscreen offscreen = new C3DOffscreen(null, 24, 10);
		offscreen.makeContextCurrent();
		try {
			assertEquals(24, offscreen.getWidth(), 0);
			assertEquals(10, offscreen.getHeight(), 0);
			GL4 gl = offscreen.getGL();
			gl.glClearColor(0, 1, 0, 1);
			gl.glClear(GL4.GL_COLOR_BUFFER_BIT);
			ByteBuffer pixel = ByteBuffer.allocateDirect(4);
			// Reads the top-right pixel, (23,9), of the 24x10 surface, which exists only if the
			// surface is at least that size.
			gl.glReadPixels(23, 9, 1, 1, GL4.GL_RGBA, GL4.GL_UNSIGNED_BYTE, pixel);
			// getInt is big-endian, so the bytes R,G,B,A = 00,ff,00,ff read as 0x00ff00ff.
			assertEquals(0x00ff00ff, pixel.getInt(0)); // RGBA
		} finally {
			offscreen.releaseContext();
		}
	}

	static void assertFrameColor(String what, RGB expected, Frame frame) {
		// Pixels are 4 bytes each. The first three are packed as red, green, blue into the int
		// form assertColor unpacks, and the masks drop each byte's sign extension.
		for (int p = 0; p < frame.dimI * frame.dimJ; p++)
			assertColor(what + " pixel " + p, 1, expected, frame.pixels.get(p * 4) << 16 & 0xff0000 | frame.pixels.get(p * 4 + 1) << 8 & 0xff00 | frame.pixels.get(p * 4 + 2) & 0xff);
	}

	@Test
	public void offscreenHostWithCoreRendersFramesOfItsSizeInItsBackground() throws Exception {
		C3DScene scene = new C3DScene();
		scene.createUnits();
		// A 20x12 size, unlike the view's, shows that the frame and viewport follow the host.
		C3DOffscreen offscreen = new C3DOffscreen(scene, 20, 12);
		// on the GL (SWT) thread the host makes its context current itself
		offscreen.doRedraw(Exec.SYNC);
		assertEquals(20, offscreen.getFrame().dimI);
		assertEquals(12, offscreen.getFrame().dimJ);
		// A new host starts with the default background colour.
		assertFrameColor("GL thread", PreferenceConstants.BACKGROUND_COLOR, offscreen.getFrame());
		assertEquals(UIVector.fromGL(20, 12), offscreen.getC3DContext().getViewport().getSize());
		// from another thread JOGL makes the context current around display
		offscreen.getC3DContext().backgroundColor = new C3DColor(BACKGROUND.red, BACKGROUND.green, BACKGROUND.blue);
		Thread other = new Thread(() -> offscreen.doRedraw(Exec.SYNC));
		other.start();
		// join waits for the redraw to finish before the frame is read.
		other.join();
		assertFrameColor("other thread", BACKGROUND, offscreen.getFrame());
		offscreen.dispose();
		// After dispose the host gives back no context.
		assertNull(offscreen.getC3DContext());
	}

	@Test
	public void equirectRenderingRestoresTheViewsViewportAndCamera() {
		C3DContext ctx = view.getC3DContext();
		C3DEquiRectRenderer equirect = new C3DEquiRectRenderer(ctx);
		// Rotation before rendering, compared after it.
		Vector3Df rotation = ctx.getCamera().getRotation();
		onGL(() -> {
			UIRectangle viewport = ctx.getViewport();
			// as the view does in its GL redraw with setRenderEquirect(true)
			equirect.render(view.getGL(), ctx.getRenderer().getInitialState(C3DShaderRegistry.getGLSLProgram(view, "tv3dSimple"), ctx.getInitialUiMode()), view);
			// Only the viewport size is compared with the one from before the render.
			assertEquals(viewport.getSize(), ctx.getViewport().getSize());
			assertEquals(rotation, ctx.getCamera().getRotation());
			equirect.dispose(view.getGL());
		});
	}

	@Test
	public void imageFilesAreReadAsFrames() throws Exception {
		// PNG data is wrapped as it is; TGA (BGR) is read back through the shared offscreen context
		for (String format : new String[] { "png", "tga" }) {
			File file = File.createTempFile("still", "." + format);
			file.deleteOnExit();
			if (format.equals("png")) {
				BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
				// Pixel (4,0) is top-right in image coordinates: alpha ff, red 0x10, green 0x20,
				// blue 0x30.
				image.setRGB(4, 0, 0xff102030);
				ImageIO.write(image, format, file);
			} else {
				// 5x3 pixels of 3 bytes make 45 bytes. Bytes 42-44 are pixel 14, the last in the
				// data, written blue 0x30, green 0x20, red 0x10: the colour of the PNG pixel.
				ByteBuffer bgr = ByteBuffer.allocate(5 * 3 * 3).put(42, (byte) 0x30).put(43, (byte) 0x20).put(44, (byte) 0x10);
				TGAImage.createFromData(5, 3, false, false, bgr).write(file);
			}
			TextureIOFrameSource source = new TextureIOFrameSource();
			source.open(file);
			Frame frame = source.getFrame(0);
			assertEquals(5, frame.dimI);
			assertEquals(3, frame.dimJ);
			// With rows bottom-up, row 2 is the top of three rows and column 4 the right: pixel
			// 2*5+4 = 14.
			int topRight = (2 * 5 + 4) * frame.pixelSize; // rows run bottom-up
			// Byte 0 must be red 0x10 and byte 2 blue 0x30, so both formats come out in RGB order.
			assertEquals(format, 0x10, frame.pixels.get(topRight));
			assertEquals(format, 0x30, frame.pixels.get(topRight + 2));
			// Pixel 4, bottom-right, must stay zero, which fails if the rows were not turned over.
			assertEquals(format, 0, frame.pixels.get(4 * frame.pixelSize));
		}
	}
}
