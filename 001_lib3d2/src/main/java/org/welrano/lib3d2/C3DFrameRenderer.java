/*
 * Renders a render host's scene into an offscreen frame buffer object and reads its color buffer
 * into a byte buffer, from which RGBA frames are built. doRedraw creates the FBO on first use,
 * plus a non-multisampled resolve target when samples are used. It then points the context at the
 * target, clears, draws the scene and extra nodes, reads pixels, and restores the default target
 * in finally. Callers bracket work with the multiGet…Init and …End methods, which save and later
 * restore the viewport. multiGetCubeFrames turns the camera to six faces and can render two eye
 * positions per face.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.nio.ByteBuffer;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.IDisposable;
import org.welrano.rcp.Log;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;
import org.welrano.video.Frame;
import org.welrano.video.RGBA8Frame;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Shell;

/**
 * Direct frame grabber rendering into an offscreen frame buffer.
 *
 */
public class C3DFrameRenderer implements IDisposable
{
	/**
	 * Stereo mode for cube map rendering.
	 * SIMPLE_OFFSET translates the camera for left and right eye.
	 * STRIPE_RENDERING renders narrow stripes, each with its own eye offset.
	 */
	public enum StereoMode
	{
		NONE,
		SIMPLE_OFFSET,
		STRIPE_RENDERING
	}

	private static final boolean DBG = false;
	private static final Log LOG = Activator.getDefault().log;
	private static int dbgOffset = 0;

	private Shell dbgFrame;
	private Canvas dbgCanvas;

	/**
	 * Holds width * height * 4 bytes, one RGBA pixel each; for example, 640x480 needs 1,228,800
	 * bytes. Every grab with selectedOut writes here.
	 */
	private final ByteBuffer targetBuffer;
	private final Point dimension;
	private final int fsaaLevel;
	RGBA8Frame frame;

	private C3DGLFrameBufferObject fbo;
	private C3DGLFrameBufferObject fsaaDownsampleFbo = null;
	private C3DGLNamedObject.C3DGLHandle fboHandle;
	private org.welrano.lib3d2.misc.C3DGLFrameBufferObject.C3DGLFrameBufferObjectHandle fsaaDownsampleFboHandle = null;
	/**
	 * Set once the FBOs exist; they are created inside the first redraw, where a GL context is at
	 * hand.
	 */
	private boolean inited;
	/**
	 * The context of the latest redraw; dispose hands the FBO handles to it.
	 */
	private C3DContext createdInContext;

	private UIRectangle viewport;

	public C3DFrameRenderer(Point dimension, int fsaaLevel)
	{
		this.dimension = dimension;
		this.fsaaLevel = fsaaLevel;

		targetBuffer = ByteBuffer.wrap(new byte[dimension.x * dimension.y * 4]);
		frame = new RGBA8Frame(dimension.x, dimension.y, 1);
	}

	/**
	 * Render nodes + GL code.
	 * The GL code may be C3DNodes aka UI elements.
	 */
	private void doRedraw(IC3DRenderHost host, C3DNode... nodes)
	{
		// The full-frame default: the viewport comes from the frame size, the background is
		// cleared, and pixels are grabbed into targetBuffer from the own FBO.
		doRedraw(host, null, true, true, null, nodes);
	}

	/**
	 * Render nodes + GL code.
	 * The GL code may be C3DNodes aka UI elements.
	 */
	private void doRedraw(IC3DRenderHost host, UIRectangle aViewPort, boolean drawBackground, boolean selectedOut, C3DGLNamedObject.C3DGLHandle aGLTarget, C3DNode... nodes)
	{
		// After dispose, frame is null and redraws are skipped.
		if (isDisposed())
		{
			return;
		}

		C3DContext context = host.getC3DContext();
		createdInContext = context;

		int w = dimension.x;
		int h = dimension.y;

		GL4 glcontext = host.getGL();
		int w2 = 0;
		int h2 = 0;
		try
		{
			MatricesStack mw = new MatricesStack();

			if (!inited)
			{
				// request a certain FSAA level - but limit it to what the hardware can do
				int samples = Math.min(fsaaLevel, context.maxFBORenderBufferSize / Math.max(dimension.x, dimension.y));
				samples = Math.min(context.maxFBOSamples, samples);
				samples = Integer.highestOneBit(samples);
				samples = C3DOnscreen.limitNumSamples(samples);

				fbo = new C3DGLFrameBufferObject(frame, samples);
				fboHandle = fbo.newHandle();

				if (samples > 0)
				{
					// FBO resolve cannot handle multisamples - so
					// we need another non-multisampled target for downsampling
					fsaaDownsampleFbo = new C3DGLFrameBufferObject(frame, 0);
					fsaaDownsampleFboHandle = fsaaDownsampleFbo.newHandle();
					fsaaDownsampleFboHandle.directBind(glcontext, context);
					fsaaDownsampleFboHandle.getImmutableState(glcontext, context, context.getRenderer().getInitialState(null, IRenderer.Mode.M_TEXTURED));
					fsaaDownsampleFboHandle.directUnbind(glcontext, context);
				}

				inited = true;
			}
			if (aGLTarget == null)
			{
				aGLTarget = fboHandle;
			}

			context.setOffscreen(aGLTarget);
			context.bindDefaultRenderTarget(glcontext);

			{
				w2 = 0;
				h2 = 0;
				// An on-screen host rendering in several passes is resized to the frame size, and
				// its client size is saved in w2/h2 for finally.
				if (host instanceof C3DOnscreen && ((C3DOnscreen) host).numRender > 1)
				{
					C3DOnscreen onscreen = (C3DOnscreen) host;
					w2 = onscreen.getClientArea().width;
					h2 = onscreen.getClientArea().height;
					onscreen.setSize(w, h);
				}

				if (aViewPort == null)
				{
					// The viewport is given in UI units: frame pixels divided by the viewport
					// scale, so 1920 pixels at scale 2 gives 960.
					context.setViewport(glcontext, new UIRectangle(UIVector.ZERO, UIVector.fromGL((float) w / context.viewportScaleX, (float) h / context.viewportScaleY)));
				}
				else
				{
					context.setViewport(host.getGL(), aViewPort);
				}

				IRenderer.IImmutableState defaultState = context.getRenderer().getInitialState(C3DShaderRegistry.getGLSLProgram(context.renderHost, "tv3dSimple"), context.getInitialUiMode());
				if (drawBackground)
				{
					context.getRenderer().clearNow(true, true, context.backgroundColor.color[0], context.backgroundColor.color[1], context.backgroundColor.color[2], context.backgroundColor.color[3], defaultState);
				}

				// Each pass gets preRender with its index before the render core draws.
				if (host instanceof C3DOnscreen && ((C3DOnscreen) host).numRender > 1)
				{
					C3DOnscreen onscreen = (C3DOnscreen) host;
					int numRender = ((C3DOnscreen) host).numRender;
					for (int i = 0; i < numRender; i++)
					{
						onscreen.preRender(glcontext, i, mw, defaultState);
						context.getRenderCore().render(glcontext, context, mw, defaultState);
					}
				}
				else
				{
					context.getRenderCore().render(glcontext, context, mw, defaultState);
				}
				// Extra nodes are drawn after the scene, with alpha blending enabled in the state
				// they receive.
				defaultState = context.getRenderer().setBlendOn(defaultState, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
				for (C3DNode node : nodes)
				{
					node.renderNode(glcontext, context, mw, defaultState);
				}

				if (selectedOut)
				{
					// glFinish makes drawing complete before the color buffer is read; the
					// downsample FBO is null when no samples are used.
					glcontext.glFinish();
					fbo.grabColorBuffer(glcontext, targetBuffer, fsaaDownsampleFbo);
				}
				aGLTarget.directUnbind(glcontext, context);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			LOG.warning(host.toString(), e);
		}
		finally
		{
			// The size is restored only if it was saved, which happens only for a multi-pass
			// on-screen host.
			if (w2 != 0 && h2 != 0 && host instanceof C3DOnscreen)
			{
				((C3DOnscreen) host).setSize(w2, h2);
			}
			// Runs even after a failure, so the context is always returned to its default target
			// and its selection and visibility change hints are cleared.
			if (context != null)
			{
				context.setOffscreen(null);
				context.bindDefaultRenderTarget(glcontext);
				context.selectionChanged = false;
				context.getVisibleObjects().setChanged(false);
			}

		}

	}

	/**
	 * Renders a single frame. For several frames it is more efficient to call
	 * multiGetFrameInit, multiGetFrame and multiGetFrameEnd.
	 */
	public RGBA8Frame getFrame(IC3DRenderHost host, C3DNode... nodes)
	{
		multiGetFrameInit(host);
		RGBA8Frame ret = multiGetFrame(host, nodes);
		multiGetFrameEnd(host);
		return ret;
	}

	/**
	 * Prepare to get multiple frames, e.g. with different
	 * {@link C3DViewFlag}-filters.
	 */
	public void multiGetFrameInit(IC3DRenderHost host)
	{
		viewport = host.getC3DContext().getViewport();
	}

	/**
	 * Get {@link RGBA8Frame} from the render host.
	 * Only call between {@link C3DFrameRenderer#multiGetFrameInit(IC3DRenderHost) init(...)} and
	 * {@link C3DFrameRenderer#multiGetFrameEnd(IC3DRenderHost) end(...)}.
	 */
	public RGBA8Frame multiGetFrame(IC3DRenderHost host, C3DNode... nodes)
	{
		host.getC3DContext().resetPerRenderPassVars();

		// rendered twice, the second pass is grabbed
		doRedraw(host, nodes);
		doRedraw(host, nodes);
		return new RGBA8Frame(dimension.x, dimension.y, 1, targetBuffer);
	}

	/**
	 * End getting multiple frames. Restores the viewport saved at init.
	 */
	public void multiGetFrameEnd(IC3DRenderHost host)
	{
		C3DContext ctx = host.getC3DContext();
		// Needs a prior multiGetFrameInit, whose saved viewport is restored here after the render
		// core drops context-specific data.
		ctx.getRenderCore().disposeContextSpecifcData(ctx);

		ctx.setViewport(host.getGL(), viewport);
	}

	public void multiGetCubeFramesInit(IC3DRenderHost host)
	{
		multiGetFrameInit(host);
	}

	public RGBA8Frame[] multiGetCubeFrames(IC3DRenderHost host, StereoMode stereoMode, int stripe_number, C3DNode... nodes)
	{
		C3DContext ctx = host.getC3DContext();
		GL4 gl = host.getGL();
		// 6 cube faces, or 12 when two eyes are rendered: left eyes at 0-5, right eyes at 6-11.
		RGBA8Frame[] results = new RGBA8Frame[stereoMode == StereoMode.NONE ? 6 : 12];

		C3DCameras.Camera cam = ctx.getCamera();
		Vector3D tw0, tw;
		tw0 = new Vector3D(cam.getTranslateWC());
		// Half the eye separation along x, rotated by the camera's yaw; the eyes end up at tw0 ±
		// d, 0.064 apart.
		Vector3D d0 = new Vector3D(0.032, 0, 0);
		Vector3D d = new Vector3D();
		tw = new Vector3D();
		Matrix4x4 rr = new Matrix4x4();

		// RGB scratch buffer for copying stripe pixels.
		byte[] pixel = new byte[3];
		for (int i = 0; i < 6; i++)
		{
			cam.setRotation(ROTATIONS[i]);
			ctx.resetPerRenderPassVars();

			// Every face starts with this redraw; later redraws overwrite targetBuffer before any
			// result is taken.
			doRedraw(host, nodes);

			if (stereoMode == StereoMode.NONE)
			{
				// render twice, the second pass is grabbed
				doRedraw(host, nodes);
				results[i] = new RGBA8Frame(dimension.x, dimension.y, 1, targetBuffer);
			}

			else if (stereoMode == StereoMode.SIMPLE_OFFSET)
			{
				// render left eye
				float ry = MathUtilities.deg2rad(cam.getRotation().c[1]);
				rr.setIdentity();
				rr.rotate(ry, 0, 1, 0);
				rr.multiply3v(d0, d);
				tw0.add(d, tw);
				cam.setTranslate(tw);
				doRedraw(host, nodes);
				results[i] = new RGBA8Frame(dimension.x, dimension.y, 1, targetBuffer);

				// render right eye
				tw0.sub(d, tw);
				cam.setTranslate(tw);
				doRedraw(host, nodes);
				results[6 + i] = new RGBA8Frame(dimension.x, dimension.y, 1, targetBuffer);
			}
			else if (stereoMode == StereoMode.STRIPE_RENDERING)
			{
				// Each stripe is sway pixels wide and 90/stripe_number degrees across, e.g. 1024
				// px and 16 stripes give 64 px and 5.625°, so all stripes together span the 90°
				// face.
				final int sway = (int) dimension.x / stripe_number;
				// Faces 4 and 5 are the X-rotated top and bottom of ROTATIONS; their stripes sweep
				// four times the angle, hence four times the grabs.
				final boolean sideview = i == 5 || i == 4;
				final float rx = cam.getRotation().c[0];
				final float ry0 = MathUtilities.deg2rad(cam.getRotation().c[1]);
				UIRectangle rect = new UIRectangle(UIVector.ZERO, UIVector.fromGL(sway, dimension.y));
				final float angle = 90.0f / stripe_number;
				cam.setAngleOfView(angle);
				ByteBuffer tmpFrameBuffer = ByteBuffer.wrap(new byte[sway * dimension.y * 4]);
				final float s = MathUtilities.deg2rad(angle);

				final int grabsPerEye = stripe_number * (sideview ? 4 : 1); // omni directional grab

				for (int eye = 0; eye < 2; eye++)
				{
					if (sideview)
					{
						results[i + 6 * eye] = new RGBA8Frame(dimension.x, dimension.y, 1);
					}

					for (int slot = 0; slot < grabsPerEye; slot++)
					{
						// Centres the slots on the face: with 16 slots, slot 0 sits at (0.5 - 8) *
						// s = -7.5 stripe angles and slot 15 at +7.5.
						float alpha = (slot + 0.5f - grabsPerEye / 2) * s;

						rr.setIdentity();
						rr.rotate(ry0 + alpha, 0, 1, 0);
						rr.multiply3v(d0, d);

						cam.setRotation(new Vector3Df(rx, MathUtilities.rad2deg(ry0 + alpha), 0));
						if (eye == 0)
						{
							tw0.add(d, tw);
						}
						else
						{
							tw0.sub(d, tw);
						}
						cam.setTranslate(tw);
						if (sideview)
						{
							// different viewport rendering for top and bottom results
							rect = new UIRectangle(UIVector.fromGL(0, rect.getPos().getGL().y()), rect.getSize());
							// Each top/bottom stripe is drawn at the left edge without a full
							// grab; only that rectangle is then read into tmpFrameBuffer. The
							// background is cleared only for slot 0.
							doRedraw(host, rect, slot == 0, false, null, nodes);

							gl.glFinish();
							Rectangle2f frect = rect.getGL();
							Vector2Df fpos = frect.topLeft();
							int[] aRect = new int[] { (int) fpos.x(), (int) fpos.y(), (int) frect.getWidth(), (int) frect.getHeight() };
							fbo.grabColorBuffer(gl, aRect, tmpFrameBuffer, fsaaDownsampleFbo);

							RGBA8Frame tmpFrame = new RGBA8Frame(sway, dimension.y, 1, tmpFrameBuffer);

							// copy the grabbed stripe into one of four destination strips
							int dest_strip = slot / (grabsPerEye / 4);
							int source_pos = (slot - dest_strip * (grabsPerEye / 4)) * sway;
							int dest_x = 0;
							int dest_y = 0;

							for (int x = 0; x < sway; x++)
							{
								int cx = source_pos + x;
								// Each column becomes a triangle, copying cx rows in the left half
								// and dimension.x - cx rows in the right half. The four cases turn
								// the four strips' triangles onto the four edges of the face,
								// meeting in the centre.
								if (cx < dimension.x / 2)
								{
									for (int y = 0; y < cx; y++)
									{
										tmpFrame.getRGB(x, y, 0, pixel);
										switch (dest_strip)
										{
											case 0:
												dest_x = y;
												dest_y = cx;
												break;
											case 1:
												dest_x = cx;
												dest_y = dimension.y - y - 1;
												break;
											case 2:
												dest_x = dimension.y - y - 1;
												dest_y = dimension.x - cx - 1;

												break;
											case 3:
												dest_x = dimension.x - cx - 1;
												dest_y = y;

												break;
										}

										results[i + 6 * eye].setRGB(dest_x, dest_y, 0, pixel);
									}

								}
								else
								{
									for (int y = 0; y < dimension.x - cx; y++)
									{
										tmpFrame.getRGB(x, y, 0, pixel);
										switch (dest_strip)
										{
											case 0:
												dest_x = y;
												dest_y = cx;
												break;
											case 1:
												dest_x = cx;
												dest_y = dimension.y - y - 1;
												break;
											case 2:
												dest_x = dimension.y - y - 1;
												dest_y = dimension.x - cx - 1;

												break;
											case 3:
												dest_x = dimension.x - cx - 1;
												dest_y = y;

												break;
										}
										results[i + 6 * eye].setRGB(dest_x, dest_y, 0, pixel);
									}
								}
							}
						}
						else
						{
							// Horizontal stripes land at x = (stripe_number - slot - 1) * sway, so
							// slot 0 is rightmost. Since only slot 0 clears, stripes accumulate
							// and the last grab holds all of them.
							rect = new UIRectangle(UIVector.fromGL((stripe_number - slot - 1) * sway, rect.getPos().getGL().y()), rect.getSize());
							doRedraw(host, rect, slot == 0, true, null, nodes);
						}
					}

					if (!sideview)
					{
						results[i + 6 * eye] = new RGBA8Frame(dimension.x, dimension.y, 1, targetBuffer);
					}
				}
			}
		}

		return results;
	}

	public void multiGetCubeFramesEnd(IC3DRenderHost host)
	{
		multiGetFrameEnd(host);
	}

	public boolean isDisposed()
	{
		// frame is nulled only by dispose.
		if (frame == null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void dispose()
	{
		if (!isDisposed())
		{
			// Without any redraw, no FBO exists and nothing is handed to a context.
			if (createdInContext != null)
			{
				createdInContext.dispose(fboHandle);
				if (fsaaDownsampleFbo != null)
				{
					createdInContext.dispose(fsaaDownsampleFboHandle);
				}
			}
			fsaaDownsampleFboHandle = null;
			fboHandle = null;
			frame = null;

		}
	}

	public Frame getFrame()
	{
		return frame;
	}

	// cube map face rotations
	private final static Vector3Df[] ROTATIONS = new Vector3Df[] {
			// horizontal faces
			AbstractC3DRenderer.ROT_ZERO,
			AbstractC3DRenderer.ROT_Y90P, AbstractC3DRenderer.ROT_Y180P, AbstractC3DRenderer.ROT_Y270P,
			// top and bottom
			AbstractC3DRenderer.ROT_X90P, AbstractC3DRenderer.ROT_X90N };
}
