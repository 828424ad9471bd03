package org.welrano.video;

import java.nio.ByteBuffer;

/**
 * Three bytes per pixel: red, green, blue.
 */
public class RGB8Frame extends Frame {

	public RGB8Frame(int dimI, int dimJ) {
		this(dimI, dimJ, 1, ByteBuffer.allocate(dimI * dimJ * 3));
	}

	/**
	 * Wraps pixels without copying, so later writes to the buffer show in the frame.
	 */
	public RGB8Frame(int dimI, int dimJ, int dimK, ByteBuffer pixels) {
		super(dimI, dimJ, dimK, 3, pixels);
	}

	/**
	 * A copy of frame converted to RGB; alpha is dropped.
	 */
	public RGB8Frame(Frame frame) {
		this(frame.dimI, frame.dimJ, frame.dimK, ByteBuffer.allocate(frame.dimI * frame.dimJ * frame.dimK * 3));
		for (int k = 0; k < dimK; k++)
			for (int j = 0; j < dimJ; j++)
				for (int i = 0; i < dimI; i++)
					setARGB(i, j, k, frame.getARGB(i, j, k));
	}

	@Override
	int getARGB(int i, int j, int k) {
		int p = index(i, j, k);
		return 0xFF000000 | (pixels.get(p) & 0xFF) << 16 | (pixels.get(p + 1) & 0xFF) << 8 | pixels.get(p + 2) & 0xFF;
	}

	@Override
	void setARGB(int i, int j, int k, int argb) {
		int p = index(i, j, k);
		pixels.put(p, (byte) (argb >> 16));
		pixels.put(p + 1, (byte) (argb >> 8));
		pixels.put(p + 2, (byte) argb);
	}

	@Override
	Frame blank(int dimI, int dimJ, int dimK) {
		return new RGB8Frame(dimI, dimJ, dimK, ByteBuffer.allocate(dimI * dimJ * dimK * 3));
	}
}
