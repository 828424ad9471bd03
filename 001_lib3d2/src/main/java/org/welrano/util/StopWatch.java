package org.welrano.util;

import java.util.Locale;

/**
 * Measures wall-clock time from the last start, or from construction.
 */
public class StopWatch {

	private final String name;
	private long start = System.nanoTime();

	public StopWatch(String name) {
		this.name = name;
	}

	public void start() {
		start = System.nanoTime();
	}

	/**
	 * @return "name label: t ms", with the milliseconds since the last start
	 */
	public String toString(String label) {
		return name + " " + label + ": " + String.format(Locale.ROOT, "%.3f", (System.nanoTime() - start) / 1e6) + " ms";
	}
}
