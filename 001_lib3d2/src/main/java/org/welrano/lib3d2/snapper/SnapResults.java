/*
 * Keeps an ordered list of SnapResult hits plus a separate public list of combined results. The
 * first hit in the list is treated as the primary one, and the single-value getters forward to it
 * and return null when the list is empty.
 */
package org.welrano.lib3d2.snapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.math.Vector3Df;

public final class SnapResults
{
	private final List<SnapResult> results = new ArrayList<SnapResult>();

	public ArrayList<SnapResult> combinedSnapResults = new ArrayList<SnapResult>();

	public IC3DIntersectableObject getValidSnapVertex()
	{
		return results.isEmpty() ? null : results.get(0).getValidSnapVertex();
	}

	public IC3DIntersectableObject getValidSnapEdge()
	{
		return results.isEmpty() ? null : results.get(0).getValidSnapEdge();
	}

	public IC3DIntersectableObject getValidSnapFace()
	{
		return results.isEmpty() ? null : results.get(0).getValidSnapFace();
	}

	public IC3DIntersectableObject getValidSnapObject()
	{
		return results.isEmpty() ? null : results.get(0).getValidSnapObject();
	}

	public Vector3Df getSnapPosition()
	{
		return results.isEmpty() ? null : results.get(0).getSnapPosition();
	}

	public SnapResult getFirstSnapResult()
	{
		return results.isEmpty() ? null : results.get(0);
	}

	public void add(SnapResult snapResult)
	{
		this.results.add(snapResult);
	}

	public void addAll(Collection<SnapResult> snapResults)
	{
		this.results.addAll(snapResults);
	}

	public SnapResult getSnapResult(int index)
	{
		// An index at or past the end returns null instead of throwing; remove below skips such an
		// index in the same way.
		return index < results.size() ? results.get(index) : null;
	}

	public void remove(int index)
	{
		if (index < results.size())
			results.remove(index);
	}

	public void set(SnapResults snapResults)
	{
		// Both lists are emptied before copying, so the other object's results replace this one's
		// instead of being appended.
		clear();
		this.results.addAll(snapResults.results);
		this.combinedSnapResults.addAll(snapResults.combinedSnapResults);
	}

	public int size()
	{
		return results.size();
	}

	public void clear()
	{
		results.clear();
		combinedSnapResults.clear();
	}

	public boolean isEmpty()
	{
		return results.isEmpty();
	}

	@Deprecated
	public List<SnapResult> getList()
	{
		// Returns the live list, so changes made through it affect this object.
		return results;
	}
}
