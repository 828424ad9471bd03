package org.welrano.ui.hid;

import org.welrano.math.Rectangle2f;
import org.welrano.math.Vector2Df;

/**
 * Immutable rectangle in a view, given by its top left corner and its size.
 */
public final class UIRectangle {

	private final UIVector pos;
	private final UIVector size;

	/**
	 * A negative width or height is normalised: the rectangle spans the same area with pos moved
	 * to the top left corner. (50,40) with size (-30,-10) gives (20,30) with size (30,10).
	 *
	 * @param pos  a corner.
	 * @param size extent from pos.
	 */
	public UIRectangle(UIVector pos, UIVector size) {
		Vector2Df p = pos.getGL();
		Vector2Df s = size.getGL();
		this.pos = UIVector.fromGL(Math.min(p.x(), p.x() + s.x()), Math.min(p.y(), p.y() + s.y()));
		this.size = UIVector.fromGL(Math.abs(s.x()), Math.abs(s.y()));
	}

	public UIVector getPos() {
		return pos;
	}

	public UIVector getSize() {
		return size;
	}

	/**
	 * @return a new rectangle in GL pixels.
	 */
	public Rectangle2f getGL() {
		Vector2Df p = pos.getGL();
		Vector2Df s = size.getGL();
		return new Rectangle2f(p.x(), p.y(), s.x(), s.y());
	}
}
