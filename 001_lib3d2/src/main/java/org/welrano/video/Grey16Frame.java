package org.welrano.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One unsigned 16-bit grey value per pixel in native byte order. As colour, the high byte is the
 * grey level.
 */
public class Grey16Frame extends Frame {

	public Grey16Frame(int dimI, int dimJ, int dimK) {
		super(dimI, dimJ, dimK, 2, ByteBuffer.allocate(dimI * dimJ * dimK * 2).order(ByteOrder.nativeOrder()));
	}

	@Override
	int getARGB(int i, int j, int k) {
		int grey = (pixels.getShort(index(i, j, k)) & 0xFFFF) >>> 8;
		return 0xFF000000 | grey << 16 | grey << 8 | grey;
	}

	@Override
	void setARGB(int i, int j, int k, int argb) {
		int grey = ((argb >> 16 & 0xFF) + (argb >> 8 & 0xFF) + (argb & 0xFF)) / 3;
		pixels.putShort(index(i, j, k), (short) (grey * 257));
	}

	@Override
	Frame blank(int dimI, int dimJ, int dimK) {
		return new Grey16Frame(dimI, dimJ, dimK);
	}
}
