package org.welrano.video;

/**
 * A frame source reading a single still image, the same frame at any time.
 */
public interface IStillFrameSource extends IFrameSource {
}
