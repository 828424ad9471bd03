package org.welrano.graph;

/**
 * A mutable size in layout units.
 */
public class Dimension {
	/** The width */
	public int width;
	/** The height */
	public int height;
}
