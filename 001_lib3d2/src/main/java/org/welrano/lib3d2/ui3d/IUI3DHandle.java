package org.welrano.lib3d2.ui3d;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.ui.hid.UIVector;

/**
 * A draggable 3D handle driven by a tool. A press calls begin, each move calls drag, and the
 * release calls end; cancel aborts a drag. intersects returns a distance along the ray, or
 * Float.MAX_VALUE for a miss, so smaller values mean nearer hits. The maximum distance is passed
 * squared so it can be compared with squared distances without a square root.
 */
public interface IUI3DHandle
{
	
	/**
	 * Callback from tool to check if mouse event intresects this handle.
	 * 
	 * @param context
	 *            the rendering context
	 * @param tool
	 *            the tool dispatching the event
	 * @param sp
	 *            the screen point
	 * @param maxDistanceSq
	 *            maximum distance this object may be away from ray (squared)
	 * @return smallest distance from intersection point between ray and component to origin of ray,
	 *         Float.MAX_VALUE = no intersection
	 */
	float intersects(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp, float maxDistanceSq);

	/**
	 * Called from tool when mouse button is pressed
	 * 
	 * @param context
	 *            the rendering context
	 * @param tool
	 *            the tool dispatching the event
	 * @param sp
	 *            the screen point
	 */
	void begin(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp);

	/**
	 * Called from tool when mouse is drag
	 * 
	 * @param context
	 *            the rendering context
	 * @param tool
	 *            the tool dispatching the event
	 * @param sp
	 *            the screen point
	 */
	void drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp);

	/**
	 * Called from tool when mouse button is released
	 * 
	 * @param context
	 *            the rendering context
	 * @param tool
	 *            the tool dispatching the event
	 * @param sp
	 *            the screen point
	 */
	void end(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp);

	/**
	 * Called when the current drag operation should be cancelled.
	 */
	void cancel(C3DContext context, AbstractToolDispatcher<?> tool);

	/**
	 * @return true if the handle is selected
	 */
	boolean isSelected();

	/**
	 * Set if handle is selected or not
	 * 
	 * @param selected
	 */
	void setSelected(C3DContext context, AbstractToolDispatcher<?> tool, boolean selected);
	
	/**
	 * @return true if the handle is visible
	 */
	boolean isVisible();

	/**
	 * Hide/show this handle.
	 * 
	 * @param visible
	 */
	void setVisible(boolean visible);
	
	/**
	 * @return the pre-render node of the handle
	 */
	C3DNode getPreRenderNode();
	
	/**
	 * @return the render node of the handle
	 */
	C3DNode getRenderNode();

	/**
	 * @return the viewport node of the handle
	 */
	C3DNode getViewportNode();
	

}
