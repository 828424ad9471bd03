/*
 * Receives a Frame through grab; IC3DRenderHost.grab takes one of these.
 */
package org.welrano.lib3d2;

import org.welrano.video.Frame;

public interface IC3DGrabber {
	void grab(Frame frame);
}
