/*
 * Writes one frame to the file through a sink from the frame source/sink registry. An RGBA frame
 * is converted to RGB first, and any failure is logged as a warning with the file path instead of
 * being thrown.
 */
package org.welrano.lib3d2;

import java.io.File;

import org.welrano.video.Frame;
import org.welrano.video.RGB8Frame;
import org.welrano.video.RGBA8Frame;

public class C3DFileGrabber implements IC3DGrabber
{

	private static final org.welrano.rcp.Log log = Activator.getDefault().log;
	private File file;

	public C3DFileGrabber(File file)
	{
		this.file = file;
	}

	@Override
	public void grab(Frame frame)
	{
		try
		{
			if (frame instanceof RGBA8Frame)
			{
				frame = new RGB8Frame(frame);
			}
			try (org.welrano.video.IFrameSink sink = org.welrano.video.FrameSourceSinkRegistry.newSink(file))
			{
				sink.setFrame(frame);
			}
		}
		catch (Exception e)
		{
			log.warning(file.getAbsolutePath(), e);
		}

	}

}
