package org.welrano.lib3d2.ui.tools;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Optional;
import java.util.TreeSet;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.snapper.RotateSnapper;
import org.welrano.lib3d2.snapper.Snapper;
import org.welrano.lib3d2.ui3d.UI3DRoot;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.lib3d2.units.C3DToolsRenderUnit;
import org.welrano.math.Vector3Df;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetToolDispatcher;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.IToolOptionRow;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IOperationApprover;
import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.commands.operations.IUndoableOperation;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.services.IDisposable;

/**
 * Abstract ToolDispatcher.
 *
 * Dispatches tool actions to a prioritized stack of tools working on a model.
 *
 * @param <M>    Type of model, the AbstractToolDispatcher is working on.
 */
public abstract class AbstractToolDispatcher<M extends IUndoContext>
    implements ITargetToolDispatcher, IDisposable, IOperationApprover {

    /** Picking rectangle size. */
    private static final int PICKING_RECT_SIZE_SWT = 6;
    /**
     * A 6x6 SWT square around the pointer. PICKING_RECT_SIZE2 is half of it, 3x3.
     */
    public static final UIVector PICKING_RECT_SIZE = UIVector.fromSWT(PICKING_RECT_SIZE_SWT, PICKING_RECT_SIZE_SWT);
    /** Picking rectangle half size (for compensation). */
    public static final UIVector PICKING_RECT_SIZE2 = PICKING_RECT_SIZE.mul(0.5f);

    public static final String CMD_ID = "tool";

    private final M model;
    private C3DToolsRenderUnit renderUnit = null;
    /** {@link C3DContext} the dispatcher is attached to. */
    private C3DContext c3dctx = null;
    /**
     * ListenerList lets listeners be added or removed while an event is being fired.
     */
    private ListenerList<IToolDispatcherListener> listeners = new ListenerList<>();
    /** Prioritized (low index first) tool stack. */
    protected TreeSet<ToolEntry> currentTools = new TreeSet<>(new ToolEntryComp());
    /** ITool to use for dragging, taken from stack. */
    protected ITool draggedTool;
    /** Selection tool priority. */
    protected static final int SELECTION_TOOL_PRIORITY = -10;
    /** Navigation tools priority. */
    protected static final int NAV_TOOLS_PRIORITY = 0;
    /** Handle tool priority. */
    protected static final int HANDLE_TOOL_PRIORITY = 20;
    /** Normal tools priority. */
    protected static final int NORMAL_TOOLS_PRIORITY = 10;
    /** Suggested ITool priority. */
    protected static final int SUGGESTED_TOOL_PRIORITY = 30;
    private SelectionTool selectionTool;
    private ToolCursor currentToolCursor = ToolCursor.SELECTION_REPLACE;

    /** <em>true</em>, if cursor update is delayed until leaving a function. */
    private boolean delayCursorUpdate;
    private boolean mouseButtonPressed;

    /**
     * Neutral defaults used until the first dispatch replaces them with the options of the event.
     */
    private ITarget.IToolOptions options = new ITarget.IToolOptions() {
        public boolean isFirstClick() {
            return false;
        }

        public boolean isDoubleClick() {
            return false;
        }

        @Override
        public boolean isAlternative() {
            return false;
        }

        public boolean isAlternative2() {
            return false;
        }

        @Override
        public ITarget.SelectionMode getSelectionMode() {
            return ITarget.SelectionMode.REPLACE;
        }

        public ITarget.LinkMode getLinkMode() {
            return ITarget.LinkMode.NONE;
        }

        @Override
        public ITarget.SuggestedTool getSuggestedTool() {
            return null;
        }

        public boolean isESC() {
            return false;
        }

        @Override
        public float mouseWheelDelta() {
            return 0;
        }

        @Override
        public boolean wasArrowKey() {
            return false;
        }

        public boolean isFinished() {
            return false;
        }
    };
    /** Support for tools testing, if {@link IToolsTestRecorder} is set. */
    private Optional<IToolsTestRecorder> toolsTestRecorder = Optional.empty();
    private boolean snapCursor = false;
    protected ITool userSetTool = null;

    /**
     * Creates an instance.
     *
     * @param model model the dispatcher is working on.
     */
    public AbstractToolDispatcher(M model) {
        this.model = model;
        // Registered for the lifetime of the dispatcher. dispose removes it again.
        WorkbenchUtilities.getOperationHistory().addOperationApprover(this);
    }

    public final C3DToolsRenderUnit getRenderUnit() {
        if (renderUnit != null) {
            return renderUnit;
        } else {
            // Callers get null before initRenderUnit has run.
            Activator.getDefault().log.severe("Trying to access uninitialized C3DToolsRenderUnit");
            return null;
        }
    }

    protected final void initRenderUnit(C3DRenderCore renderUnitParent, UI3DRoot uiRoot) {
        if (renderUnit == null) {
            renderUnit = new C3DToolsRenderUnit(this, renderUnitParent, uiRoot);
        } else {
            // A second call keeps the first render unit.
            Activator.getDefault().log.severe("Trying to initialize C3DToolsRenderUnit a second time");
        }
    }

    @Override
    public void dispose() {
        // Every tool is deactivated before the stack is cleared.
        for (ToolEntry entry : currentTools) {
            entry.getTool().deactivate();
        }
        currentTools.clear();
        selectionTool = null;
        WorkbenchUtilities.getOperationHistory().removeOperationApprover(this);
    }

    @Override
    public void setToolsTestRecorder(IToolsTestRecorder toolsTestRecorder) {
        this.toolsTestRecorder = Optional.ofNullable(toolsTestRecorder);
    }

    @Override
    public Optional<IToolsTestRecorder> getToolsTestRecorder() {
        return toolsTestRecorder;
    }

    @Override
    public void dispatch(ToolAction action, UIVector mousePos, ITarget.IToolOptions p_options) {
        // Cleared on every dispatch and set again only for Begin and Drag, so undo and redo are
        // refused only while a drag is in progress.
        mouseButtonPressed = false;
        toolsTestRecorder.ifPresent(recorder -> {
            recorder.startToolDispatch(c3dctx, action, mousePos, p_options, getHighestPriorityTool());
        });

        if (action == ToolAction.Enter) {
            updateOptions(p_options);
            for (ToolEntry entry : currentTools) {
                entry.getTool().enter(mousePos);
            }
        } else if (action == ToolAction.Exit) {
            updateOptions(p_options);
            C3DContext ctx = getC3DContext();
            // Without an SWT Control as render host there is no bounds check, and tools are always
            // told to exit.
            if (!(ctx.renderHost instanceof Control)) {
                for (ToolEntry entry : currentTools) {
                    entry.getTool().exit();
                }
            } else {
                // Only exit if the position is outside of the view
                Point pt = mousePos.getSWT();
                Point szPartSWT = ctx.getSize().getSWT();
                // Points on the border count as outside. With a view of 800x600, (0,300) and
                // (800,10) exit, while (1,1) does not.
                if (pt.x <= 0 || pt.y <= 0 || pt.x >= szPartSWT.x || pt.y >= szPartSWT.y) {
                    for (ToolEntry entry : currentTools) {
                        entry.getTool().exit();
                    }
                }
            }
        } else if (action == ToolAction.Move) {
            // Tools may change the cursor several times while handling the event. The update is
            // held back and applied once in the finally block, even if a tool throws.
            delayCursorUpdate = true;
            try {
                updateOptions(p_options);
                for (ToolEntry entry : currentTools) {
                    entry.getTool().move(mousePos);
                }
            } finally {
                delayCursorUpdate = false;
                updateCursor();
            }
        } else if (action == ToolAction.Begin) {
            // The suggested tool is added before begin runs. At priority 30 it sits above every
            // other shown priority, so it gets the first chance to claim the drag.
            addSuggestedTool(p_options.getSuggestedTool());
            mouseButtonPressed = true;
            updateOptions(p_options);
            ToolEntry entry;
            // Highest priority first. The first tool whose begin returns true becomes the dragged
            // tool, and tools with lower priority are not asked at all.
            Iterator<ToolEntry> it = currentTools.descendingIterator();
            while (it.hasNext()) {
                entry = it.next();
                if (entry.getTool().begin(mousePos)) {
                    draggedTool = entry.getTool();
                    break;
                }
            }
        } else if (action == ToolAction.Drag) {
            mouseButtonPressed = true;
            // A drag that no tool claimed in Begin is ignored, and the options are not updated for
            // it.
            if (draggedTool != null) {
                updateOptions(p_options);
                draggedTool.drag(mousePos);
            }
        } else if (action == ToolAction.End) {
            delayCursorUpdate = true;
            try {
                if (draggedTool != null) {
                    updateOptions(p_options);
                    draggedTool.end(mousePos);
                    draggedTool = null;
                }
                // Runs after end so the suggested tool is gone before the next Begin. A null
                // suggestion removes nothing.
                removeSuggestedTool(p_options.getSuggestedTool());
                ICommandService cmdService = (ICommandService) WorkbenchUtilities.getService(null,
                        ICommandService.class);
                if (cmdService != null) {
                    cmdService.refreshElements("com.procedural.ceui.commands.setToolCommand", null);
                    cmdService.refreshElements("com.procedural.ceui.commands.setWorldCoordBasisCommand", null);
                    cmdService.refreshElements("com.procedural.ceui.commands.setObjectCoordBasisCommand", null);
                    cmdService.refreshElements("com.procedural.ceui.commands.toogleCoordBasisCommand", null);
                    cmdService.refreshElements("com.procedural.ceui.commands.lockCoordBasisCommand", null);
                }
            } finally {
                delayCursorUpdate = false;
                updateCursor();
            }
        } else if (action == ToolAction.Accept) {
            updateOptions(p_options);
            for (ToolEntry entry : currentTools) {
                entry.getTool().accept();
            }
        } else if (action == ToolAction.Cancel) {
            updateOptions(p_options);
            for (ToolEntry entry : currentTools) {
                entry.getTool().cancel();
            }
        }
        toolsTestRecorder.ifPresent(recorder -> {
            recorder.endToolDispatch();
        });
    }

    /**
     * Gets the prioritized tools.
     *
     * This array is slow, do not use for loops using it, but
     * a forEach with .descendingIterator() on {@link #currentTools}
     *
     * @return Prioritized (high first) array of current ITools.
     */
    public final ITool[] getPrioritizedTools() {
        ITool[] prioritized = new ITool[currentTools.size()];
        // Filled from the end because iteration is ascending, so index 0 holds the highest
        // priority. For priorities -10, 0 and 10 the array is [tool10, tool0, tool-10].
        int i = currentTools.size() - 1;
        for (ToolEntry entry : currentTools) {
            assert(i >= 0);
            prioritized[i--] = entry.getTool();
        }
        return prioritized;
    }

    /**
     * Get highest priority {@link AbstractTool}.
     *
     * @return Current tool with hightest priority or <em>null</em>
     */
    public final ITool getHighestPriorityTool() {
        // last() is the highest priority because the set is ordered ascending.
        return !currentTools.isEmpty() ? currentTools.last().getTool() : null;
    }

    protected final void addTool(ITool tool, int priority) {
        // If this tool is already stored with this priority, TreeSet.add leaves the set unchanged.
        // The tool is still attached, activated and reported to listeners below.
        currentTools.add(new ToolEntry(tool, priority));
        tool.attachToolDispatcher(this);
        tool.activate();
        fireToolsChanged();
    }

    protected final void removeTool(ITool tool) {
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            // Every entry holding this tool is removed, not only the first.
            if (tool.equals(entry.getTool())) {
                entry.getTool().deactivate();
                it.remove();
            }
        }
        fireToolsChanged();
    }

    public final boolean isToolInUse(ITool tool) {
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            if (tool.equals(entry.getTool())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets an ITool by it's ID.
     *
     * @param id Id of ITool.
     * @return <em>ITool</em> in use or <em>null</em>, if not found.
     */
    public final ITool getToolById(String id) {
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            // id must not be null. With a tool stored more than once, the entry with the lowest
            // priority is returned.
            if (id.equals(entry.getTool().getId())) {
                return entry.getTool();
            }
        }
        return null;
    }

    /**
     * Remove all tools from <em>currentTools</em>
     * that do not filter.
     *
     * @param leaveTool <em>ITool</em> not to be
     *                  filtered (eg the new active tool).
     */
    protected final void cleanToolsStack(ITool leaveTool) {
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            // leaveTool runs through the filter as well. If it is not persistent it is removed
            // here, and setTool adds it again afterwards.
            if (toolCleanFilter(entry.getTool(), leaveTool)) {
                entry.getTool().deactivate();
                if (entry.getTool().equals(draggedTool)) {
                    draggedTool = null;
                }
                it.remove();
            }
        }
        fireToolsChanged();
    }

    /**
     * Filter method for cleaning up tool stack.
     *
     * This method is called from cleanToolsStack.
     *
     * @param tool <code>ITool</code> to handle.
     * @param protectedTool ITool to protect from cleaning.
     * @return <em>true</em> if tool should be removed from stack.
     */
    protected boolean toolCleanFilter(ITool tool, ITool protectedTool) {
        // Non-persistent tools are always removed. Persistent tools stay only if protectedTool
        // allows them.
        return !tool.isPersistent() || !protectedTool.allowPersistent(tool);
    }

    /**
     * Adds or removes an ITool by it's ID.
     *
     * @param id Id of ITool.
     * @param add <em>true</em> if it should be active.
     */
    public final void addOrRemoveToolById(String id, boolean add) {
        ITool tool = ToolRegistry.getDefault().getTool(id);
        boolean isActive = isToolInUse(tool);
        // A call that matches the current state does nothing. A tool that is added gets the
        // priority from guessToolPriority.
        if (isActive && !add) {
            removeTool(tool);
        } else if (!isActive && add) {
            addTool(tool, guessToolPriority(tool));
        }
    }

    /**
     * This sets the tool.
     *
     * @param tool tool to set; ignored if <em>null</em>.
     */
    public void setTool(ITool tool) {
        // Order matters: every tool cancels its pending work first, then the stack is cleaned,
        // then the new tool is added if cleaning removed it or it was never there.
        if (tool == null) return;
        for (ToolEntry entry : currentTools) {
            entry.getTool().cancel();
        }
        cleanToolsStack(tool);
        if (!isToolInUse(tool)) {
            addTool(tool, guessToolPriority(tool));
        }
    }

    /**
     * Print the tools stack on standard output.
     */
    public void printToolsStack() {
        System.out.println("Tool stack (tool dispatcher " + hashCode() + ")");
        for (Iterator<ToolEntry> it = currentTools.descendingIterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            System.out.println(" Priority " + entry.getPriority() + " -> " + entry.getTool().getId());
        }
        if (currentTools.isEmpty()) {
            System.out.println(" <empty>");
        }
    }

    /**
     * @return <em>true</em>, if any current tool has a reference system.
     */
    public final boolean hasToolWithReferenceSystem() {
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            // Every tool on the stack must be an AbstractTool, otherwise the cast throws
            // ClassCastException.
            if (((AbstractTool)entry.getTool()).hasReferenceSystem()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the priority for a tool.
     *
     * This should only be used for new tools, because the priority
     * is set on adding a tool to the prioritized stack of tools.
     *
     * @param tool tool to get the priority for.
     * @return priority of the tool.
     */
    protected int guessToolPriority(ITool tool) {
        // Checks run in this order, so an id starting with "navigation" wins even for a
        // SelectionTool.
        if (tool.getId().startsWith("navigation"))
            return NAV_TOOLS_PRIORITY;
        if (tool instanceof SelectionTool)
            return SELECTION_TOOL_PRIORITY;
        if (tool.getId().equals("handleTool"))
            return HANDLE_TOOL_PRIORITY;
        // Persistent tools get 21, just above the handle tool and below suggested tools at 30.
        if (tool.isPersistent()) {
            return HANDLE_TOOL_PRIORITY + 1;
        }
        return NORMAL_TOOLS_PRIORITY;
    }

    @Override
    public void refreshAll(boolean force) {
        for (ToolEntry entry : currentTools) {
            entry.getTool().refresh(force);
        }
    }

    public void refreshAll() {
        refreshAll(false);
    }

    public M getModel() {
        return model;
    }

    public final UI3DRoot getUIRoot() {
        return renderUnit != null ? renderUnit.getUIRoot() : null;
    }

    public void setSnapCursor(boolean snapCursor) {
        // Unchanged values return early and cause no cursor update.
        if (this.snapCursor == snapCursor) return;
        this.snapCursor = snapCursor;
        updateCursor();
    }

    @Override
    public ToolCursor getToolCursor() {
        return currentToolCursor;
    }

    public void setToolCursor(ToolCursor cursor) {
        if (currentToolCursor == cursor) return;
        currentToolCursor = cursor;
        updateCursor();
    }

    private void updateCursor() {
        // While a Move or End is dispatched, only the field changes. The view cursor is set once
        // the dispatch finishes.
        if (!delayCursorUpdate) {
            setViewCursor(currentToolCursor.getCursor(snapCursor));
        }
    }

    /**
     * Sets the cursor of the view.
     *
     * Hook for subclasses; does nothing by default.
     *
     * @param cursor <code>Cursor</code> to set.
     */
    protected void setViewCursor(Cursor cursor) {};

    public ITarget.IToolOptions getOptions() {
        return options;
    }

    /**
     * Add a suggested Tool.
     *
     * The user has the option to use a short-cut to navigate.
     * On mouse drag event the corresponding tool will
     * be used.
     *
     * @param tool suggested tool, may be <em>null</em>.
     */
    protected void addSuggestedTool(ITarget.SuggestedTool tool) {
        if (tool == null) {
            return;
        }
        ITool tl = null;
        switch (tool) {
        case NAV_TRACK:
            tl = ToolRegistry.getDefault().getTool(NavigationSimpleTrackTool.class);
            break;
        case NAV_ROTATE:
            tl = ToolRegistry.getDefault().getTool(NavigationSimpleRotateTool.class);
            break;
        case NAV_ZOOM:
            tl = ToolRegistry.getDefault().getTool(NavigationSimpleZoomTool.class);
            break;
        // Other suggestions add no tool.
        default:
            break;
        }
        if (tl != null) {
            addTool(tl, SUGGESTED_TOOL_PRIORITY);
        }
    }

    /**
     * Removes the suggested Tools.
     *
     * This removes all entries with SUGGESTED_TOOL_PRIORITY.
     *
     * @param tool suggested tool; nothing is done if <em>null</em>.
     */
    protected final void removeSuggestedTool(ITarget.SuggestedTool tool) {
        if (tool == null) {
            return;
        }
        // Removes every entry at SUGGESTED_TOOL_PRIORITY, whichever suggested tool is passed.
        for (Iterator<ToolEntry> it = currentTools.iterator(); it.hasNext();) {
            ToolEntry entry = it.next();
            if (entry.getPriority() == SUGGESTED_TOOL_PRIORITY) {
                entry.getTool().deactivate();
                it.remove();
            }
        }
        fireToolsChanged();
    }

    /**
     * This sets the tool options and updates the tools.
     *
     * @param p_options toolsoptions
     */
    private void updateOptions(ITarget.IToolOptions p_options) {
        // Every action except Drag without a dragged tool replaces the options before calling
        // tools, so tools read the options of the current event.
        options = p_options;
        updateTools();
    }

    /**
     * This updates all tools.
     */
    private void updateTools() {
        for (ToolEntry entry : currentTools) {
            // Attaching again lets tools pick up the current options and context from the
            // dispatcher.
            entry.getTool().attachToolDispatcher(this);
        }
    }

    @Override
    public void attachC3DContext(C3DContext c3dctx) {
        this.c3dctx = c3dctx;
        updateTools();
    }

    public C3DContext getC3DContext() {
        return c3dctx;
    }

    @Override
    public IC3DIntersectableObject.IntersectionMode getIntersectionMode(UIVector p1, UIVector p2) {
        Point pt1 = p1.getSWT();
        Point pt2 = p2.getSWT();
        // A selection dragged to the left, or straight up in the same column, selects contained
        // components. For p1 (100,50) and p2 (40,80) that is CONTAINS_COMPONENTS; for p1 (40,80)
        // and p2 (100,50) it is INTERSECTS_OBJECT.
        return (pt1.x > pt2.x || (pt1.x == pt2.x && pt1.y > pt2.y))
            ? IC3DIntersectableObject.IntersectionMode.CONTAINS_COMPONENTS
            : IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT;
    }


    public IC3DIntersectableObject.IntersectionModeRay getRayIntersectionMode(boolean useComponents) {
        return useComponents
            ? IC3DIntersectableObject.IntersectionModeRay.COMPONENTS
            : IC3DIntersectableObject.IntersectionModeRay.OBJECT;
    }

    @Override
    public Snapper getSnapper() {
        return Snapper.NULL_SNAPPER;
    }

    @Override
    public RotateSnapper getRotateSnapper() {
        return RotateSnapper.NULL_ROTATE_SNAPPER;
    }

    @Override
    public boolean showHoverSelection() {
        return false;
    }

    @Override
    public void setHoverSelection(IC3DObject g) {
        // Requires attachC3DContext to have been called, otherwise getC3DContext returns null.
        getC3DContext().setHoverObject(g);
        setTooltip(g);
    }

    /**
     * This is called from setHoverSelection, to set the geometry under cursor.
     *
     * @param g 3D geometry too show the info for.
     */
    public void setTooltip(Object g) {
        // Do nothing, this is just a convenient hook.
    }

    @Override
    public void runDoubleClickAction(Vector3Df p, IC3DObject obj) {
        // Do nothing, this is just a convenient hook.
    }

    @Override
    public SelectionTool getSelectionTool() {
        if (selectionTool == null) {
            // Looked up once and cached. dispose clears the cache.
            selectionTool =
                    (SelectionTool) ToolRegistry.getDefault().getTool("selectionTool");
        }
        return selectionTool;
    }

    @Override
    public ITarget.SelectionMode getSelectionMode() {
        return ITarget.SelectionMode.REPLACE;
    }

    @Override
    public ITarget.SpecialSelectionMode getSpecialSelectionMode() {
        return ITarget.SpecialSelectionMode.NORMAL;
    }

    @Override
    public ToolCursor getSelectionCursor(ITarget.SelectionMode mode) {
        return ToolCursor.getSelectionCursor(mode);
    }

    public ITool getDraggedTool() {
        return draggedTool;
    }

    @Override
    public void addListener(IToolDispatcherListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IToolDispatcherListener listener) {
        listeners.remove(listener);
    }

    private void fireToolsChanged() {
        // One array is built and the same instance is passed to every listener.
        ITool[] tools = getPrioritizedTools();
        listeners.forEach(listener -> {
            listener.toolsChanged(tools);
        });
    }

    @Override
    public void fireToolOptionsChanged(ITool tool) {
        listeners.forEach(listener -> {
            listener.toolOptionsChanged(tool);
        });
    }

    @Override
    public void fireToolOptionChanged(ITool tool, IToolOptionRow changedOption) {
        listeners.forEach(listener -> {
            listener.toolOptionChanged(tool, changedOption);
        });
    }

    @Override
    public ITool getUserSetTool() {
        return userSetTool;
    }

    /**
     * Compatibility with OperationApprover.
     *
     * Avoids undo/redo if mouse button is pressed (dragging).
     *
     * @param operation IUndoableOperation to be undone
     * @param info an <code>IAdaptable</code> (or <code>null</code>)
     *              provided by the caller in order to supply UI
     *              information for prompting the user if necessary.
     */
    @Override
    public IStatus proceedUndoing(IUndoableOperation operation,
            IOperationHistory history,
            IAdaptable info) {
        // Refuses undo while the mouse button is held, so the history cannot change under a
        // running drag.
        return mouseButtonPressed ? Status.CANCEL_STATUS : Status.OK_STATUS;
    }

    /**
     * Compatibility with OperationApprover.
     *
     * Avoids undo/redo if mouse button is pressed (dragging).
     *
     * @param operation <code>IUndoableOperation</code> to be redone
     * @param info an <code>IAdaptable</code> (or <code>null</code>)
     *              provided by the caller  in order to supply UI
     *              information for prompting the user if necessary.
     */
    @Override
    public IStatus proceedRedoing(IUndoableOperation operation,
            IOperationHistory history,
            IAdaptable info) {
        return mouseButtonPressed ? Status.CANCEL_STATUS : Status.OK_STATUS;
    }




    /**
     * Comparator for the TreeSet currentTools.
     */
    protected static class ToolEntryComp implements Comparator<ToolEntry> {
        @Override
        public int compare(ToolEntry o1, ToolEntry o2) {
            // Entries are ordered by priority; tools of equal priority are told apart by identity,
            // so only the same tool at the same priority counts as the same element.
            int c = Integer.compare(o1.getPriority(), o2.getPriority());
            return c != 0 ? c : Integer.compare(System.identityHashCode(o1.getTool()), System.identityHashCode(o2.getTool()));
        }
    }

    /**
     * An entry of the tools stack.
     */
    protected static class ToolEntry {
        private ITool tool;
        private int priority = 0;
        public ToolEntry(ITool tool) {
            this.tool = tool;
        }
        public ToolEntry(ITool tool, int priority) {
            this.tool = tool;
            this.priority = priority;
        }
        public ITool getTool() {
            return tool;
        }
        public int getPriority() {
            return priority;
        }
    }
}
