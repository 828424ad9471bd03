package org.welrano.video;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;

/**
 * Finds the frame sink for a file by its extension.
 */
public class FrameSourceSinkRegistry {

	/**
	 * A sink writing to file in the format its extension names (png, jpg, ...). The file is
	 * created only when a writer for the format exists.
	 * 
	 * @throws IOException
	 *             if no writer takes the extension, or the file cannot be created
	 */
	public static IFrameSink newSink(File file) throws IOException {
		String name = file.getName();
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
		if (!writers.hasNext()) {
			throw new IOException("No frame sink for " + file);
		}
		return new StillFrameStreamSink(writers.next(), new FileOutputStream(file));
	}
}
