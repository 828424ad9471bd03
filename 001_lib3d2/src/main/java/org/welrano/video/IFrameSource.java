package org.welrano.video;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads frames from a file or stream: open, then getFrame for a time, then close.
 */
public interface IFrameSource {

	void open(File file) throws IOException;

	/**
	 * @param name
	 *            the stream's file name, which tells its format
	 */
	void open(InputStream stream, String name) throws IOException;

	void close();

	int getDimI();

	int getDimJ();

	int getDimK();

	/**
	 * The frame shown at time seconds.
	 */
	Frame getFrame(double time);

	String getId();

	int getNominalLengthInMillis();

	float getNominalFramesPerSecond();

	/**
	 * How well this source suits its files; of several sources for one format the highest merit
	 * is taken.
	 */
	double getMerit();

	void setMerit(double merit);

	/**
	 * A new unopened source of the same kind.
	 */
	IFrameSource newSourceInstance();
}
