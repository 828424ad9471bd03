package org.welrano.util;

import java.util.Locale;

import org.eclipse.core.runtime.Platform;

/**
 * The environment the code runs in: operating system, build type and host.
 */
public final class Version {

	public enum OS {
		LINUX, MACOSX, WINDOWS
	}

	public enum Type {
		/** Launched from a development workspace (Eclipse -dev). */
		DEVELOPMENT,
		RELEASE
	}

	private static final OS OS_NAME;
	static {
		String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		OS_NAME = name.startsWith("windows") ? OS.WINDOWS : name.startsWith("mac") ? OS.MACOSX : OS.LINUX;
	}

	private Version() {
	}

	/**
	 * Every OS other than Windows and macOS counts as LINUX.
	 */
	public static OS getOS() {
		return OS_NAME;
	}

	/**
	 * DEVELOPMENT when the Eclipse platform runs in development mode, else RELEASE.
	 */
	public static Type getType() {
		return Platform.isRunning() && Platform.inDevelopmentMode() ? Type.DEVELOPMENT : Type.RELEASE;
	}

	/**
	 * @return true when running outside the Eclipse platform, as a plain Java program
	 */
	public static boolean isStandalone() {
		return !Platform.isRunning();
	}
}
