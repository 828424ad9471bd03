package org.welrano.video;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;

/**
 * A block of pixels, dimI wide, dimJ high and dimK deep, pixelSize bytes each. Pixel (i, j, k)
 * starts at byte ((k * dimJ + j) * dimI + i) * pixelSize of pixels. Rows run bottom-up as in
 * OpenGL: j = 0 is the bottom row, so a frame read with glReadPixels or uploaded with
 * glTexImage is upright, and images (row 0 at the top) are flipped on the way in and out.
 */
public abstract class Frame {

	public final int dimI;
	public final int dimJ;
	public final int dimK;
	public final int pixelSize;
	/**
	 * The pixel data.
	 */
	public ByteBuffer pixels;

	int modCount;
	private String label;

	Frame(int dimI, int dimJ, int dimK, int pixelSize, ByteBuffer pixels) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.dimK = dimK;
		this.pixelSize = pixelSize;
		this.pixels = pixels;
	}

	/**
	 * Byte offset of pixel (i, j, k) in pixels.
	 */
	final int index(int i, int j, int k) {
		return ((k * dimJ + j) * dimI + i) * pixelSize;
	}

	/**
	 * Pixel (i, j, k) as non-premultiplied 0xAARRGGBB.
	 */
	abstract int getARGB(int i, int j, int k);

	abstract void setARGB(int i, int j, int k, int argb);

	/**
	 * A new zeroed frame of the same kind.
	 */
	abstract Frame blank(int dimI, int dimJ, int dimK);

	public static boolean isPOT(int v) {
		return v > 0 && (v & (v - 1)) == 0;
	}

	/**
	 * The power of two nearest to v, the larger one on a tie: 100 gives 128, 80 gives 64.
	 */
	public static int closestPot(int v) {
		int lower = Integer.highestOneBit(v);
		if (lower == v) {
			return v;
		}
		int upper = lower << 1;
		return v - lower < upper - v ? lower : upper;
	}

	/**
	 * An RGBA8Frame if the image has alpha, an RGB8Frame otherwise.
	 */
	public static Frame newFrame(BufferedImage image) {
		int w = image.getWidth();
		int h = image.getHeight();
		Frame frame = image.getColorModel().hasAlpha() ? new RGBA8Frame(w, h) : new RGB8Frame(w, h);
		frame.setPixels(0, 0, w, h, image);
		return frame;
	}

	/**
	 * An RGBA8Frame if the image has any transparency (alpha, mask or transparent pixel), an
	 * RGB8Frame otherwise. Pixels equal to the transparent pixel get alpha 0.
	 */
	public static Frame newFrame(ImageData data) {
		boolean alpha = data.getTransparencyType() != SWT.TRANSPARENCY_NONE;
		Frame frame = alpha ? new RGBA8Frame(data.width, data.height) : new RGB8Frame(data.width, data.height);
		ImageData mask = data.maskData != null ? data.getTransparencyMask() : null;
		for (int y = 0; y < data.height; y++) {
			for (int x = 0; x < data.width; x++) {
				int pixel = data.getPixel(x, y);
				RGB rgb = data.palette.getRGB(pixel);
				int a = data.getAlpha(x, y);
				if (pixel == data.transparentPixel || (mask != null && mask.getPixel(x, y) == 0)) {
					a = 0;
				}
				frame.setARGB(x, data.height - 1 - y, 0, a << 24 | rgb.red << 16 | rgb.green << 8 | rgb.blue);
			}
		}
		return frame;
	}

	/**
	 * Layer 0 as a 24-bit image, upright, with alpha data for an RGBA8Frame.
	 */
	public ImageData toImageData() {
		ImageData data = new ImageData(dimI, dimJ, 24, new PaletteData(0xFF0000, 0xFF00, 0xFF));
		boolean alpha = this instanceof RGBA8Frame;
		for (int y = 0; y < dimJ; y++) {
			for (int x = 0; x < dimI; x++) {
				int argb = getARGB(x, dimJ - 1 - y, 0);
				data.setPixel(x, y, argb & 0xFFFFFF);
				if (alpha) {
					data.setAlpha(x, y, argb >>> 24);
				}
			}
		}
		return data;
	}

	/**
	 * Copies the w by h block at (x, y) of the image (row 0 at the top) to the same place in layer
	 * 0 of this frame, so image row y lands in frame row dimJ - 1 - y.
	 */
	public void setPixels(int x, int y, int w, int h, BufferedImage image) {
		int[] row = new int[w];
		for (int r = y; r < y + h; r++) {
			image.getRGB(x, r, w, 1, row, 0, w);
			for (int c = 0; c < w; c++) {
				setARGB(x + c, dimJ - 1 - r, 0, row[c]);
			}
		}
		modCount++;
	}

	/**
	 * Red, green and blue of pixel (i, j, k) into rgb[0..2].
	 */
	public void getRGB(int i, int j, int k, byte[] rgb) {
		int argb = getARGB(i, j, k);
		rgb[0] = (byte) (argb >> 16);
		rgb[1] = (byte) (argb >> 8);
		rgb[2] = (byte) argb;
	}

	/**
	 * A new frame of the same kind, w by h, sampled from this one by nearest neighbour.
	 */
	public Frame scale(int w, int h) {
		Frame result = blank(w, h, dimK);
		byte[] pixel = new byte[pixelSize];
		for (int k = 0; k < dimK; k++) {
			for (int j = 0; j < h; j++) {
				for (int i = 0; i < w; i++) {
					pixels.get(index(i * dimI / w, j * dimJ / h, k), pixel);
					result.pixels.put(result.index(i, j, k), pixel);
				}
			}
		}
		return result;
	}

	/**
	 * A new frame of the same kind with the rows in reverse order; this frame is unchanged.
	 */
	public Frame flipJ() {
		Frame result = blank(dimI, dimJ, dimK);
		byte[] row = new byte[dimI * pixelSize];
		for (int k = 0; k < dimK; k++) {
			for (int j = 0; j < dimJ; j++) {
				pixels.get(index(0, j, k), row);
				result.pixels.put(result.index(0, dimJ - 1 - j, k), row);
			}
		}
		return result;
	}

	/**
	 * Called once the pixels have been uploaded. The pixel data stays: the frames' owners (text
	 * caches, palettes, assets) change and upload them again.
	 */
	public void disposeBuffer() {
	}

	/**
	 * Raised by every change made through this frame's methods.
	 */
	public int getModCount() {
		return modCount;
	}

	public void setMemoryTrackerLabel(String label) {
		this.label = label;
	}

	public String getMemoryTrackerName() {
		return label != null ? label : getClass().getSimpleName();
	}

	public String getMemoryTrackerInfo() {
		return getClass().getSimpleName() + " " + dimI + "x" + dimJ + "x" + dimK;
	}

	/**
	 * Size of the pixel data in bytes.
	 */
	public long getMemoryTrackerSize() {
		return (long) dimI * dimJ * dimK * pixelSize;
	}
}
