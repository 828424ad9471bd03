/*
 * Base for actions bound to the current 3D context: run() looks up the context, does nothing when
 * there is none, delegates to run(C3DContext) and then stores the context's view settings so the
 * changed state persists.
 */
package org.welrano.lib3d2.ui;

import org.welrano.lib3d2.C3DContext;
import org.eclipse.jface.action.Action;

public abstract class ToggleAction 
        extends Action 
{
    
    private final RenderModeActions rma;
    
    public ToggleAction(RenderModeActions rma, String title, int style, String id) {
        super(title, style);
        this.rma = rma;
        setToolTipText(title);
        setActionDefinitionId("org.welrano.lib3d2.action." + id);
    }

    public abstract void run(C3DContext ctx);
    
    @Override
    public final void run() {
        final C3DContext ctx = rma.getC3DContext();
        if (ctx == null) return;
        run(ctx);
        ctx.getPreferences().storeViewSettings(ctx);
    }
}
