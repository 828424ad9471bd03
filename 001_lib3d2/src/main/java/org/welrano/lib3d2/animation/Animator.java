/*
 * Timer task that advances a set of key frames on each tick and asks the render host for an
 * asynchronous redraw whenever that tick had frames.
 */
package org.welrano.lib3d2.animation;

import java.util.LinkedHashSet;
import java.util.TimerTask;

import org.welrano.lib3d2.IC3DRenderHost;
import org.welrano.threads.Exec;

/**
 * Periodic animation runner. Allows to schedule {@link KeyFrame}s.
 *
 */
public class Animator extends TimerTask{

	LinkedHashSet<KeyFrame> keyFrames = new LinkedHashSet<KeyFrame>();
	private IC3DRenderHost renderHost;
	
	public Animator(IC3DRenderHost renderHost) {
		this.renderHost = renderHost;
	}
	
	public synchronized void schedule(KeyFrame keyFrame, int duration) {
		final long currentTimeMillis = System.currentTimeMillis();
		// Times are captured before the duplicate check, so scheduling a frame already present
		// restarts its window without adding it again; a new frame is first passed to cancel on
		// every existing frame.
		keyFrame.capture(currentTimeMillis, currentTimeMillis + duration);
		final boolean contains = keyFrames.contains(keyFrame);
		if (contains) {
			return;
		}
		for (KeyFrame existingFrame : keyFrames) {
			existingFrame.cancel(keyFrame);
		}
		keyFrames.add(keyFrame);
	}

	@Override
	public void run() {
		if (isIdle())
			return;
		boolean redraw = false;
		synchronized (this) {
			final LinkedHashSet<KeyFrame> oldFrames = keyFrames;
			redraw = !oldFrames.isEmpty();
			// The set is swapped for a fresh one; frames whose interpolate returns true get
			// finished and are dropped, and the rest carry over.
			keyFrames = new LinkedHashSet<KeyFrame>();
			final long currentTimeMillis = System.currentTimeMillis();
			for (KeyFrame keyFrame : oldFrames) {
				if (keyFrame.interpolate(currentTimeMillis)) {
					keyFrame.finished(this);
				} else {
					keyFrames.add(keyFrame);
				}
			}
		}
		if (redraw) {
			renderHost.doRedraw(Exec.ASYNC);
		}
	}

	public synchronized boolean isIdle() {
		return keyFrames.isEmpty(); 
	}
	
}
