/*
 * Base for tools that edit through several 3D handles. A UI3DMultiHandleComponent built from the
 * given creator picks the handle under the mouse on move, and that handle becomes the current one
 * that receives begin, drag and end. Activation and deactivation pass the component the dispatcher
 * cast to AdvancedToolDispatcher, refresh it and redraw. The TabbedInspector stays blocked from
 * begin until end.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.inspectors.TabbedInspector;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.ui3d.IHandleCreator;
import org.welrano.lib3d2.ui3d.IUI3DHandle;
import org.welrano.lib3d2.ui3d.UI3DMultiHandleComponent;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public abstract class MultiHandleTool<M extends IUndoContext & IC3DObjectSetProvider>
		extends AbstractTool<M>
{
	protected final UI3DMultiHandleComponent<M> ui;
	private IUI3DHandle currentHandle;

	public MultiHandleTool(final IHandleCreator<M> creator)
	{
		ui = new UI3DMultiHandleComponent<M>(creator);
	}

	protected AdvancedToolDispatcher<M> getAdvancedTD()
	{
		// Every caller needs the attached dispatcher to be an AdvancedToolDispatcher.
		assert (td instanceof AdvancedToolDispatcher<?>);
		return (AdvancedToolDispatcher<M>) td;
	}

	@Override
	public void activate()
	{
		ui.activate(getAdvancedTD());
		ui.refresh(getAdvancedTD());
		td.setToolCursor(getDefaultCursor());
		redrawScene(td);
		super.activate();
	}
	@Override
	public void deactivate()
	{
		ui.deactivate();
		ui.refresh(getAdvancedTD());
		redrawScene(td);
		super.deactivate();
	}

	@Override
	public final void refresh()
	{
		ui.refresh(getAdvancedTD());
		redrawScene(td);
	}

	@Override
	public boolean move(final UIVector current)
	{
		IUI3DHandle hit = ui.pickHandle(c3dctx, td, current);

		// Selection changes only when the pick changes, so the old handle is deselected and the
		// new one selected once, not on every move.
		if (hit != currentHandle)
			setCurrentHandle(hit);

		if (isHandleSelected())
			td.setToolCursor(ToolCursor.HANDLE);

		redrawScene(td);

		return isHandleSelected();
	}

	@Override
	public boolean begin(final UIVector initial)
	{
		// With nothing picked on the last move no drag starts, and the inspector stays unblocked.
		if (currentHandle == null)
			return false;

		currentHandle.begin(c3dctx, td, initial);
		TabbedInspector.setBlock(true);
		return true;
	}

	/**
	 * Set the current handle and handle status visually.
	 *
	 * @param hit Handle that is the pick return of {@link #move(UIVector)} or
	 * <code>null</code>
	 */
	protected void setCurrentHandle(final IUI3DHandle hit)
	{
		if (currentHandle != null)
			currentHandle.setSelected(c3dctx, td, false);

		currentHandle = hit;
		if (currentHandle != null)
			currentHandle.setSelected(c3dctx, td, true);
	}

	/**
	 * Returns the current handle and may return null
	 *
	 * @return Current handle or <code>null</code> if not currently hit
	 */
	protected IUI3DHandle getCurrentHandle()
	{
		return currentHandle;
	}

	/**
	 * Returns true if a handle is selected.
	 */
	protected boolean isHandleSelected()
	{
		if (currentHandle != null)
			return true;

		return false;
	}

	@Override
	public void drag(final UIVector current)
	{
		if (currentHandle == null)
			return;
		currentHandle.drag(c3dctx, td, current);
		redrawScene(td);
	}

	@Override
	public void end(final UIVector last)
	{
		// The block is lifted before the null check, so it is released even when no handle is
		// current.
		TabbedInspector.setBlock(false);
		if (currentHandle == null)
			return;
		currentHandle.end(c3dctx, td, last);
		redrawScene(td);
	}

	@Override
	public ToolCursor getDefaultCursor()
	{
		return ToolCursor.HANDLE;
	}
}
