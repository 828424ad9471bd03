/*
 * Callback run when the active camera changes from one camera to another.
 */
package org.welrano.lib3d2.state;

public interface IC3DContextListener {
	
	void cameraChanged(C3DCameras.Camera from, C3DCameras.Camera to);

}
