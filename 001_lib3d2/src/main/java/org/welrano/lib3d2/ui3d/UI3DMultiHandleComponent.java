package org.welrano.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.List;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

/**
 * Base class for UI components representing multiple handles.
 *
 * See also {@link AdvancedToolDispatcher}.
 *
 */
public class UI3DMultiHandleComponent<M extends IUndoContext & IC3DObjectSetProvider> {
    /**
     * Dynamic Handles factory
     */
    private IHandleCreator<M> handleCreator;

    /**
     * UI3Droot that contains the rendering nodes for this component.
     */
    private UI3DRoot uiRoot;

    /**
     * Nodes used to hold the handles nodes
     */
    private C3DINode setup = null;
    /**
     * setup being null marks all four nodes as absent; addNodes and removeNodes test only setup.
     */
    private C3DINode preRender = null;
    private C3DINode render = null;
    private C3DINode viewport = null;

    /**
     * All the handles managed by this component
     */
    private List<IUI3DHandle> handles = new ArrayList<IUI3DHandle>();

    // ------------------------------------------------------------------------
    // public api
    // ------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param handleCreator
     *        The factory creating the handles
     */
    public UI3DMultiHandleComponent(IHandleCreator<M> handleCreator) {
        this.handleCreator = handleCreator;
    }

    /**
     * Initializes this component for use by AbstractToolDispatcher.
     *
     * @param toolProxy
     *        tool proxy
     */
    public void activate(AdvancedToolDispatcher<M> toolProxy) {
        // uiRoot must be set before addNodes, which attaches the nodes to it. Only then can
        // handles be added into those nodes.
        uiRoot = toolProxy.getUIRoot();

        addNodes();
        initHandles(toolProxy);
    }

    /**
     * Restore defaults of UI3D elements that have been changed by this component.
     */
    public void deactivate() {
        // Reset uiRoot
        uiRoot.reset();
        // Nodes are detached and disposed while uiRoot is still set. It is cleared only
        // afterwards, and refresh checks it.
        removeNodes();

        uiRoot = null;
    }

    /**
     * Refresh this component.
     *
     * @param toolProxy
     */
    public void refresh(AdvancedToolDispatcher<M> toolProxy) {
        // Does nothing unless activated. clearNodes keeps the four container nodes attached and
        // disposes only their children, so the new handles go into the same nodes.
        if (uiRoot != null) {
            uiRoot.reset();
            clearNodes();
            initHandles(toolProxy);
        }
    }

    protected void removeNodes() {
        // Removing twice, or before addNodes, only logs.
        if (setup == null) {
            Activator.getDefault().log.severe("Trying to dispose nodes which were not yet created");
            return;
        }

        // Nodes are detached from the root before disposal.
        uiRoot.removeRenderNode(setup);
        uiRoot.removeRenderNode(preRender);
        uiRoot.removeRenderNode(render);
        uiRoot.removeViewportNode(viewport);

        if (setup != null && !setup.isDisposed()) {
            setup.disposeThisAndAllChildren();
        }
        if (preRender != null && !preRender.isDisposed()) {
            preRender.disposeThisAndAllChildren();
        }
        if (render != null && !render.isDisposed()) {
            render.disposeThisAndAllChildren();
        }
        if (viewport != null && !viewport.isDisposed()) {
            viewport.disposeThisAndAllChildren();
        }

        setup = null;
        preRender = null;
        render = null;
        viewport = null;
    }

    protected void addNodes() {
        // Adding twice keeps the existing nodes and only logs.
        if (setup != null) {
            Activator.getDefault().log.severe("Trying to add nodes while previous ones were not disposed");
            return;
        }

        setup = new C3DINode("componentSetup");
        preRender = new C3DINode("componentPreRender");
        render = new C3DINode("componentRender");
        viewport = new C3DINode("componentViewport");

        uiRoot.addRenderNode(setup);
        uiRoot.addRenderNode(preRender);
        uiRoot.addRenderNode(render);
        uiRoot.addViewportNode(viewport);
    }

    protected void clearNodes() {
        if (setup != null && !setup.isDisposed() && setup.getChildrenCount() > 0) {
            setup.disposeAllChildren();
        }
        if (preRender != null && !preRender.isDisposed() && preRender.getChildrenCount() > 0) {
            preRender.disposeAllChildren();
        }
        if (render != null && !render.isDisposed() && render.getChildrenCount() > 0) {
            render.disposeAllChildren();
        }
        if (viewport != null && !viewport.isDisposed() && viewport.getChildrenCount() > 0) {
            viewport.disposeAllChildren();
        }
    }

    public void initHandles(AdvancedToolDispatcher<M> toolProxy) {
        // The creator fills the list from the model and the current selection, with the
        // alternative option passed as its last argument.
        handles.clear();

        handleCreator.create(toolProxy.getModel(), //
            toolProxy.getSelectedMutableObjects(), //
            handles, toolProxy.getOptions().isAlternative());

        for (IUI3DHandle hnd : handles) {
            // addHandle needs the container nodes, so activate runs addNodes first.
            addHandle(hnd);
        }
    }

    /**
     * Finds the closest intersecting handle. This method will loop all the handles in the component and keep the one
     * with the smallest intersection distance.
     *
     * @param pickPos
     *        The pick position that is sent to the pick ray test of the visual handles
     * @return The closest handle (may be null)
     */
    public IUI3DHandle pickHandle(C3DContext c3dContext, AbstractToolDispatcher<?> toolProxy, UIVector pickPos) {
        IUI3DHandle bestHandle = null;
        float screenDistance = Float.MAX_VALUE;
        float candidateScreenDistance;

        for (IUI3DHandle candidate : handles) {
            // The current best distance is passed as minDistance. Only a strictly smaller value
            // replaces the best, so ties keep the earlier handle. If every handle returns
            // Float.MAX_VALUE, the result is null.
            candidateScreenDistance = candidate.intersects(c3dContext, toolProxy, pickPos, screenDistance);
            if (candidateScreenDistance < screenDistance) {
                bestHandle = candidate;
                screenDistance = candidateScreenDistance;
            }
        }

        return bestHandle;
    }

    protected void addHandle(IUI3DHandle handle) {
        C3DNode node = handle.getPreRenderNode();
        if (node != null) {
            // A handle without a node for a pass is not attached there; nothing is ever put into
            // the setup node here.
            preRender.add(node);
        }

        node = handle.getRenderNode();
        if (node != null) {
            render.add(node);
        }

        node = handle.getViewportNode();
        if (node != null) {
            viewport.add(node);
        }
    }

    public IHandleCreator<M> getHandleCreator() {
        return handleCreator;
    }
}
