/*
 * Checks ArrayUtilities edits on object, int and float arrays, and TextUtilities and
 * NumberUtilities string helpers. These cover splitting, packing, unique naming,
 * locale-independent number text and preference key cleaning.
 */
package org.welrano.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Locale;
import java.util.prefs.Preferences;

import org.junit.Test;

public class UtilTest {

	@Test
	public void objectArraysKeepTheirComponentTypeAndCompareByIdentity() {
		// Built with new String so that equal strings are not identical.
		String a = new String("a"), b = new String("b");
		// append keeps the String[] component type, so the cast succeeds.
		String[] s = (String[]) ArrayUtilities.append(new String[] { a }, b);
		// a is found by identity, so the same array comes back.
		assertSame(s, ArrayUtilities.addIfUnique(s, a));
		// An equal but distinct string is not found by identity and is appended, giving length 3.
		assertEquals(3, ArrayUtilities.addIfUnique(s, new String("a")).length);
		// This variant compares with equals, so the copy counts as present.
		assertSame(s, ArrayUtilities.addIfUniqueEquals(s, new String("a")));
		String[] c = (String[]) ArrayUtilities.cat(s, new String[] { "c" });
		assertArrayEquals(new String[] { "a", "b", "c" }, c);
		assertArrayEquals(new String[] { "a", "c" }, ArrayUtilities.remove(c, b));
		// remove also matches by identity, so an equal copy leaves the array as it was.
		assertSame(c, ArrayUtilities.remove(c, new String("b")));
		// moveToBack: the entry at 1 goes last, the rest keep their order
		String[] r = { "0", "1", "2", "3" };
		// Rotating range 1 to 4 by one step turns 0,1,2,3 into 0,2,3,1.
		ArrayUtilities.rotateArrayRange(r, 1, 4, 1);
		assertArrayEquals(new String[] { "0", "2", "3", "1" }, r);
		// a present entry is swapped to the index, an absent one inserted there
		assertSame(r, ArrayUtilities.insertIfUniqueOrSwap(r, r[2], 0));
		assertArrayEquals(new String[] { "3", "2", "0", "1" }, r);
		// An absent entry yields a new array with it inserted at the index.
		assertArrayEquals(new String[] { "x", "3", "2", "0", "1" }, ArrayUtilities.insertIfUniqueOrSwap(r, "x", 0));
	}

	@Test
	public void intArrayEditsWorkOnPositions() {
		int[] a = ArrayUtilities.countUp(6);
		// splice(a, 2, 2, ...) replaces two entries from index 2. A count of 0 in the next line
		// only inserts.
		assertArrayEquals(new int[] { 0, 1, 9, 9, 4, 5 }, ArrayUtilities.splice(a, 2, 2, new int[] { 9, 9 }));
		assertArrayEquals(new int[] { 0, 7, 8, 1, 2, 3, 4, 5 }, ArrayUtilities.splice(a, 1, 0, new int[] { 7, 8 }));
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5, 42 }, ArrayUtilities.insert(a, 42, 6));
		// Removes three entries starting at index 1.
		assertArrayEquals(new int[] { 0, 4, 5 }, ArrayUtilities.remove(a, 1, 3));
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, ArrayUtilities.remove(a, 0));
		assertArrayEquals(new float[] { 0, 1, 5 }, ArrayUtilities.remove(new float[] { 0, 1, 2, 3, 4, 5 }, 2, 3), 0f);
		// a is unchanged, so every edit above returned a new array.
		assertArrayEquals(ArrayUtilities.countUp(6), a);
	}

	@Test
	public void packAndUnpackRoundTripAnyNames() {
		// Commas, backslashes and an empty name must all survive pack and unpack.
		String[] names = { "Top, left", "C:\\views\\", "", "plain" };
		String packed = TextUtilities.pack(names);
		assertArrayEquals(names, TextUtilities.unpack(packed));
		// Empty text unpacks to no names, not one empty name.
		assertEquals(0, TextUtilities.unpack("").length);
	}

	@Test
	public void splitKeepsEmptyFieldsAndTokensDropsBlanks() {
		// split keeps empty fields, trailing ones too. tokens splits on runs of whitespace and
		// drops blanks.
		assertArrayEquals(new String[] { "1", "", "3", "" }, TextUtilities.split("1//3/", '/'));
		assertArrayEquals(new String[] { "f", "1/2", "3" }, TextUtilities.tokens("  f\t1/2   3 "));
		// Joins tokens from index 1 on, separated by spaces.
		assertEquals("a b c", TextUtilities.cat(TextUtilities.tokens("g a b c"), 1, ' '));
	}

	@Test
	public void makeUniqueByNumberCountsOnFromTheBaseName() {
		String[] taken = { "View", "View 2", "Top" };
		assertEquals("Side", TextUtilities.makeUniqueByNumber("Side", taken));
		assertEquals("View 3", TextUtilities.makeUniqueByNumber("View", taken));
		// Counting starts again from the base name, so "View 2" also yields "View 3".
		assertEquals("View 3", TextUtilities.makeUniqueByNumber("View 2", taken));
	}

	@Test
	public void numbersFormatAndParseIndependentlyOfTheLocale() {
		Locale old = Locale.getDefault();
		// The German default locale uses a decimal comma. The formats must still write a point,
		// and the locale is restored in finally.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("1234.500", TextUtilities.decimalFormatFix(3).format(1234.5));
			assertEquals("-0.000002", TextUtilities.decimalFormatFix(6).format(NumberUtilities.valueOf(-2e-6f)));
		} finally {
			Locale.setDefault(old);
		}
		assertEquals(1.5f, NumberUtilities.parseWithDefault(" 1.5 ", 1f), 0f);
		// "1,5" does not parse as a number and yields the fallback. So do null and "4.0" read as
		// an int.
		assertEquals(1f, NumberUtilities.parseWithDefault("1,5", 1f), 0f);
		assertEquals(16, NumberUtilities.parseWithDefault(null, 16));
		assertEquals(16, NumberUtilities.parseWithDefault("4.0", 16));
	}

	@Test
	public void prefsKeysAreValidNodeNamesAndLongKeysStayApart() {
		// 119 characters, longer than Preferences.MAX_NAME_LENGTH (80). The cleaned key must fit,
		// have no slash and still differ by the last character.
		String base = "/workspace/project/" + "x".repeat(100);
		String k1 = TextUtilities.cleanForPrefsKeyNew(base + "1"), k2 = TextUtilities.cleanForPrefsKeyNew(base + "2");
		assertTrue(k1.length() <= Preferences.MAX_NAME_LENGTH && k1.indexOf('/') < 0);
		assertTrue(!k1.equals(k2));
		// Each slash becomes an underscore.
		assertEquals("_a_b", TextUtilities.cleanForPrefsKeyNew("/a/b"));
		assertTrue(!TextUtilities.cleanForPrefsKeyLegacy("a.b c").equals(TextUtilities.cleanForPrefsKeyNew("a.b c")));
		// The extension is taken after the last dot of the file name, not of a directory. No dot
		// gives an empty string.
		assertEquals("dds", TextUtilities.getFileExtensionWithoutDot("/tmp/tex.v2/sky.dds"));
		assertEquals("", TextUtilities.getFileExtensionWithoutDot("/tmp/tex.v2/sky"));
	}
}
