/*
 * Listener contract with a persistence flag and a completion callback.
 */
package org.welrano.lib3d2.animation;

public interface IKeyFrameListener {

	boolean isPersistent();
	void finished();

}
