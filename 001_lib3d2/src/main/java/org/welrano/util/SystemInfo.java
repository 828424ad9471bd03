package org.welrano.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * System facts that OpenGL does not report.
 */
public final class SystemInfo {

	/**
	 * Refresh counter of the system information. A viewer increments it before it reads the tree
	 * again; values cached under an older generation are then recomputed.
	 */
	public static volatile int generation;

	private static final Path DRM_DEVICE = Path.of("/sys/class/drm/card0/device");

	private SystemInfo() {
	}

	/**
	 * @return free video memory in bytes, or -1 if unknown. Only the Linux amdgpu driver reports
	 *         it, for the first graphics card.
	 */
	public static long getFreeGPUMemory() {
		long total = getTotalGPUMemory();
		long used = readLong("mem_info_vram_used");
		return total < 0 || used < 0 ? -1 : total - used;
	}

	/**
	 * @return dedicated video memory in bytes, or -1 if unknown; see {@link #getFreeGPUMemory()}
	 */
	public static long getTotalGPUMemory() {
		return readLong("mem_info_vram_total");
	}

	private static long readLong(String file) {
		try {
			return Long.parseLong(Files.readString(DRM_DEVICE.resolve(file)).trim());
		} catch (IOException | NumberFormatException e) {
			return -1;
		}
	}
}
