package org.welrano.math;

/**
 * Axis-aligned float rectangle from (x, y) with width and height. In GL window coordinates y
 * grows upwards, so topLeft is the corner with the smallest coordinates and bottomRight the one
 * with the largest.
 */
public class Rectangle2f {

	private final float x, y, width, height;

	public Rectangle2f(final float x, final float y, final float width, final float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public float x() {
		return x;
	}

	public float y() {
		return y;
	}

	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	/**
	 * The corner (x, y).
	 */
	public Vector2Df topLeft() {
		return new Vector2Df(x, y);
	}

	/**
	 * The corner (x + width, y + height).
	 */
	public Vector2Df bottomRight() {
		return new Vector2Df(x + width, y + height);
	}
}
