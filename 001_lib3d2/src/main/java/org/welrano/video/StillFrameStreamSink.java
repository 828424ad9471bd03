package org.welrano.video;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes each frame as a still image to a stream with an image writer of javax.imageio. The image
 * is upright: frame row 0, the bottom row, becomes the image's last row. RGBA8Frames keep their
 * alpha, which only some formats (PNG) can write.
 */
public class StillFrameStreamSink implements IFrameSink {

	private final ImageWriter writer;
	private final OutputStream out;

	StillFrameStreamSink(ImageWriter writer, OutputStream out) {
		this.writer = writer;
		this.out = out;
	}

	/**
	 * File extensions, without dot and in lower case, of the formats that can store an RGB image.
	 */
	public static String[] getPixmapExtensions() {
		ImageTypeSpecifier rgb = ImageTypeSpecifier.createFromBufferedImageType(BufferedImage.TYPE_INT_RGB);
		return Arrays.stream(ImageIO.getWriterFileSuffixes()).map(String::toLowerCase).distinct().filter(suffix -> {
			Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(suffix);
			return writers.hasNext() && writers.next().getOriginatingProvider().canEncodeImage(rgb);
		}).sorted().toArray(String[]::new);
	}

	@Override
	public void setFrame(Frame frame) throws IOException {
		BufferedImage image = new BufferedImage(frame.dimI, frame.dimJ, frame instanceof RGBA8Frame ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < frame.dimJ; y++)
			for (int x = 0; x < frame.dimI; x++)
				image.setRGB(x, y, frame.getARGB(x, frame.dimJ - 1 - y, 0));
		try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(stream);
			writer.write(image);
		}
	}

	@Override
	public void close() throws IOException {
		writer.dispose();
		out.close();
	}
}
