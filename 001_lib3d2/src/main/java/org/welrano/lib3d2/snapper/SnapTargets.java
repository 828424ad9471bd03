package org.welrano.lib3d2.snapper;

import java.util.Arrays;
import java.util.EnumSet;

import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.math.Vector3Df;

/**
 * What a snap operation may use. Targets are flags by ordinal and all start false. Every snapping
 * type starts enabled, and snapping to locked objects starts allowed.
 */
public class SnapTargets
{
	/**
	 * <p>
	 * What to snap to
	 * </p>
	 */
	public static enum SnapTarget
	{
		/** snap to lines */
		GRAPH,
		/** snap to faces of shapes */
		SHAPE,
		/** snap to tri/quad faces */
		FACES,
		/** snap to models */
		MODELS,
		/** snap to street features */
		FEATURES,
        /** snap to center of shape */
        CENTER,
        /** snap to terrain object */
        TERRAIN,
		/** snap to a dynamic shape being constructed */
		DYNAMIC_SHAPE
	}

    /**
     * <p>
     * The snapping type
     * </p>
     */
    public static enum SnappingType
	{
		/** lock to objects */
		LOCKED_OBJECTS,
		/** all shape objects */
		SHAPES,
        /** global feature axis */
        GLOBAL_AXIS,
        /** creation and edit guides */
		GUIDES,
        /** terrain */
        TERRAIN,
        /** extended street features */
        STREET_FEATURES
	}

    /**
     * Consulted only once allowDisable() has been called; until then every type reports enabled.
     */
    private EnumSet<SnappingType> enabledSnappingTypes = EnumSet.allOf(SnappingType.class);

	private final boolean[] snapTo = new boolean[SnapTarget.values().length];

	/**
	 * Once set, nothing in this class can clear it again.
	 */
	private boolean allowDisable = false;

	private boolean allowSnapToLocked = true;

	/**
	 * @param snaptarget
	 * @return wheather snapTarget is snapping
	 */
	public final boolean isSnappingTo(SnapTarget snaptarget)
	{
		return snapTo[snaptarget.ordinal()];
	}

    /**
     * @param snapTargets
     * @return this
     */
    public final SnapTargets snapTo(SnapTarget... snapTargets)
    {
        for (SnapTarget st : snapTargets)
            snapTo[st.ordinal()] = true;
        return this;
    }

    /**
     * @param snapTargets
     * @return this
     */
    public final SnapTargets dontSnapTo(SnapTarget... snapTargets)
    {
        for (SnapTarget st : snapTargets)
            snapTo[st.ordinal()] = false;
        return this;
    }

    /**
     * @return this
     */
    public final SnapTargets snapToAll()
    {
        Arrays.fill(snapTo, true);
        return this;
    }

	/**
	 * @return whether disabling this snap targets is allowed
	 */
	public final boolean isDisableAllowed()
	{
		return allowDisable;
	}

	/**
	 * @return this
	 */
	public final SnapTargets allowDisable()
	{
		this.allowDisable = true;
		return this;
	}

    /**
     * @return whether snapping to locked objects is allowed
     */
    public final boolean isSnapToLockedAllowed()
    {
        return allowSnapToLocked;
    }

    /**
     * @return this
     */
    public final SnapTargets disallowSnapToLocked()
    {
        allowSnapToLocked = false;
        return this;
    }

    /**
	 * <p>
	 * Temporarily pause snapping to a single target. Snapping to it can be resumed with <code>snapTo()</code>.
	 * </p>
	 * 
	 * @return whether the target was snapping before
	 */
	public final boolean pauseSnappingTo(SnapTarget target)
	{
		// Callers can restore the previous state by calling snapTo only when this returned true.
		boolean old = snapTo[target.ordinal()];
		snapTo[target.ordinal()] = false;
		return old;
	}

	/**
	 * Override this to check against an expected object type
	 */
	public boolean isValidObject(IC3DIntersectableObject obj, IC3DIntersectableObject objNearCursor)
	{
		// The base class accepts every object and ignores objNearCursor.
		return true;
	}

	/**
	 * Override this to validate a snap position on an object
	 */
	public boolean isValidSnap(IC3DIntersectableObject obj, Vector3Df objPos) 
	{
		// The base class accepts every position.
		return true;
	}

    /**
     * @return whether a snapping type is enabled, or in case snapping type configuration is not allowed, always
     */
    public boolean isSnappingTypeEnabled(SnappingType type)
    {
        // While disabling is not allowed, every type reports enabled whatever the set contains.
        return !allowDisable || enabledSnappingTypes.contains(type);
    }

    public void setEnabledSnappingTypes(EnumSet<SnappingType> snapTypes)
    {
        // The given set itself is stored, so later enable and disable calls change the caller's
        // set.
        this.enabledSnappingTypes = snapTypes;
    }

    public void disableSnappingToType(SnappingType type)
    {
        enabledSnappingTypes.remove(type);
    }

    public void enableSnappingToType(SnappingType type)
    {
        enabledSnappingTypes.add(type);
    }
}
