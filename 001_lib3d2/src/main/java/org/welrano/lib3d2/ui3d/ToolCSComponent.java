package org.welrano.lib3d2.ui3d;

import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.math.Vector3Df;

/**
 * Tool coordinate-system component that combines a rotate-snap handle, a free move handle, axis
 * arrows and rotation rings. Visibility depends on which handle is selected.
 */
public class ToolCSComponent extends MoveSnapComponent
{

	/**
	 * These indices are recorded while the handles are added; when addHandles is not run, they all
	 * stay 0.
	 */
	int rotSnapHandleId;
	int moveSnapHandleId;
	int startRotHandlesId;
	int endAllHandles;
	
	/**
	 * Constructor
	 * 
	 * @param snapTargets
	 */
	public ToolCSComponent(SnapTargets snapTargets)
	{
		this(snapTargets, true);
	}
	
	/**
	 * Constructor
	 * 
	 * @param snapTargets
	 * @param addHandles true to add the default handles
	 */
	public ToolCSComponent(SnapTargets snapTargets, boolean addHandles)
	{
		super(snapTargets, addHandles);
		// DPI scaling is enabled after the super constructor, which has already added the handles.
		setUseDPIScaling(true);
	}
	
	/* (non-Javadoc)
	 * @see org.welrano.lib3d2.ui3d.MoveSnapComponent#addHandles()
	 */
	@Override
	protected void addHandles()
	{
		// Each index is taken just before its add, so the index matches the position in handles.
		rotSnapHandleId = handles.size();
		addHandle(new RotateSnapHandle(this, Vector3Df.X));
		moveSnapHandleId = handles.size();
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.SNAP));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.X, true));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.Y, true));
		addHandle(new MoveSnapHandle(this, UI3DMoveAxis.Z, true));
		startRotHandlesId = handles.size();
		addHandle(new UI3DRotateHandleQuarterCircles(this, UI3DRotateAxis.X));
		addHandle(new UI3DRotateHandleQuarterCircles(this, UI3DRotateAxis.Y));
		addHandle(new UI3DRotateHandleQuarterCircles(this, UI3DRotateAxis.Z));
		endAllHandles = handles.size();
	}

	/**
	 * @return the free snap draggable handle, null if none
	 */
	public IUI3DHandle getFreeSnapHandle()
	{
		// The size check covers the case where no handles were added.
		if(handles.size() > moveSnapHandleId)
			return handles.get(moveSnapHandleId);
		else
			return null;
	}
	
	/* (non-Javadoc)
	 * @see org.welrano.lib3d2.ui3d.UI3DComponent#updateSelectedHandle(org.welrano.lib3d2.ui3d.IUI3DHandle)
	 */
	@Override
	public void updateSelectedHandle(IUI3DHandle h)
	{
		// A handle not in the list, or null, gives -1 and restores full visibility.
		int hid = handles.indexOf(h);
		
		if(hid < 0)
		{
			// use full visibility
			setHandlesVisible(true);
		}
		else if(hid == rotSnapHandleId)
		{
			// hide all snap handles except the selected handle
			for(IUI3DHandle hs : handles)
				hs.setVisible(!(hs instanceof MoveSnapHandle) || hs == h);
		}
		else if(hid == moveSnapHandleId)
		{
			// show movers only
			for(IUI3DHandle hs : handles)
				hs.setVisible(hs instanceof MoveSnapHandle && !(hs instanceof RotateSnapHandle));
		}
		else if(hid < startRotHandlesId)
		{
			// move/snap arrow case
			hideOtherHandles(h);
		}
		else if(hid < endAllHandles)
		{
			// rotate ring case
			hideOtherHandles(h);
			// Each ring also shows the arrow three slots before it. With the layout starting at
			// index 0, the ring at 5 shows the X arrow at 2.
			handles.get(hid - 3).setVisible(true);
		}
	}
}
