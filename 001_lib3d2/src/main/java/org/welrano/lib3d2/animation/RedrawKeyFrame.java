/*
 * Key frame that interpolates nothing and reports done only after time exceeds stopTime.
 */
package org.welrano.lib3d2.animation;

public class RedrawKeyFrame extends KeyFrame {
	
	public RedrawKeyFrame() {
		super(Interpolation.BINARY);
	}

	public synchronized boolean interpolate(long time) {

		if (time > stopTime) {
			return true;
		}
		return false;
	}

}
