/*
 * Unit tests for the library's collection classes: growable int, float and reference lists, sorted
 * int and float maps, a sorted int set, a least-recently-used list and an identity set. Each test
 * builds its own instances and asserts on their contents after adds, removals and lookups, so the
 * tests share no state and can run in any order.
 */
package org.welrano.collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class CollectionsTest {

	@Test
	public void intListGrowsFromZeroAndRemovesByIndexAndValue() {
		// Capacity 0 means the twenty adds below must grow the list from an empty backing array.
		IntList l = new IntList(0);
		for (int i = 0; i < 20; i++)
			l.add(i % 5);
		assertEquals(20, l.size());
		// remove takes a position, later entries move down
		l.remove(1);
		// Position 1 held the value 1, so after the removal it holds the old position 2, the value
		// 2.
		assertEquals(2, l.get(1));
		IntList drop = new IntList();
		drop.add(0);
		drop.add(4);
		// Every occurrence of 0 and 4 goes: 0,2,3,4,0,1,… (19 entries) shrinks to the eleven
		// shown.
		l.removeValues(drop);
		assertArrayEquals(new int[] { 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3 }, l.toSimpleArray());
		IntList more = new IntList();
		more.add(3);
		more.add(7);
		more.add(7);
		// 3 is already present and the second 7 repeats the first, so only one 7 is appended, at
		// position 11.
		l.addAllIfUnique(more);
		int sum = 0;
		for (int v : l)
			sum += v;
		assertEquals(2 + 3 + 1 + 2 + 3 + 1 + 2 + 3 + 1 + 2 + 3 + 7, sum);
		assertEquals(11, l.indexOf(7));
	}

	@Test(expected = IndexOutOfBoundsException.class)
	public void intListGetPastSizeFailsEvenWithinCapacity() {
		// The bounds check is against the size (1), not the capacity (10).
		IntList l = new IntList(10);
		l.add(1);
		l.get(1);
	}

	@Test
	public void floatListRemovesRangesAndCopiesOnlyTheEntries() {
		FloatList l = new FloatList(2);
		l.addAll(new float[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 });
		// Removes the three entries from position 3 (3, 4, 5), leaving 0,1,2,6,7,8 before
		// removeLast drops the 8.
		l.remove(3, 3);
		l.removeLast();
		assertArrayEquals(new float[] { 0, 1, 2, 6, 7 }, l.toSimpleArray(), 0f);
		// The backing array keeps the room it grew to; only toSimpleArray is trimmed to the five
		// entries.
		assertTrue(l._getArray().length >= 9);
	}

	@Test
	public void sortedIntMapKeepsKeysSortedThroughPutReplaceAndRemove() {
		SortedIntMap<String> m = new SortedIntMap<>();
		for (int k : new int[] { 9, -1, 5, 20, 3, 7, 11, 0, 2, 15 })
			m.put(k, "v" + k);
		// Putting an existing key replaces its value instead of adding a second entry.
		m.put(5, "five");
		m.remove(9);
		// Removing a key that is absent leaves the map unchanged.
		m.remove(100);
		assertArrayEquals(new int[] { -1, 0, 2, 3, 5, 7, 11, 15, 20 }, m.keySet());
		assertEquals("five", m.get(5));
		assertNull(m.get(9));
		assertEquals(Arrays.asList("v-1", "v0", "v2", "v3", "five", "v7", "v11", "v15", "v20"),
				Arrays.asList(m.values(new String[m.size()])));
	}

	@Test
	public void sortedFloatMultiMapKeepsEqualKeysInInsertionOrder() {
		SortedFloatMultiMap<String> m = new SortedFloatMultiMap<>();
		m.put(5f, "far");
		m.put(-1f, "behind");
		m.put(2f, "first at 2");
		m.put(2f, "second at 2");
		// Both lookups land on key 2 and return the value inserted there first.
		assertEquals("first at 2", m.getGreaterOrEqual(0f));
		assertEquals("first at 2", m.getEqualOrNextValue(2f));
		assertEquals("far", m.getGreaterOrEqual(2.5f));
		// 6 lies past the largest key, 5, so there is no value to return.
		assertNull(m.getGreaterOrEqual(6f));
	}

	@Test
	public void sortedIntSetDropsRepeatsAndStaysSearchable() {
		SortedIntSet s = new SortedIntSet(new int[] { 5, 1, 5, 3 });
		s.add(4);
		s.add(1);
		for (int v : new int[] { 1, 3, 4, 5 })
			assertTrue(s.contains(v));
		assertTrue(!s.contains(2) && !s.contains(0));
	}

	@Test
	public void lruListEvictsTheLeastRecentlyUsed() {
		LRUList<String> l = new LRUList<>(2);
		l.used("a");
		l.used("b");
		// Order after each use, most recent first: a; b,a; a,b; then c pushes b out of the two
		// slots.
		l.used("a");
		l.used("c");
		assertEquals(-1, l.indexOf("b"));
		assertEquals("c", l.get(0));
		assertEquals("a", l.get(1));
	}

	@Test
	public void identitySetKeepsEqualButDistinctObjectsApart() {
		String a = new String("x"), b = new String("x");
		Set<String> s = new IdentityHashSet<>();
		s.add(a);
		s.add(b);
		assertEquals(2, s.size());
		List<String> equalOnly = new ArrayList<>(Arrays.asList(new String("x")));
		// The removal argument is equal to a and b but is neither object, so nothing is removed.
		CollectionUtilities.removeAll(s, equalOnly);
		assertEquals(2, s.size());
		CollectionUtilities.removeAll(s, Arrays.asList(a));
		assertSame(b, s.iterator().next());
		assertEquals(1, s.size());
	}

	@Test
	public void refListBackingArrayHasTheElementType() {
		RefList<CharSequence> l = new RefList<>(CharSequence.class, 3);
		// If the backing array were an Object[], the implicit cast to CharSequence[] here would
		// throw ClassCastException.
		CharSequence[] array = l._getArray();
		array[0] = "p";
		array[1] = "q";
		// Makes the two slots written directly into the array part of the list, so the adds append
		// after them.
		l._setSize(2);
		l.add("r");
		l.add("s");
		StringBuilder sb = new StringBuilder();
		for (CharSequence c : l)
			sb.append(c);
		assertEquals("pqrs", sb.toString());
		assertEquals("s", l.getLast());
	}
}
