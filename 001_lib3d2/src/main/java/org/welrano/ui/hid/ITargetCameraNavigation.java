package org.welrano.ui.hid;

import java.util.EnumSet;

import org.welrano.math.Vector3Df;

/**
 * A view whose camera can be navigated by input devices and navigation tools. Angles are in
 * degrees and pans in GL pixels. finished is false while a gesture goes on and true for its last
 * step.
 */
public interface ITargetCameraNavigation {

	/**
	 * What a 6-axis navigation moves.
	 */
	public enum NavigationMode {
		/** The camera moves and turns. */
		CAMERA,
		/** The camera flies level above the scene. */
		HELICOPTER,
		/** The scene is turned and moved in front of the camera. */
		OBJECT
	}

	EnumSet<NavigationMode> ALL_MODES = EnumSet.allOf(NavigationMode.class);
	EnumSet<NavigationMode> OBJECT = EnumSet.of(NavigationMode.OBJECT);

	/**
	 * @return modes navigate accepts.
	 */
	EnumSet<NavigationMode> getAllowedNavigationModes();

	/**
	 * Pans the camera by dx, dy.
	 */
	void addToTracking(float dx, float dy, boolean finished);

	/**
	 * Orbits the camera around its point of interest by dx degrees of pitch and dy of yaw.
	 */
	void addToRotation(float dx, float dy, boolean finished);

	/**
	 * Turns the camera in place by dx degrees of pitch and dy of yaw.
	 */
	void addToLookaround(float dx, float dy, boolean finished);

	/**
	 * Moves the camera along dir, or along the view if dir is null. A negative deltaZoom moves
	 * closer. With fixed the distance to the point of interest stays.
	 */
	void addToZoom(float deltaZoom, Vector3Df dir, boolean fixed, boolean finished);

	/**
	 * Moves by x, y, z and turns by rx, ry, rz in one step of a 6-axis device.
	 */
	void navigate(NavigationMode navMode, float x, float y, float z, float rx, float ry, float rz,
			boolean finished);

	/**
	 * Reports a camera change, the final one if finished.
	 */
	void fireCam(boolean finished);
}
