package org.welrano.graph;

import org.eclipse.swt.graphics.RGB;

/**
 * The look of the nodes of a graph view. This one draws every node as a bordered box with a white
 * to pale blue gradient running down one tile; subclasses choose per node.
 */
public class GVNLook {

	public GVNode.GVNShape getShape(IGMNode node) {
		return GVNode.GVNShape.BOX;
	}

	public boolean drawBorder(IGMNode node) {
		return true;
	}

	/** The colour at the start of the gradient */
	public RGB getBackgroundColor0(IGMNode node) {
		return new RGB(0xff, 0xff, 0xff);
	}

	/** The colour at the end of the gradient */
	public RGB getBackgroundColor1(IGMNode node) {
		return new RGB(0xc8, 0xd2, 0xe6);
	}

	/** The direction of the gradient, from straight down */
	public float getBackgroundColorAngleRad(IGMNode node) {
		return 0;
	}

	/** The gradient length in tiles; negative draws no highlight lines */
	public float getBackgroundColorLength(IGMNode node) {
		return 1;
	}
}
