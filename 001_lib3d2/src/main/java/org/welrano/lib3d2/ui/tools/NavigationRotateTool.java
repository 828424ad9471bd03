/*
 * Rotates the camera while dragging. begin shows a pivot icon at the viewport centre, placed at
 * the current camera distance. Each drag adds rotation taken from the pointer motion. end hides
 * the icon and recomputes the camera distance only when the camera has no point of focus. Each
 * override calls the inherited method: begin calls it first, while drag and end call it last.
 */
package org.welrano.lib3d2.ui.tools;

import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;

/** A navigation tool that rotates the camera around a center point */
public final class NavigationRotateTool extends AbstractDraggingTool<IUndoContext> {

    public NavigationRotateTool() {
        corresponding_tool = ITarget.SuggestedTool.NAV_ROTATE;
        updateCamDistanceOnBegin = UpdateCamDistance.IF_ARROW_PRESSED;
    }

    @Override
    public boolean begin(UIVector start) {
        super.begin(start);
        td.getRenderUnit().
                showPivotIcon(c3dctx, c3dctx.getSize().mul(0.5f), c3dctx.getCamera().getDistance());
        redrawScene(td);
        return true;
    }

    @Override
    public void drag(UIVector end) {
        // Both axes scale the offsets by -0.2, so a dx of 10 gives a yMove of -2. In alternative
        // mode the dy part is forced to zero, which leaves only the dx-driven rotation.
        final float xMove = -0.2f * (td.getOptions().isAlternative() ? 0 : dy(end));
        final float yMove = -0.2f * dx(end);
        getCamNav().addToRotation(xMove, yMove, false);
        super.drag(end);
    }

    @Override
    public void end(UIVector end) {
        td.getRenderUnit().hidePivotIcon();
        // With a point of focus set, the existing camera distance is kept unchanged.
        if (c3dctx.getCamera().pointOfFocus == null) {
            NavigationUtilities.calcAndSetCameraDistance(c3dctx, td);
        }
        redrawScene(td);
        super.end(end);
    }
}
