/*
 * Provides two camera-framing actions, frame selection and frame all. Each one gathers bounding
 * boxes from chosen objects and passes them to the context's frame call. FrameAction supplies the
 * shared framing path and builds the command id from a suffix. Each subclass only decides which
 * objects to frame. Registration and removal go through the owning RenderModeActions' site.
 */
package org.welrano.lib3d2.ui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.welrano.collections.IdentityHashSet;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.ui.SiteUtilities;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.IWorkbenchSite;

public class FrameActions {
    RenderModeActions rma;

    /**
     * When the render host is a C3DOnscreen, its frameable objects are copied into an identity
     * set. The same instance listed twice is kept once, while distinct but equal objects both
     * stay. Any other host yields an empty set.
     */
    static Collection<? extends Object> getFrameableObjects(C3DContext ctx) {
        Collection<Object> framedObjects = new IdentityHashSet<Object>();
        if (ctx.renderHost instanceof C3DOnscreen) {
            for (Object o : ((C3DOnscreen) ctx.renderHost).getFrameableObjects())
                (framedObjects).add(o);
        }
        return framedObjects;
    }

    abstract public class FrameAction extends Action {
        public FrameAction(String title, ImageDescriptor image, String id) {
            super(title, Action.AS_PUSH_BUTTON);
            setImageDescriptor(image);
            setToolTipText(title);
            setActionDefinitionId("org.welrano.lib3d2.action." + id);
        }

        public void run() {
            frame(true);
        }

        /**
         * Animated framing runs as a camera animation, otherwise the camera jumps. run always
         * animates.
         */
        public void frame(boolean animated) {
            C3DContext ctx = FrameActions.this.rma.getC3DContext();
            if (ctx == null)
                return;
            // Only IC3DObject instances contribute a bounding box and others are ignored. An empty
            // list is still passed to frame.
            List bbs = new ArrayList<>();

            for (Object o : getObjects(ctx)) {
                if (o instanceof IC3DObject) {
                    bbs.add(((IC3DObject) o).getBoundingBox());
                }
            }
            ctx.getCamera().flushAnimation();
            // An animated frame runs asynchronously, and otherwise it runs synchronously so the
            // camera jumps.
            ctx.frame(bbs, animated ? Exec.ASYNC : Exec.SYNC);
        }

        abstract protected Collection<? extends Object> getObjects(C3DContext ctx);
    }

    public IAction frameSelectionAction;
    public FrameAction frameAllAction;

    FrameActions(RenderModeActions rma) {
        this.rma = rma;
        // Hovered objects take priority, then the selection, then all frameable objects.
        frameSelectionAction = new FrameAction(I18N.FRAME_SELECTION.value(), rma.frameSelectionImage, "frameselection") {
            @Override
            protected Collection<? extends Object> getObjects(C3DContext ctx) {
                if (ctx.getHoverObjects().size() > 0)
                    return ctx.getHoverObjects();
                Collection<? extends Object> selected = ctx.getSelectedObjects();
                if (!selected.isEmpty())
                    return selected;
                return getFrameableObjects(ctx);
            }
        };
        frameAllAction = new FrameAction(I18N.FRAME_ALL.value(), ImageRegistry.getPluginImageDescriptor(Activator.ID, IImageKeys.SM_FRAME_ALL), "frameall") {
            @Override
            protected Collection<? extends Object> getObjects(C3DContext ctx) {
                return getFrameableObjects(ctx);
            }
        };
    }

    public void registerActions(IWorkbenchPartSite site, C3DContext ctx) {
        if (site == null)
            return;
        SiteUtilities.registerAction(site, frameSelectionAction);
        SiteUtilities.registerAction(site, frameAllAction);
    }

    /**
     * The site argument only serves as a null guard; removal itself goes through rma.site.
     */
    public void unregisterActions(IWorkbenchSite site) {
        if (site == null)
            return;
        SiteUtilities.unregisterAction(rma.site, frameSelectionAction);
        SiteUtilities.unregisterAction(rma.site, frameAllAction);
    }

    public void frameSelection() {
        frameSelectionAction.run();
    }

    public void frameAll() {
        frameAllAction.run();
    }

    /**
     * The flag goes straight to frame: true animates, and false makes the camera jump.
     */
    public void frameAll(boolean splineAnimation) {
        frameAllAction.frame(splineAnimation);
    }

}
