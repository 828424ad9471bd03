package org.welrano.graph;

/**
 * A node of a graph model.
 */
public interface IGMNode {
	/**
	 * Where the label of a node is drawn. Labels that add space get room of their own before the
	 * children; infix labels sit in the gap after the first child.
	 */
	enum GraphLabelPosition {
		/** Left of the children, centred vertically when the layout runs east */
		CENTER_LEFT_SPC(true),
		/** At the top left corner */
		TOP_LEFT(true),
		/** After the first child, level with its top */
		INFIX_TOP(false),
		/** After the first child, centred vertically */
		INFIX_CENTER(false);

		private final boolean addSpace;

		GraphLabelPosition(boolean addSpace) {
			this.addSpace = addSpace;
		}

		/** Whether the label needs room of its own beside or above the children */
		public boolean addSpace() {
			return addSpace;
		}
	}

	boolean hasGraphLabel();

	String getGraphLabel();

	GraphLabelPosition getGraphLabelPosition();
}
