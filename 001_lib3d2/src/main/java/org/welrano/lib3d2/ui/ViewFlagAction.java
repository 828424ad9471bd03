/*
 * Check-box action for one registered view flag, taking its name, plugin id, icon and group from
 * the flag's registry entry. Changing the checked state makes the bound context refresh
 * visibility. Running the action also copies the flag's stored value from the context to its
 * full-screen twin.
 */
package org.welrano.lib3d2.ui;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.C3DViewFlag;
import org.eclipse.jface.action.IAction;

public class ViewFlagAction extends ViewSettingsMenu.ViewSettingsAction {

    private String key;
    private String group;

    public ViewFlagAction(C3DContext ctx, String key) {
        super(ctx, ((C3DViewFlag) C3DViewFlag.getViewFlags().getRegistry().get(key)).getName(),
                ((C3DViewFlag) C3DViewFlag.getViewFlags().getRegistry().get(key)).getPluginId(),
                ((C3DViewFlag) C3DViewFlag.getViewFlags().getRegistry().get(key)).getIcon(),
                IAction.AS_CHECK_BOX, key);
        this.key = key;
        this.group = ((C3DViewFlag) C3DViewFlag.getViewFlags().getRegistry().get(key)).getGroup();
    }

    @Override
    public String toString() {
        return this.getClass().getName() + ":" + (ctx == null ? "<GLOBAL>" : ctx.getPreferences().getKey()) + ":"
                + this.key + ":" + this.isChecked();
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
    }

    @Override
    public void setChecked(boolean checked) {
        // Acting only on a real change avoids redundant visibility refreshes; without a context,
        // as for the global action, only the check state changes.
        if (isChecked() != checked) {
            super.setChecked(checked);
            if (ctx != null) {
                updateVisibleObjects(ctx);
            }
        }
    }

    private void updateVisibleObjects(C3DContext ctx) {
        ctx.visibilityFlagsChanged();
        ctx.valuesChanged(this);
    }

    @Override
    public void run(C3DContext viewerContext) {
        // nothing to do
    }

    @Override
    public void run() {
        super.run();

        // With no full-screen twin there is nothing to mirror.
        final C3DContext twin = C3DUtilities.getFullScreenTwin(ctx);
        if (twin == null) {
            return;
        }

        // Both views store the flag under "viewFlag." plus its key; the twin is written only when
        // its value differs from the main view's.
        final boolean mainTriggerOn = ctx.getPreferences().getStore(ctx).getBoolean("viewFlag." + key);

        final boolean fullScreenOn = twin.getPreferences().getStore(twin).getBoolean("viewFlag." + key);

        if (fullScreenOn != mainTriggerOn) {
            // change full screen value
            twin.getPreferences().getStore(twin).setValue("viewFlag." + key, mainTriggerOn);
        }
    }
}
