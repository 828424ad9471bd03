package org.welrano.adapters;

/**
 * Shows coordinates, distances and angles in one coordinate system and measurement unit.
 */
public interface ICoordsFormatter {

	/**
	 * What a value is.
	 */
	enum Type {
		/** a coordinate or distance, in world units */
		COORD,
		/** an angle in degrees */
		ANGLE_DEG
	}

	/**
	 * Which axis points up in the coordinate system shown.
	 */
	enum Orientation {
		RIGHT_HAND_YUP,
		RIGHT_HAND_ZUP
	}

	/**
	 * Stable id, stored in the preferences; "world" for world coordinates.
	 */
	String getId();

	/**
	 * Meters per world unit.
	 */
	double getToMeter();

	/**
	 * Labels of the x, y and z axes.
	 */
	String[] getAxesLabels();

	Orientation getOrientation();

	/**
	 * Label put before the grid spacing.
	 */
	String getGridSizeLabel();

	/**
	 * value with decimals digits after the point.
	 */
	String format(Type type, double value, int decimals);

	/**
	 * Fills the %s of template with the formatted values. With two %s and Type.COORD the first
	 * takes the location (x, z) and the second the elevation y; otherwise they take x, y and z in
	 * turn.
	 */
	String format(String template, Type type, double x, double y, double z, int decimals);
}
