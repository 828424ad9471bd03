/*
 * Builds the visibility dropdown for the 3D view toolbar and registers its actions with the
 * workbench site. The dropdown's menu is filled anew from the current context each time it opens:
 * the isolate toggle, when enabled, then the toolbar view flags split into groups by separators.
 * The constructor creates the isolate action and registers it together with an action for every
 * view flag id, but only when a context already exists.
 */
package org.welrano.lib3d2.ui;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DViewFlag;
import org.welrano.lib3d2.I18N;
import org.welrano.swt.ImageRegistry;
import org.welrano.ui.DropdownMenuAction;
import org.welrano.ui.MenuCreator;
import org.welrano.ui.SiteUtilities;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IWorkbenchPartSite;

public class VisibilityMenu {

    DropdownMenuAction visiDropDown = new DropdownMenuAction(I18N.VISIBILITY_SETTINGS.value(),
            ImageRegistry.getPluginImageDescriptor(Activator.ID, "/icons/actionbar/CE-viewport-visibility.svg"));

    IAction isolateAction;

    RenderModeActions rma;

    public VisibilityMenu(final RenderModeActions renderModeActions) {
        this.rma = renderModeActions;

        visiDropDown.setMenuCreator(new MenuCreator(true) {
            @Override
            protected void fillMenu(IMenuManager manager) {

                final C3DContext ctx = rma.getC3DContext();
                if (ctx == null)
                    return;

                // Refreshed from the context on every fill, so the menu shows the context's
                // current isolation state.
                isolateAction.setChecked(ctx.isolationEnabled);

                if (rma.enableIsolate) {
                    manager.add(isolateAction);
                }

                fillViewFlags(rma, manager, C3DViewFlag.Location.TOOLBAR);
            }
        });

        final C3DContext ctx = rma.getC3DContext();
        if (ctx == null)
            return;

        // JFace flips a check-box action's state before calling run, so isChecked() holds the
        // requested isolation state; ToggleAction then stores the view settings.
        isolateAction = new ToggleAction(rma, I18N.ISOLATE_SELECTION.value(), IAction.AS_CHECK_BOX, "isolate") {
            @Override
            public void run(C3DContext ctx) {
                ctx.isolate(isChecked());
            }
        };

        registerActions(rma.site, ctx);
    }

    void registerActions(IWorkbenchPartSite site, C3DContext ctx) {
        if (site == null)
            return;

        SiteUtilities.registerAction(site, isolateAction);

        // Registration covers every view flag id, whatever its location, not only the toolbar
        // flags shown in the dropdown.
        for (String key : C3DViewFlag.getViewFlagIds()) {
            SiteUtilities.registerAction(site, C3DViewFlag.getViewFlagAction(ctx, key));
        }
    }

    void unregisterActions(IWorkbenchPartSite site) {
        if (site == null)
            return;

        SiteUtilities.unregisterAction(rma.site, isolateAction);

        for (String key : C3DViewFlag.getViewFlagIds()) {
            SiteUtilities.unregisterAction(site, C3DViewFlag.getViewFlagAction(rma.getC3DContext(), key));
        }
    }

    /**
     * Groups keep the order in which their first flag appears in the registry, and each group is
     * preceded by a separator; e.g. flags A in g1, B in g2 and C in g1 yield separator, A, C,
     * separator, B.
     */
    public static void fillViewFlags(RenderModeActions rma, IContributionManager cman,
            C3DViewFlag.Location location) {

        final C3DContext ctx = rma.getC3DContext();
        if (ctx == null)
            return;

        Map<String, List<String>> groups = new LinkedHashMap<>();

        for (C3DViewFlag vf : (Collection<C3DViewFlag>) (Collection) C3DViewFlag.getViewFlags().getRegistry().values()) {
            if (vf.location() != location)
                continue;
            List<String> ids = groups.get(vf.getGroup());
            if (ids == null) {
                groups.put(vf.getGroup(), ids = new LinkedList<>());
            }
            ids.add(vf.getId());
        }

        for (List<String> ids : groups.values()) {
            cman.add(new Separator());
            for (String key : ids) {
                cman.add(C3DViewFlag.getViewFlagAction(ctx, key));
            }
        }
    }
}
