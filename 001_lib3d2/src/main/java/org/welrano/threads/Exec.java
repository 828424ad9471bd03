package org.welrano.threads;

/**
 * How work is handed to another thread.
 */
public enum Exec {
	/** The caller waits until the work has run. */
	SYNC,
	/** The work is queued and the caller continues at once. */
	ASYNC
}
