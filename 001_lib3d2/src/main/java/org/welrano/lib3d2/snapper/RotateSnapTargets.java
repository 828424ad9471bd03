package org.welrano.lib3d2.snapper;

import java.util.Arrays;

/**
 * Flags for rotate snapping, one per RotateSnapTarget and indexed by ordinal. All flags start
 * false. The setters return this so calls can be chained.
 */
public class RotateSnapTargets
{
	/** What to snap to */
	public static enum RotateSnapTarget
	{
		/** snap on axes */
		AXES,
		/** snap on the pitch and twist planes */
		PLANE,
		/** snap on moved object's projection on guide planes */
		GUIDE,
		/** Snap on the moved object's adjacent faces */
		ADJACENT_FACES
	}

	/**
	 * The array length follows the enum, so new constants need no change here.
	 */
	private final boolean[] snapTo = new boolean[RotateSnapTarget.values().length];
	
	/**
	 * @param snaptarget
	 * @return wheather snapTarget is snapping
	 */
	public final boolean isSnappingTo(RotateSnapTarget snaptarget)
	{
		return snapTo[snaptarget.ordinal()];
	}

	/**
	 * @param snapTargets
	 * @return this
	 */
	public final RotateSnapTargets snapTo(RotateSnapTarget... snapTargets)
	{
		// Passing no targets leaves every flag unchanged.
		for (RotateSnapTarget rst : snapTargets)
			snapTo[rst.ordinal()] = true;
		return this;
	}

	/**
	 * @param snapTargets
	 * @return this
	 */
	public final RotateSnapTargets dontSnapTo(RotateSnapTarget... snapTargets)
	{
		for (RotateSnapTarget rst : snapTargets)
			snapTo[rst.ordinal()] = false;
		return this;
	}

	/**
	 * @return this
	 */
	public final RotateSnapTargets snapToAll()
	{
		Arrays.fill(snapTo, true);
		return this;
	}
}
