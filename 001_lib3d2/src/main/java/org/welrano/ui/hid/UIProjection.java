package org.welrano.ui.hid;

/**
 * A point projected into a view: its position in the view and its window depth.
 */
public final class UIProjection {

	private final UIVector screenPos;
	private final float z;

	/**
	 * @param screenPos position in the view.
	 * @param z         window depth, 0 at the near plane and 1 at the far plane.
	 */
	public UIProjection(UIVector screenPos, float z) {
		this.screenPos = screenPos;
		this.z = z;
	}

	public UIVector getScreenPos() {
		return screenPos;
	}

	public float getZ() {
		return z;
	}
}
