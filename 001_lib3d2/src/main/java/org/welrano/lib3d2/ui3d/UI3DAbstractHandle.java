/*
 * Holds the shared selected and visible flags for handles. It also supplies defaults: cancel does
 * nothing, and the pre-render, render and viewport nodes are null, so a subclass overrides only
 * the nodes it draws. Hit testing and the begin/drag/end interaction stay abstract and must be
 * provided by each concrete handle.
 */
package org.welrano.lib3d2.ui3d;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.ui.hid.UIVector;

public abstract class UI3DAbstractHandle implements IUI3DHandle {

	protected boolean selected = false;
	/**
	 * Subclasses read this in their render paths and return early when it is false.
	 */
	protected boolean visible = true;

	@Override
	public abstract float intersects(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source,
			float rayIntersectionDistance);

	@Override
	public abstract void begin(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source);

	@Override
	public abstract void drag(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source);

	@Override
	public abstract void end(C3DContext context, AbstractToolDispatcher<?> dispatcher, UIVector source);

	@Override
	public void cancel(C3DContext context, AbstractToolDispatcher<?> dispatcher) {
	}

	@Override
	public void setSelected(C3DContext context, AbstractToolDispatcher<?> dispatcher, boolean selected) {
		this.selected = selected;
	}

	@Override
	public final boolean isSelected() {
		return selected;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public final boolean isVisible() {
		return visible;
	}

	@Override
	public C3DNode getPreRenderNode() {
		return null;
	}

	@Override
	public C3DNode getRenderNode() {
		return null;
	}

	@Override
	public C3DNode getViewportNode() {
		return null;
	}
}
