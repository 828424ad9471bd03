package org.welrano.ui.hid;

/**
 * One row in the options of a tool.
 */
public interface IToolOptionRow {

	public enum Type {
		SEPARATOR, LENGTH_CONSTRAINT
	}

	Type getType();

	/**
	 * @return current value, null if the row has none.
	 */
	default Object getValue() {
		return null;
	}

	/**
	 * @return state of the row's toggle, false if it has none.
	 */
	default boolean getToggleValue() {
		return false;
	}

	/**
	 * @return true if the text may be set as the value.
	 */
	default boolean validate(String stringValue) {
		return true;
	}
}
