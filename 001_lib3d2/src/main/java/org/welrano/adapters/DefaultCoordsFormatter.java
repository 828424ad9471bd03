/*
 * Formats world coordinates as they are, with one meter per unit, y up and axes labelled X, Y and
 * Z. The template form splits the template at each %s and fills the gaps with values from the
 * single-value form.
 */
package org.welrano.adapters;

import java.util.Locale;

import org.welrano.caf.I18Ncaf;

/**
 * World coordinates as they are: meters, y up.
 */
public class DefaultCoordsFormatter implements ICoordsFormatter {

	private static final String[] AXES_LABELS = { "X", "Y", "Z" };

	@Override
	public String getId() {
		return "world";
	}

	@Override
	public double getToMeter() {
		return 1;
	}

	@Override
	public String[] getAxesLabels() {
		// Returns a copy so callers cannot change the shared labels.
		return AXES_LABELS.clone();
	}

	@Override
	public Orientation getOrientation() {
		return Orientation.RIGHT_HAND_YUP;
	}

	@Override
	public String getGridSizeLabel() {
		return I18Ncaf.t("Grid:");
	}

	/**
	 * E.g. 12.35 for a coordinate, 45.0° for an angle.
	 */
	@Override
	public String format(Type type, double value, int decimals) {
		// Locale.ROOT keeps a point as the decimal separator whatever the default locale, e.g.
		// 12.3456 with 2 decimals gives "12.35".
		String s = String.format(Locale.ROOT, "%." + decimals + "f", value);
		return type == Type.ANGLE_DEG ? s + "\u00b0" : s;
	}

	@Override
	public String format(String template, Type type, double x, double y, double z, int decimals) {
		// The limit -1 keeps trailing empty pieces, so there is always one piece more than there
		// are %s, e.g. "At %s, height %s" gives three pieces.
		String[] parts = template.split("%s", -1);
		String[] values;
		// Three pieces means exactly two %s, and for COORD x and z then share the first gap.
		if (type == Type.COORD && parts.length == 3)
			values = new String[] { format(type, x, decimals) + ", " + format(type, z, decimals), format(type, y, decimals) };
		else
			values = new String[] { format(type, x, decimals), format(type, y, decimals), format(type, z, decimals) };
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int p = 1; p < parts.length; p++)
			sb.append(p <= values.length ? values[p - 1] : "%s").append(parts[p]);
		return sb.toString();
	}

	/**
	 * Empty: world coordinates need no note in the info display.
	 */
	@Override
	public String toString() {
		return "";
	}
}
