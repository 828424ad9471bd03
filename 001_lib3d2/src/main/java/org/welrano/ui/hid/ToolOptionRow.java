package org.welrano.ui.hid;

/**
 * Base of tool option rows. Subclasses apply values the user enters in the hooks.
 */
public abstract class ToolOptionRow implements IToolOptionRow {

	protected final String toolID;
	protected final String id;
	protected final String tooltip;

	/**
	 * A row without id, such as a separator.
	 */
	public ToolOptionRow() {
		this(null, null, null);
	}

	public ToolOptionRow(String toolID, String id, String tooltip) {
		this.toolID = toolID;
		this.id = id;
		this.tooltip = tooltip;
	}

	/**
	 * Applies a text the user entered. Does nothing by default.
	 */
	public void setStringValueImpl(String stringValue) {
	}

	/**
	 * Applies the state the user set on the toggle. Does nothing by default.
	 */
	public void setToggleValueImpl(boolean selected) {
	}
}
