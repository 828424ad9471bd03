package org.welrano.ui.hid;

import org.welrano.math.Vector2Df;
import org.welrano.util.DPIUtilities;
import org.eclipse.swt.graphics.Point;

/**
 * Immutable position or size in a view, convertible between SWT points and GL pixels.
 *
 * SWT measures in points, while the GL drawable is measured in device pixels, which are the SWT
 * points times the device zoom (200% gives 2 pixels a point). Both count from the top left of the
 * view with y growing downwards; callers that talk to GL windows coordinates flip y against the
 * viewport height themselves.
 */
public final class UIVector {

	public static final UIVector ZERO = new UIVector(0, 0);

	/** Coordinates in GL pixels. */
	private final float x;
	private final float y;

	private UIVector(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * GL pixels per SWT point, from the current device zoom: 1.5 at 150%.
	 */
	static float scale() {
		return DPIUtilities.getDeviceZoom() / 100f;
	}

	public static UIVector fromSWT(int x, int y) {
		float s = scale();
		return new UIVector(x * s, y * s);
	}

	public static UIVector fromSWT(Point p) {
		return fromSWT(p.x, p.y);
	}

	public static UIVector fromGL(float x, float y) {
		return new UIVector(x, y);
	}

	public static UIVector fromGL(Vector2Df v) {
		return new UIVector(v.x(), v.y());
	}

	/**
	 * @return a new vector in GL pixels.
	 */
	public Vector2Df getGL() {
		return new Vector2Df(x, y);
	}

	/**
	 * Rounded to whole points, so at 200% the GL position (15,15) gives (8,8).
	 *
	 * @return a new point in SWT points.
	 */
	public Point getSWT() {
		float s = scale();
		return new Point(Math.round(x / s), Math.round(y / s));
	}

	public UIVector add(UIVector v) {
		return new UIVector(x + v.x, y + v.y);
	}

	public UIVector sub(UIVector v) {
		return new UIVector(x - v.x, y - v.y);
	}

	public UIVector mul(float f) {
		return new UIVector(x * f, y * f);
	}

	/**
	 * @return the distance to v in SWT points, not rounded.
	 */
	public float distanceSWT(UIVector v) {
		return (float) Math.hypot(x - v.x, y - v.y) / scale();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UIVector)) {
			return false;
		}
		UIVector v = (UIVector) obj;
		return Float.compare(x, v.x) == 0 && Float.compare(y, v.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Float.hashCode(x) + Float.hashCode(y);
	}
}
