package org.welrano.lib3d2.ui3d;

import java.awt.geom.NoninvertibleTransformException;

import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.lib3d2.trans.C3DUI3DTransform;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;

/**
 * Move component whose handles can snap freely to the map or move along X, Y or Z. It also places
 * a cross at the current position and basis.
 */
public class MoveSnapComponent extends UI3DComponent
{
	/**
	 * Last updated drop position
	 */
	protected Vector3Df position = null;
	/**
	 * Basis to be used for the display
	 */
	protected Matrix4x4f basis = null;
	/**
	 * True if handles are visible while dragging
	 */
	private boolean dragVisibility = true;
	/**
	 * True if handles use cross
	 */
	private boolean useCross = true;
	/**
	 * Snapping target options for snap handle
	 */
	public final SnapTargets snapTargets;
	
	/**
	 * Constructor
	 * 
	 * @param snapTargets
	 */
	public MoveSnapComponent(SnapTargets snapTargets)
	{
		this(snapTargets, true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param snapTargets
	 * @param addHandles true to add the default handles
	 */
	public MoveSnapComponent(SnapTargets snapTargets, boolean addHandles)
	{
		this.snapTargets = snapTargets;
		if(addHandles)
			addHandles();
	}
	
	/**
	 * Add move and align handle
	 */
	protected void addHandles()
	{
		// The SNAP handle is added first, then the three axis handles.
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.SNAP));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.X));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.Y));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.Z));
	}
	
	/**
	 * Set the current position
	 * 
	 * @param position the new position in renderer space
	 */
	public void setPosition(Vector3Df position, boolean resetCross)
	{
		this.position = position;
		// The cross is re-placed only for a non-null position; clearing the position leaves it
		// where it was.
		if (resetCross && position != null)
			resetCross();
	}
	
	/**
	 * Set the current basis
	 * 
	 * @param basis the new basis in renderer space
	 */
	public void setBasis(Matrix4x4f basis, boolean resetCross)
	{
		this.basis = basis;
		if (resetCross && basis != null)
			resetCross();
	}
	
	/**
	 * @return the current position
	 */
	public Vector3Df getPosition()
	{
		// The position may be null only while no handle is visible.
		assert(position != null || !isAnyHandleVisible());
		return position;
	}

	/**
	 * Place the cross at the right location and orientation
	 */
	private void resetCross()
	{
		// Nothing is placed until both a root and a position exist.
		if(!useCross)
			return;
		if(getRoot() != null && getPosition() != null)
		{
			C3DUI3DTransform wo = getRoot().getTransform();
			if(basis != null)
			{
				try
				{
					// A basis that cannot be inverted is skipped, but the origin is still set
					// below.
					wo.setBasis(basis);
				}
				catch (NoninvertibleTransformException e)
				{
				}
			}
			wo.setOrigin(getPosition());
			// Translation is zeroed so the root sits exactly on the position and handle offsets
			// start again from there.
			wo.t(Vector3Df.ZERO);
			
			getRoot().showCross(isAnyHandleVisible());
		}
	}

	@Override
	public void setHandlesVisible(boolean value)
	{
		super.setHandlesVisible(value);
		if(useCross)
		{
			// Showing the handles re-places the cross, since position or basis may have changed
			// while they were hidden.
			if (value)
				resetCross();
			else if (getRoot() != null)
				getRoot().showCross(false);
		}
	}

	/**
	 * @param dragVisibility the dragVisibility to set
	 */
	public final void setDragVisibility(boolean dragVisibility)
	{
		this.dragVisibility = dragVisibility;
	}

	/**
	 * @return the dragVisibility
	 */
	public final boolean isDragVisibile()
	{
		return dragVisibility;
	}
	
	/**
	 * @param useCross set true if handles use cross
	 */
	public final void useCross(boolean useCross)
	{
		this.useCross = useCross;
	}
}
