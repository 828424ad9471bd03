/*
 * Pans the camera on each drag step by adding the negated dx and the unmodified dy to the camera
 * tracking, with no point picked to follow.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

public final class NavigationSimpleTrackTool extends
        AbstractDraggingTool<IUndoContext> {

    public NavigationSimpleTrackTool() {
        corresponding_tool = ITarget.SuggestedTool.NAV_TRACK;
    }

    @Override
    public void drag(UIVector end) {
        getCamNav().addToTracking(-dx(end), dy(end), false);
        super.drag(end);
    }
}
