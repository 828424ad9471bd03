package org.welrano.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One float per pixel in native byte order, as a GL_R32F texture reads it. As colour, a value is
 * a grey level from 0 (black) to 1 (white).
 */
public class FloatFrame extends Frame {

	public FloatFrame(int dimI, int dimJ, int dimK) {
		super(dimI, dimJ, dimK, 4, ByteBuffer.allocate(dimI * dimJ * dimK * 4).order(ByteOrder.nativeOrder()));
	}

	@Override
	int getARGB(int i, int j, int k) {
		int grey = Math.round(Math.max(0f, Math.min(1f, pixels.getFloat(index(i, j, k)))) * 255f);
		return 0xFF000000 | grey << 16 | grey << 8 | grey;
	}

	@Override
	void setARGB(int i, int j, int k, int argb) {
		pixels.putFloat(index(i, j, k), ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) / (3f * 255f));
	}

	@Override
	Frame blank(int dimI, int dimJ, int dimK) {
		return new FloatFrame(dimI, dimJ, dimK);
	}
}
