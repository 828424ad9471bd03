/*
 * Defines the operations for snapping during a rotation, plus an on/off switch that the tool's
 * alternative option can invert. Subclasses compute, apply, highlight and clear snap candidates.
 * Each candidate is reported as a RotateSnapFeature holding a direction, the target kind that
 * produced it and optional extra data. NULL_ROTATE_SNAPPER does nothing in every operation and
 * returns null from snap and computeSnaps, so callers can hold it in place of a real snapper.
 */
package org.welrano.lib3d2.snapper;

import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.ITarget;

public abstract class RotateSnapper
{

	private static final float SNAP_ANGLE = 2.5f;
	/**
	 * Cosine of 2.5 degrees, about 0.99905; for unit vectors, a dot product above it means they
	 * lie within 2.5 degrees of each other.
	 */
	protected static final float PARALLEL_SNAP_ANGLE_COS_THRESHOLD = (float) Math.cos(Math.toRadians(SNAP_ANGLE));

	public static RotateSnapper NULL_ROTATE_SNAPPER = new RotateSnapper()
	{
		@Override
		public void unsnap(AbstractToolDispatcher<?> toolDispatcher)
		{
		}

		@Override
		public RotateSnapFeature snap(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rubberbandDirection, Vector3Df referencePoint,
		        Vector3Df direction)
		{
			return null;
		}

		@Override
		public RotateSnapFeature computeSnaps(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rubberbandDirection,
		        Vector3Df referencePoint)
		{
			return null;
		}

		@Override
		public void highlightSnaps(RotateSnapFeature snapFeature, AbstractToolDispatcher<?> toolDispatcher, Vector3Df referencePoint)
		{
		}

		@Override
		public void clearSnapTargetFeatures()
		{
		}

		@Override
		public void updateSnapTargetFeatures(AbstractToolDispatcher<?> toolDispatcher, RotateSnapTargets snapTargets, Matrix4x4f orientation,
		        int mouseX)
		{
		}
	};

	public abstract RotateSnapFeature computeSnaps(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rubberBandVector,
	        Vector3Df rubberBandReferencePoint);

	public abstract RotateSnapFeature snap(AbstractToolDispatcher<?> toolDispatcher, Vector3Df rubberbandDirection, Vector3Df referencePoint,
	        Vector3Df direction);

	public abstract void unsnap(AbstractToolDispatcher<?> toolDispatcher);

	public abstract void highlightSnaps(RotateSnapFeature snapFeature, AbstractToolDispatcher<?> toolDispatcher, Vector3Df vec);

	public abstract void updateSnapTargetFeatures(AbstractToolDispatcher<?> toolDispatcher, RotateSnapTargets snapTargets,
	        Matrix4x4f intersectionMatrix, int currentPitchAxisIndex);

	public abstract void clearSnapTargetFeatures();

	public void setEnabled(boolean enable)
	{
		this.enabled = enable;
	}
	
	public boolean isEnabled(ITarget.IToolOptions options)
	{
		// XOR lets the alternative modifier flip the stored setting: enabled with the modifier
		// held gives false, and disabled with it held gives true.
		return enabled ^ options.isAlternative();
	}
	
	public boolean isSnappingToTypeEnabled(ITarget.IToolOptions options, RotateSnapTargets.RotateSnapTarget rst)
	{
		// The target kind is not consulted here, so the result equals isEnabled(options) unless a
		// subclass overrides this method.
		return isEnabled(options);
	}
	
	private boolean enabled = true;
	
	public static class RotateSnapFeature
	{
		public Vector3Df direction;
		public RotateSnapTargets.RotateSnapTarget snapType;
		public Object data; 

		public RotateSnapFeature(Vector3Df direction, RotateSnapTargets.RotateSnapTarget snapType)
		{
			this(direction, snapType, null);
		}

		public RotateSnapFeature(Vector3Df direction, RotateSnapTargets.RotateSnapTarget snapType, Object data)
		{
			this.direction = direction;
			this.snapType = snapType;
			this.data = data;
		}
		
	}

}
