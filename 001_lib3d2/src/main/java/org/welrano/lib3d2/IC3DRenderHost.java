/*
 * Abstracts the surface that renders a C3DContext. It handles redraw requests, width, height and
 * aspect ratio, and keyframe scheduling. It also covers frame grabs with a callback, snapshot
 * settings, and making its GL4 context current and releasing it.
 */
package org.welrano.lib3d2;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.threads.Exec;

public interface IC3DRenderHost extends IC3DOriginProvider {

	void doRedraw(Exec rs);

	void requestRedraw();

	float getWidth();

	float getHeight();

	float getAspectRatio();

	void schedule(KeyFrame keyFrame);

	void grab(IC3DGrabber grabber, Exec callback);

	C3DContext getC3DContext();

	void setSnapshotSettings(C3DContext.SnapshotSettings settings);

	boolean makeContextCurrent();

	GL4 getGL();

	void releaseContext();
}
