/*
 * Base implementation of ITool. configure stores the id and name, and attachToolDispatcher keeps
 * the dispatcher and caches its C3D context for later use. Most gesture and lifecycle callbacks
 * are no-ops, and begin is abstract, so subclasses override only what they need. The remaining
 * methods are helpers for redrawing, looking up the laser line unit and building tool option rows.
 */
package org.welrano.lib3d2.ui.tools;

import java.util.List;
import java.util.Optional;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.units.C3DLaserLinesEffectUnit;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.operations.OperationManager;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolOptionRow;
import org.welrano.ui.hid.ToolOptionRow;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;

/**
 * Base class for tools working on an undo context of type M through an attached tool dispatcher.
 */
public abstract class AbstractTool<M extends IUndoContext> implements ITool {
	
	/**
	 * Set only by configure; toString returns name, so it gives null before configure runs.
	 */
	private String id;
	private String name;
	
	protected static final float UI_SHINE_THROUGH = 0.2f;

	/**
	 * Null until attachToolDispatcher runs. fireToolOptionsChanged uses it without a check, so it
	 * needs attachment first.
	 */
	protected AbstractToolDispatcher<? extends M> td = null;
	protected C3DContext c3dctx = null;

	@Override
	public final void configure(String id, String name) {
		this.id = id;
		this.name = name;
	}

	@Override
	public final String getId() { return id; }

	@Override
	public final String getName() { return name; }

	@Override
	public void attachToolDispatcher(ITargetToolDispatcher target) {
		// The assert runs only with assertions enabled. Otherwise a dispatcher of another type
		// fails at the cast with ClassCastException.
		assert(target instanceof AbstractToolDispatcher<?>);
		td = (AbstractToolDispatcher<? extends M>) target;
		c3dctx = td.getC3DContext();
	}
	
	/**
	 * False before attachment, and also once the context has been disposed.
	 */
	protected boolean attachedToValidView() {
		if (td == null || c3dctx == null || c3dctx.isDisposed())
			return false;
		return true;
	}
	
    @Override
	public void activate() { }

	/**
	 * Any tool that turned snapping off has it turned back on here when it is deactivated.
	 */
	@Override
	public void deactivate() {
		// re-enable snapping
		if (td != null && td.getSnapper() != null)
			td.getSnapper().setEnabled(true);
	}

	public void refresh() { }
	
	@Override
	public void refresh(boolean force) { refresh(); }
	
	@Override
	public boolean move(UIVector p) { return true; }

	@Override
	public abstract boolean begin(UIVector p);

	@Override
	public void drag(UIVector p) { }

	@Override
	public void end(UIVector p) { }
	
	@Override
	public void accept() { }
	
	@Override
	public void cancel() { }
	
	@Override
	public void notifyHistory(OperationManager.OP op, IUndoableOperation undoable) { }

	@Override
	public void enter(UIVector e) { }
	
	@Override
	public void exit() { }
	
    /**
     * A null dispatcher is ignored. If the dispatcher has a render unit with a core, the core
     * redraws the views using this dispatcher. Otherwise a severe message is logged and nothing is
     * redrawn.
     */
    protected static final void redrawScene(AbstractToolDispatcher<?> dispatcher) {
        if (dispatcher == null)
           return;

        if (dispatcher.getRenderUnit() != null && dispatcher.getRenderUnit().getRenderCore() != null)
        	dispatcher.getRenderUnit().getRenderCore().redrawViewsWithThisToolDispatcher(dispatcher);
        else Activator.getDefault().log.severe("Requesting redraw on a tool dispatcher without render core attached");
	}

	 @Override
	 public final String toString() {
		 return getName();
	 }

	@Override
	public boolean isPersistent() {
		return false;
	}

	public void setPersistence(ITool.PersistenceState state) { }
	
	/** returns if the view can stay persistent after this tool has been selected */
	@Override
	public boolean allowPersistent(ITool newTool) {
		// The default ignores newTool and follows isPersistent, which returns false here.
		return isPersistent();
	}
	
	public boolean hasReferenceSystem() {
		return false;
	}
	
	/**
	 * Returns null when there is no context or core. The cast assumes that the unit registered
	 * under this class has that type.
	 */
	protected C3DLaserLinesEffectUnit getLaserLineUnit() {
		if (c3dctx != null) {
			C3DRenderCore core = c3dctx.getRenderCore();
			if (core != null)
				return (C3DLaserLinesEffectUnit)core.getRenderEffectUnit(C3DLaserLinesEffectUnit.class);
		}
		return null;
	}

	
	public ToolCursor getDefaultCursor() {
		return ToolCursor.NONE;
	}
	
	public List<IToolOptionRow> getToolOptions() {
		return null;
	}
	/**
	 * True only for a non-null, non-empty list. The default getToolOptions returns null, so this
	 * gives false.
	 */
	public final boolean hasToolOptions() {
		return Optional.ofNullable(getToolOptions()).map(row -> !row.isEmpty()).orElse(false);
	}
	
	public void fireToolOptionsChanged() {
		td.fireToolOptionsChanged(this);
	}
	
	/**
	 * Each call builds a new anonymous row whose only override reports the SEPARATOR type.
	 */
	protected ToolOptionRow getSeparatorToolOption() {
		return new ToolOptionRow() {
			public IToolOptionRow.Type getType() {
				return IToolOptionRow.Type.SEPARATOR;
			}
		};
	}
}
