package org.welrano.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.swt.graphics.ImageData;
import org.junit.Test;

public class FrameTest {

	@Test
	public void grabbedFrameWrittenToPngReadsBackUpright() throws Exception {
		// as C3DFileGrabber does: an RGBA frame in GL row order (row 0 at the bottom) saved as RGB
		RGBA8Frame grabbed = new RGBA8Frame(3, 2, 1);
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++) {
				grabbed.setRGB(i, j, 0, new byte[] { (byte) (40 * i), (byte) (100 * j), (byte) 200 });
				grabbed.setAlpha(i, j, 0, 255);
			}
		File file = File.createTempFile("frame", ".png");
		file.deleteOnExit();
		try (IFrameSink sink = FrameSourceSinkRegistry.newSink(file)) {
			sink.setFrame(new RGB8Frame(grabbed));
		}
		BufferedImage image = ImageIO.read(file);
		assertEquals(3, image.getWidth());
		assertEquals(2, image.getHeight());
		for (int j = 0; j < 2; j++)
			for (int i = 0; i < 3; i++)
				assertEquals(40 * i << 16 | 100 * j << 8 | 200, image.getRGB(i, 1 - j) & 0xFFFFFF);
		assertTrue(Arrays.asList(StillFrameStreamSink.getPixmapExtensions()).containsAll(Arrays.asList("png", "jpg")));
	}

	@Test
	public void imagesAreFlippedIntoAndOutOfFramesWithAlpha() {
		BufferedImage image = new BufferedImage(2, 3, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xFFFF0000); // top left: red
		image.setRGB(1, 2, 0x400000FF); // bottom right: translucent blue
		Frame frame = Frame.newFrame(image);
		assertTrue(frame instanceof RGBA8Frame);
		byte[] rgb = new byte[3];
		frame.getRGB(0, 2, 0, rgb);
		assertEquals((byte) 255, rgb[0]);
		assertEquals(0x40, ((RGBA8Frame) frame).getAlpha(1, 0, 0));
		// setPixels takes image rows the same way and counts as a change
		int mod = frame.getModCount();
		image.setRGB(1, 0, 0xFF00FF00);
		frame.setPixels(1, 0, 1, 1, image);
		frame.getRGB(1, 2, 0, rgb);
		assertEquals((byte) 255, rgb[1]);
		assertTrue(frame.getModCount() != mod);
		ImageData data = frame.toImageData();
		assertEquals(0xFF0000, data.getPixel(0, 0));
		assertEquals(0x40, data.getAlpha(1, 2));
		// flipJ gives a new frame; the original stays
		frame.flipJ().getRGB(0, 0, 0, rgb);
		assertEquals((byte) 255, rgb[0]);
		frame.getRGB(0, 0, 0, rgb);
		assertEquals(0, rgb[0]);
	}
}
