/*
 * Zooms the camera on each drag step by a factor derived from the pointer offsets; the alternative
 * option is passed through to addToZoom.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public final class NavigationSimpleZoomTool extends AbstractDraggingTool<IUndoContext> {

    public NavigationSimpleZoomTool() {
        corresponding_tool = ITarget.SuggestedTool.NAV_ZOOM;
        updateCamDistanceOnBegin = UpdateCamDistance.IF_ARROW_PRESSED;
    }

    @Override
    public void drag(UIVector end) {
        // The negated offsets are summed and normalised by the viewport's GL height; for example
        // dx = -20 and dy = 0 on a 400-high viewport gives 20 / 400 = 0.05.
        final float factor = (-dx(end) - dy(end)) / c3dctx.getSize().getGL().y();
        getCamNav().addToZoom(factor, null, td.getOptions().isAlternative(), false);
        super.drag(end);
    }
}
