package org.welrano.ui.hid;

/**
 * Receiver of human input in a view, and the input state that comes with each tool action.
 */
public interface ITarget {

	/**
	 * How a picked set combines with the current selection.
	 */
	public enum SelectionMode {
		REPLACE, ADD, SUBTRACT, INVERT
	}

	/**
	 * Selection variant a dispatcher may switch to.
	 */
	public enum SpecialSelectionMode {
		NORMAL
	}

	/**
	 * How a tool links what it creates to existing objects.
	 */
	public enum LinkMode {
		NONE
	}

	/**
	 * Navigation tool asked for by the input itself, such as a mouse button or modifier, for the
	 * length of one drag. The names match the navigation cursors.
	 */
	public enum SuggestedTool {
		NAV_TRACK, NAV_ROTATE, NAV_ZOOM, NAV_LOOKAROUND
	}

	/**
	 * Modifier and device state of the event behind a tool action.
	 */
	public interface IToolOptions {

		/**
		 * @return true while the alternative modifier (Shift) is held.
		 */
		boolean isAlternative();

		/**
		 * @return selection mode chosen by the held modifiers.
		 */
		SelectionMode getSelectionMode();

		/**
		 * @return the navigation tool the input asks for, null if none.
		 */
		SuggestedTool getSuggestedTool();

		/**
		 * @return wheel steps of the event, positive away from the user, 0 if it is no wheel
		 *         event.
		 */
		float mouseWheelDelta();

		/**
		 * @return true if the action comes from an arrow key rather than the pointer.
		 */
		boolean wasArrowKey();
	}
}
