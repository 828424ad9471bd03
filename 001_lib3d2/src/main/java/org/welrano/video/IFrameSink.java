package org.welrano.video;

import java.io.IOException;

/**
 * Writes frames; close finishes the output.
 */
public interface IFrameSink extends AutoCloseable {

	void setFrame(Frame frame) throws IOException;

	@Override
	void close() throws IOException;
}
