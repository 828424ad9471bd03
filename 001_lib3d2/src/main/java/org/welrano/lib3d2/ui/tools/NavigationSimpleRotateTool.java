/*
 * Rotates the camera from drag motion using the same -0.2 scaling and alternative-mode rule as
 * NavigationRotateTool, but without the pivot icon, the extra redraws or the distance
 * recomputation at the end.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public final class NavigationSimpleRotateTool extends
        AbstractDraggingTool<IUndoContext> {

    public NavigationSimpleRotateTool() {
        corresponding_tool = ITarget.SuggestedTool.NAV_ROTATE;
        updateCamDistanceOnBegin = UpdateCamDistance.IF_ARROW_PRESSED;
    }

    @Override
    public void drag(UIVector end) {
        final float xMove = -0.2f * (td.getOptions().isAlternative() ? 0 : dy(end));
        final float yMove = -0.2f * dx(end);
        getCamNav().addToRotation(xMove, yMove, false);
        super.drag(end);
    }
}
