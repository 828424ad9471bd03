package org.welrano.video;

import java.nio.ByteBuffer;

/**
 * Four bytes per pixel: red, green, blue, alpha.
 */
public class RGBA8Frame extends Frame {

	public RGBA8Frame(int dimI, int dimJ) {
		this(dimI, dimJ, 1);
	}

	public RGBA8Frame(int dimI, int dimJ, int dimK) {
		this(dimI, dimJ, dimK, ByteBuffer.allocate(dimI * dimJ * dimK * 4));
	}

	/**
	 * Wraps pixels without copying, so later writes to the buffer show in the frame.
	 */
	public RGBA8Frame(int dimI, int dimJ, int dimK, ByteBuffer pixels) {
		super(dimI, dimJ, dimK, 4, pixels);
	}

	/**
	 * A copy of frame converted to RGBA; frames without alpha become opaque.
	 */
	public RGBA8Frame(Frame frame) {
		this(frame.dimI, frame.dimJ, frame.dimK);
		for (int k = 0; k < dimK; k++)
			for (int j = 0; j < dimJ; j++)
				for (int i = 0; i < dimI; i++)
					setARGB(i, j, k, frame.getARGB(i, j, k));
	}

	/**
	 * Sets every byte, alpha included, to 0.
	 */
	public void clear() {
		pixels.put(0, new byte[pixels.capacity()]);
		modCount++;
	}

	public int getAlpha(int i, int j, int k) {
		return pixels.get(index(i, j, k) + 3) & 0xFF;
	}

	/**
	 * Keeps the low 8 bits of alpha.
	 */
	public void setAlpha(int i, int j, int k, int alpha) {
		pixels.put(index(i, j, k) + 3, (byte) alpha);
		modCount++;
	}

	/**
	 * Sets red, green and blue from rgb[0..2]; alpha is unchanged.
	 */
	public void setRGB(int i, int j, int k, byte[] rgb) {
		int p = index(i, j, k);
		pixels.put(p, rgb[0]);
		pixels.put(p + 1, rgb[1]);
		pixels.put(p + 2, rgb[2]);
		modCount++;
	}

	@Override
	int getARGB(int i, int j, int k) {
		int p = index(i, j, k);
		return (pixels.get(p + 3) & 0xFF) << 24 | (pixels.get(p) & 0xFF) << 16 | (pixels.get(p + 1) & 0xFF) << 8 | pixels.get(p + 2) & 0xFF;
	}

	@Override
	void setARGB(int i, int j, int k, int argb) {
		int p = index(i, j, k);
		pixels.put(p, (byte) (argb >> 16));
		pixels.put(p + 1, (byte) (argb >> 8));
		pixels.put(p + 2, (byte) argb);
		pixels.put(p + 3, (byte) (argb >>> 24));
	}

	@Override
	Frame blank(int dimI, int dimJ, int dimK) {
		return new RGBA8Frame(dimI, dimJ, dimK);
	}
}
