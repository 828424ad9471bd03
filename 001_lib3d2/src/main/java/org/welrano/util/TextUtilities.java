package org.welrano.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.prefs.Preferences;

import org.welrano.collections.IntList;

/**
 * String helpers. The toString methods print arrays and lists as "[a, b, c]" and null as "null".
 */
public final class TextUtilities {

	/**
	 * Separator of {@link #pack(String[])}; a backslash escapes it and itself.
	 */
	private static final char PACK_SEPARATOR = ',';
	private static final char ESCAPE = '\\';

	private TextUtilities() {
	}

	/**
	 * Joins the tokens from index from on, with separator between them.
	 */
	public static String cat(String[] tokens, int from, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < tokens.length; i++) {
			if (i > from)
				sb.append(separator);
			sb.append(tokens[i]);
		}
		return sb.toString();
	}

	/**
	 * The key form of older versions: every character that is not a letter or digit becomes '_',
	 * and the result is cut to the longest node name java.util.prefs allows.
	 */
	public static String cleanForPrefsKeyLegacy(String key) {
		String clean = key.replaceAll("[^\\p{Alnum}]", "_");
		return clean.length() > Preferences.MAX_NAME_LENGTH ? clean.substring(0, Preferences.MAX_NAME_LENGTH) : clean;
	}

	/**
	 * A valid java.util.prefs node name for key: '/' becomes '_', and a key longer than the
	 * allowed length is cut and ends with its hash code in hex, so long keys with a common prefix
	 * stay apart.
	 */
	public static String cleanForPrefsKeyNew(String key) {
		String clean = key.replace('/', '_');
		if (clean.length() <= Preferences.MAX_NAME_LENGTH)
			return clean;
		String hash = "_" + Integer.toHexString(key.hashCode());
		return clean.substring(0, Preferences.MAX_NAME_LENGTH - hash.length()) + hash;
	}

	/**
	 * A format with exactly the given number of fraction digits, a '.' decimal point and no
	 * grouping, whatever the default locale.
	 */
	public static DecimalFormat decimalFormatFix(int fractionDigits) {
		DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
		format.setMinimumFractionDigits(fractionDigits);
		format.setMaximumFractionDigits(fractionDigits);
		return format;
	}

	/**
	 * Pads s with spaces on the right to size characters; a longer s is returned unchanged.
	 */
	public static String fillToSize(String s, int size) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < size)
			sb.append(' ');
		return sb.toString();
	}

	/**
	 * @return the text after the last '.' of the file name, or "" if the name has no '.'
	 */
	public static String getFileExtensionWithoutDot(String file) {
		int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
		int dot = file.lastIndexOf('.');
		return dot > slash ? file.substring(dot + 1) : "";
	}

	/**
	 * Returns name if no entry of existing equals it. Otherwise any trailing number is dropped and
	 * the lowest number from 2 up that gives an unused name is appended after a space, so "View"
	 * becomes "View 2" and "View 2" becomes "View 3".
	 */
	public static String makeUniqueByNumber(String name, String[] existing) {
		List<String> names = Arrays.asList(existing);
		if (!names.contains(name))
			return name;
		String base = name.replaceFirst("\\s*\\d+$", "");
		for (int n = 2;; n++) {
			String candidate = base + " " + n;
			if (!names.contains(candidate))
				return candidate;
		}
	}

	/**
	 * Joins the strings into one, separated by ','. Commas and backslashes inside the strings are
	 * escaped with a backslash, so {@link #unpack(String)} gives the strings back.
	 */
	public static String pack(String[] strings) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < strings.length; i++) {
			if (i > 0)
				sb.append(PACK_SEPARATOR);
			for (char c : strings[i].toCharArray()) {
				if (c == PACK_SEPARATOR || c == ESCAPE)
					sb.append(ESCAPE);
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * The inverse of {@link #pack(String[])}. An empty or null string gives an empty array.
	 */
	public static String[] unpack(String packed) {
		if (packed == null || packed.isEmpty())
			return new String[0];
		List<String> result = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < packed.length(); i++) {
			char c = packed.charAt(i);
			if (c == ESCAPE && i + 1 < packed.length()) {
				sb.append(packed.charAt(++i));
			} else if (c == PACK_SEPARATOR) {
				result.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(c);
			}
		}
		result.add(sb.toString());
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Splits s at every separator. Empty fields are kept, also at the ends, so "1//3" gives "1",
	 * "" and "3".
	 */
	public static String[] split(String s, char separator) {
		List<String> result = new ArrayList<>();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			result.add(s.substring(start, i));
			start = i + 1;
		}
		result.add(s.substring(start));
		return result.toArray(new String[result.size()]);
	}

	/**
	 * @return the runs of non-whitespace characters of s
	 */
	public static String[] tokens(String s) {
		String trimmed = s.trim();
		return trimmed.isEmpty() ? new String[0] : trimmed.split("\\s+");
	}

	public static String toString(byte[] array) {
		return Arrays.toString(array);
	}

	public static String toString(double[] array) {
		return Arrays.toString(array);
	}

	public static String toString(float[] array) {
		return Arrays.toString(array);
	}

	public static String toString(int[] array) {
		return Arrays.toString(array);
	}

	public static String toString(Object[] array) {
		return Arrays.toString(array);
	}

	public static String toString(Collection<?> collection) {
		return collection == null ? "null" : toString(collection.toArray());
	}

	public static String toString(IntList list) {
		return list == null ? "null" : toString(list.toSimpleArray());
	}

	/**
	 * Prints the values between prefix and suffix, separated by separator.
	 */
	public static String toString(String prefix, String separator, String suffix, double[] values) {
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(values[i]);
		}
		return sb.append(suffix).toString();
	}

	/**
	 * A source listing: every line of text on its own line, after a newline, with its 1-based
	 * number, so compiler messages that name line numbers can be matched.
	 */
	public static String toString(String text) {
		StringBuilder sb = new StringBuilder();
		String[] lines = text.split("\r?\n", -1);
		for (int i = 0; i < lines.length; i++)
			sb.append('\n').append(String.format("%4d: ", i + 1)).append(lines[i]);
		return sb.append('\n').toString();
	}

	/**
	 * @return the stack trace of t, as printed by printStackTrace
	 */
	public static String toString(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
