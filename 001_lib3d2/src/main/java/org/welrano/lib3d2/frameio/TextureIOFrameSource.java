/*
 * Loads a single still image through JOGL's TextureIO and exposes it as one Frame for any
 * requested time. Opening a file or stream builds a Still, which submits itself to the READER
 * thread and blocks until its call method returns the frame. Uncompressed RGB or RGBA byte data is
 * wrapped directly. Anything else is uploaded as a texture into a shared 16x16 off-screen context
 * and read back as 8-bit RGB or RGBA. Because the Still constructors all go through that one
 * thread, their loads run one after another and never use the off-screen context at the same time.
 */
package org.welrano.lib3d2.frameio;

import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.media.opengl.GL4;
import javax.media.opengl.GLException;
import javax.media.opengl.GLProfile;

import org.welrano.lib3d2.C3DOffscreen;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.rcp.IDUtilities;
import org.welrano.rcp.Log;
import org.welrano.util.TextUtilities;
import org.welrano.video.Activator;
import org.welrano.video.Frame;
import org.welrano.video.IFrameSource;
import org.welrano.video.IStillFrameSource;
import org.welrano.video.RGB8Frame;
import org.welrano.video.RGBA8Frame;

public class TextureIOFrameSource implements IStillFrameSource {

	static final Log log = Activator.getDefault().log;

	/**
	 * A single worker thread, so loads started by the Still constructors run strictly one after
	 * another.
	 */
	static final ExecutorService READER = Executors.newSingleThreadExecutor();

	/**
	 * Created by getOffscreen on the first load that needs the GL read-back path, then reused by
	 * every later load.
	 */
	private static C3DOffscreen OFFSCREEN = null;

	// state fields
	private Still still;
	/**
	 * Ranking value that is only stored and returned by the merit accessors; nothing else in this
	 * class reads it.
	 */
	private double merit;

	private static final String[] PIXMAP_EXTENSIONS = { "dds", "tga", "sgi" };

	public TextureIOFrameSource() {
	}

	// IFrameSource

	@Override
	public void open(File f) throws IOException {
		// Blocks until the image is fully decoded. If loading fails, the previous still stays in
		// place, because the assignment only happens after the constructor returns.
		still = new Still(f);
	}

	@Override
	public void open(InputStream stream, String name) throws IOException {
		still = new Still(stream, name);
	}

	@Override
	public void close() {
		still = null;
	}

	@Override
	public int getDimI() {
		return still.frame.dimI;
	}

	@Override
	public int getDimJ() {
		return still.frame.dimJ;
	}

	@Override
	public int getDimK() {
		return still.frame.dimK;
	}

	@Override
	public Frame getFrame(double time) {
		// The time argument is ignored: the same decoded frame comes back for every time, which
		// matches the one-second, one-frame-per-second nominal values below.
		return still.frame;
	}

	@Override
	public String getId() {
		return IDUtilities.id(getClass());
	}

	@Override
	public int getNominalLengthInMillis() {
		return 1000; // one second
	}

	@Override
	public float getNominalFramesPerSecond() {
		return 1f; // 1 frame per second
	}

	/**
	 * Synchronized so that two concurrent first calls cannot create two contexts. The 16x16 size
	 * does not matter because textures are read back with glGetTexImage, not rendered.
	 */
	static synchronized C3DOffscreen getOffscreen() {
		if (OFFSCREEN == null) {
			// Off-screen context size is minimal--only used for TextureIO
			OFFSCREEN = new C3DOffscreen(null, 16, 16);
		}
		return OFFSCREEN;
	}

	/**
	 * Reads one integer of GL state through a one-element array; used to save pixel-pack settings
	 * before they are overwritten.
	 */
	static int glGetInteger(GL4 gl, int paramName) {
		int[] val = new int[1];
		gl.glGetIntegerv(paramName, val, 0);
		return val[0];
	}

	static int glGetTexLevelParameteri(GL4 gl, int target, int level, int pname) {
		int[] val = new int[1];
		gl.glGetTexLevelParameteriv(target, 0, pname, val, 0);
		return val[0];
	}

	/**
	 * Returns the shared array itself, not a copy, so a caller that writes into it changes what
	 * later callers see.
	 */
	public static String[] getPixmapExtensions() {
		return PIXMAP_EXTENSIONS;
	}

	@Override
	public double getMerit() {
		return merit;
	}

	@Override
	public void setMerit(double merit) {
		this.merit = merit;
	}

	@Override
	public IFrameSource newSourceInstance() {
		return new TextureIOFrameSource();
	}

	/**
	 * Represents a single still image.
	 */
	public static class Still implements Callable<Frame> {

		/**
		 * Load texture from file on the reader thread, waiting for the result.
		 */
		public Still(final File file) throws IOException {
			this.file = file;
			stream = null;
			extension = getExtension(file.getName());
			try {
				frame = READER.submit(this).get();
				// Only file loads get a memory-tracker label, which is the absolute path; stream
				// loads leave the frame unlabeled.
				frame.setMemoryTrackerLabel(file.getAbsolutePath());
			} catch (Throwable t) {
				// Every failure surfaces as an IOException with the original as its cause. This
				// includes the ExecutionException that wraps anything thrown in call, and an
				// interruption while waiting.
				throw new IOException(t);
			}
		}

		/**
		 * Load texture stream on the reader thread, waiting for the result.
		 *
		 * @param fileName
		 *            the file name to determine texture extension from.
		 * @throws IOException
		 *             if loading fails
		 */
		public Still(final InputStream stream, final String fileName) throws IOException {
			file = null;
			this.stream = stream;
			extension = getExtension(fileName);
			try {
				frame = READER.submit(this).get();
			} catch (Throwable t) {
				throw new IOException(t);
			}
		}

		private static String getExtension(final String file) {
			// Lower-cased so that, for example, "IMAGE.DDS" yields "dds". A name without an
			// extension yields null instead of an empty suffix.
			final String subExt = TextUtilities.getFileExtensionWithoutDot(file).toLowerCase();
			return subExt.isEmpty() ? null : subExt;
		}

		/**
		 * The actual image loading. Runs on the reader thread.
		 */
		@Override
		public Frame call() throws Exception {
			// JOGL needs a profile to choose the pixel format; the offscreen context has the default one.
			final TextureData data = (file != null) ? TextureIO.newTextureData(GLProfile.getDefault(), file, false, extension)
					: TextureIO.newTextureData(GLProfile.getDefault(), stream, false, extension);

			// Uncompressed RGB/RGBA data can be wrapped directly without a GL context
			if (!data.isDataCompressed()) {
				// Borders are counted on both sides, so a 256-pixel-wide image with a 1-pixel
				// border becomes a 258-pixel-wide frame.
				final int width = data.getWidth() + 2 * data.getBorder();
				final int height = data.getHeight() + 2 * data.getBorder();
				final int pixelFormat = data.getPixelFormat();
				// When the data has no single buffer, the pixels are taken from its first mipmap
				// level.
				final Buffer _data = data.getBuffer() == null ? data.getMipmapData()[0] : data.getBuffer();
				// Only byte buffers whose pixel format is exactly GL_RGB or GL_RGBA are wrapped
				// here. Any other layout falls through to the GL read-back below.
				if (_data instanceof ByteBuffer) {
					Frame f = null;
					switch (pixelFormat) {
					case GL4.GL_RGB:
						f = new RGB8Frame(width, height, 1, (ByteBuffer) _data);
						break;

					case GL4.GL_RGBA:
						f = new RGBA8Frame(width, height, 1, (ByteBuffer) _data);
						break;
					}
					if (f != null) {
						data.flush();
						return f;
					}
				}
			}

			// The finally block releases the off-screen context on every exit, including the
			// GLException and IOException thrown below.
			try {
				getOffscreen().makeContextCurrent();
				final Texture texture = TextureIO.newTexture(data);
				// A texture with any other target is destroyed before the exception, so it does
				// not stay allocated in the shared context.
				if (texture.getTarget() != GL4.GL_TEXTURE_2D) {
					texture.destroy(getOffscreen().getGL());
					throw new GLException("Only GL_TEXTURE_2D textures are supported");
				}

				final GL4 gl = getOffscreen().getGL();

				// Fetch texture parameters
				texture.bind(gl);
				// Format and size are queried from level 0 of the bound texture after upload, so
				// compressed images are described by what GL actually stored.
				final int internalFormat = glGetTexLevelParameteri(gl, GL4.GL_TEXTURE_2D, 0, GL4.GL_TEXTURE_INTERNAL_FORMAT);
				final int width = glGetTexLevelParameteri(gl, GL4.GL_TEXTURE_2D, 0, GL4.GL_TEXTURE_WIDTH);
				final int height = glGetTexLevelParameteri(gl, GL4.GL_TEXTURE_2D, 0, GL4.GL_TEXTURE_HEIGHT);

				final int border = 0;
				int components = 0;
				int format = 0;
				// Maps each accepted internal format to the 8-bit layout glGetTexImage should
				// return. The plain RGB formats, BGR and RGB DXT1 become RGB; the RGBA formats,
				// BGRA and the alpha-carrying DXT variants become RGBA.
				switch (internalFormat) {
				case GL4.GL_RGB:
				case GL4.GL_RGB8:
				case GL4.GL_BGR:
				case GL4.GL_COMPRESSED_RGB_S3TC_DXT1_EXT:
					components = 3;
					format = GL4.GL_RGB;
					break;

				case GL4.GL_RGBA:
				case GL4.GL_RGBA8:
				case GL4.GL_BGRA:
				case GL4.GL_COMPRESSED_RGBA_S3TC_DXT1_EXT:
				case GL4.GL_COMPRESSED_RGBA_S3TC_DXT3_EXT:
				case GL4.GL_COMPRESSED_RGBA_S3TC_DXT5_EXT:
					components = 4;
					format = GL4.GL_RGBA;
					break;

				default:
					texture.destroy(gl);
					throw new IOException("Unsupported texture internal format 0x" + Integer.toHexString(internalFormat));
				}

				// Pack state is saved and then set to tight packing so rows are written back to
				// back. With GL's default alignment of 4, a 5-pixel RGB row of 15 bytes would be
				// padded to 16 and no longer fit the buffer sized below.
				final int oldAlign = glGetInteger(gl, GL4.GL_PACK_ALIGNMENT);
				final int oldRowLength = glGetInteger(gl, GL4.GL_PACK_ROW_LENGTH);
				final int oldSkipRows = glGetInteger(gl, GL4.GL_PACK_SKIP_ROWS);
				final int oldSkipPixels = glGetInteger(gl, GL4.GL_PACK_SKIP_PIXELS);
				final int oldSwapBytes = glGetInteger(gl, GL4.GL_PACK_SWAP_BYTES);
				gl.glPixelStorei(GL4.GL_PACK_ALIGNMENT, 1);
				gl.glPixelStorei(GL4.GL_PACK_ROW_LENGTH, 0);
				gl.glPixelStorei(GL4.GL_PACK_SKIP_ROWS, 0);
				gl.glPixelStorei(GL4.GL_PACK_SKIP_PIXELS, 0);
				gl.glPixelStorei(GL4.GL_PACK_SWAP_BYTES, GL4.GL_FALSE);

				// Read texture image
				final int dstStride = (width + 2 * border) * (height + 2 * border) * components;
				// Exact byte count for the tightly packed level-0 image; border is 0, so its terms
				// add nothing. For example, 512 x 256 RGBA gives 512 * 256 * 4 = 524288 bytes.
				final ByteBuffer pixels = C3DUtilities.newByteBuffer(dstStride);
				gl.glGetTexImage(GL4.GL_TEXTURE_2D, 0, format, GL4.GL_UNSIGNED_BYTE, pixels);

				// Restored so that later users of the shared context get back their own pack
				// settings instead of the tight packing set above.
				gl.glPixelStorei(GL4.GL_PACK_ALIGNMENT, oldAlign);
				gl.glPixelStorei(GL4.GL_PACK_ROW_LENGTH, oldRowLength);
				gl.glPixelStorei(GL4.GL_PACK_SKIP_ROWS, oldSkipRows);
				gl.glPixelStorei(GL4.GL_PACK_SKIP_PIXELS, oldSkipPixels);
				gl.glPixelStorei(GL4.GL_PACK_SWAP_BYTES, oldSwapBytes);
				// The texture is no longer needed once its pixels are in the buffer; destroying it
				// frees the GL object in the shared context.
				texture.destroy(gl);
				Frame f;
				// components is always 3 or 4 here, because the format switch above throws for
				// anything else.
				switch (components) {
				case 3:
					f = new RGB8Frame(width + 2 * border, height + 2 * border, 1, pixels);
					break;

				default:
				case 4:
					f = new RGBA8Frame(width + 2 * border, height + 2 * border, 1, pixels);
					break;
				}
				return f;
			} finally {
				getOffscreen().releaseContext();
			}
		}

		private final File file;
		private final InputStream stream;
		private final String extension;

		public final Frame frame;
	}
}
