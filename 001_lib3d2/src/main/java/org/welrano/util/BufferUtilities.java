package org.welrano.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * NIO buffer helpers.
 */
public final class BufferUtilities {

	private BufferUtilities() {
	}

	/**
	 * A direct buffer in the platform's native byte order, as OpenGL expects it.
	 */
	public static ByteBuffer allocateDirect(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}
}
