package org.welrano.util;

/**
 * Number parsing and boxing helpers.
 */
public final class NumberUtilities {

	private NumberUtilities() {
	}

	/**
	 * @return the float in s, surrounding blanks ignored, or def if s is null or no number
	 */
	public static float parseWithDefault(String s, float def) {
		try {
			return s == null ? def : Float.parseFloat(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/**
	 * @return the decimal int in s, surrounding blanks ignored, or def if s is null or no int
	 */
	public static int parseWithDefault(String s, int def) {
		try {
			return s == null ? def : Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static Float valueOf(float value) {
		return Float.valueOf(value);
	}
}
