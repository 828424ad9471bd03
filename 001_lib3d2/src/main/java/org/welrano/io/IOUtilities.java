package org.welrano.io;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Stream and file helpers.
 */
public final class IOUtilities {

	private IOUtilities() {
	}

	/**
	 * Closes in, ignoring null and any IOException.
	 */
	public static void closeWithoutException(Closeable in) {
		if (in == null)
			return;
		try {
			in.close();
		} catch (IOException e) {
			// nothing to do
		}
	}

	/**
	 * Deletes the files in the temporary directory (java.io.tmpdir) whose names start with prefix
	 * and end with suffix, as left behind by File.createTempFile(prefix, suffix). Files that
	 * cannot be deleted, e.g. because another process holds them, are kept.
	 */
	public static void deleteTempFiles(String prefix, String suffix) {
		File[] files = new File(System.getProperty("java.io.tmpdir"))
				.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(suffix));
		if (files != null)
			for (File f : files)
				f.delete();
	}

	/**
	 * Reads in to its end and decodes it with charset. The stream is not closed.
	 */
	public static String readFullyString(InputStream in, Charset charset) throws IOException {
		return new String(in.readAllBytes(), charset);
	}
}
