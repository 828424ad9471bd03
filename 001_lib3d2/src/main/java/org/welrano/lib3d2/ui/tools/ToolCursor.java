package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.Activator;
import org.welrano.ui.SWTUtilities;
import org.welrano.ui.hid.ITarget;
import org.eclipse.swt.graphics.Cursor;

/**
 * Tool cursors used by the 3D tools.
 */
public enum ToolCursor {

	// selection mode
	/** replace selection cursor */
	SELECTION_REPLACE("cursors/CE-mouseCursor-select.svg", 1, 1),
	/** add selection cursor */
	SELECTION_ADD("cursors/CE-mouseCursor-selectAdd.svg", 1, 1),
	/** subtract selection cursor */
	SELECTION_SUBTRACT("cursors/CE-mouseCursor-selectSubtract.svg", 1, 1),
	/** invert selection cursor */
	SELECTION_INVERT("cursors/CE-mouseCursor-selectInvert.svg", 1, 1),

	// inspect mode
	/** inspect objects cursor */
	SELECTION_INSPECT("cursors/CE-mouseCursor-modelHierarchy.svg", 1, 1),
	/** transformation handle cursor */
	HANDLE("cursors/CE-mouseCursor-edit.svg", 6, 0),

	// draw mode
	EDIT("cursors/CE-mouseCursor-draw.svg", 14, 14),
	/** reposition tool cursor with snap acquisition */
	TRANSFORM_REPO_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/**
	 * reposition tool cursor. During snap acquisition TRANSFORM_REPO_SNAP is
	 * used instead
	 */
	TRANSFORM_REPO("cursors/CE-mouseCursor-draw.svg", 14, 14, TRANSFORM_REPO_SNAP),
	/** elevation picker cursor */
	TERRAIN_ELEVATION_PICKER_DEFAULT("cursors/CE-mouseCursor-elevationPicker.svg", 4, 24),
	/** elevation picker cursor */
	TERRAIN_ELEVATION_PICKER_HOVER("cursors/CE-mouseCursor-elevationPicker.svg", 4, 24),

	/** measure tool cursor with snap acquisition */
	MEASURE_DIST_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** measure distance tool cursor */
	MEASURE_DIST("cursors/CE-mouseCursor-draw.svg", 14, 14, MEASURE_DIST_SNAP),

	/** measure tool cursor with snap acquisition */
	MEASURE_AREA_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** measure area tool cursor */
	MEASURE_AREA("cursors/CE-mouseCursor-draw.svg", 14, 14, MEASURE_AREA_SNAP),

	/** rect tool cursor with snap acquisition */
	RECT_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** rect tool cursor */
	RECT_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, RECT_TOOL_SNAP),

	/** horizontal rect tool cursor with snap acquisition */
	RECT_TOOL_HORIZ_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** horizontal rect tool cursor */
	RECT_TOOL_HORIZ("cursors/CE-mouseCursor-draw.svg", 14, 14, RECT_TOOL_HORIZ_SNAP),

	/** circle tool cursor with snap acquisition */
	CIRCLE_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** circle tool cursor */
	CIRCLE_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, CIRCLE_TOOL_SNAP),

	/** horizontal circle tool cursor with snap acquisition */
	CIRCLE_TOOL_HORIZ_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** horizontal circle tool cursor */
	CIRCLE_TOOL_HORIZ("cursors/CE-mouseCursor-draw.svg", 14, 14, CIRCLE_TOOL_HORIZ_SNAP),

	/** polygon tool cursor with snap acquisition */
	POLY_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** polygon tool cursor */
	POLY_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, POLY_TOOL_SNAP),

	/** horizontal polygon tool cursor with snap acquisition */
	POLY_TOOL_HORIZ_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** horizontal polygon tool cursor */
	POLY_TOOL_HORIZ("cursors/CE-mouseCursor-draw.svg", 14, 14, POLY_TOOL_HORIZ_SNAP),

	/** guides tool cursor with snap acquisition */
	GUIDES_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** guides tool cursor */
	GUIDES_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, GUIDES_TOOL_SNAP),

	/** horizontal guides tool cursor with snap acquisition */
	GUIDES_TOOL_HORIZ_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** horizontal guides tool cursor */
	GUIDES_TOOL_HORIZ("cursors/CE-mouseCursor-draw.svg", 14, 14, GUIDES_TOOL_HORIZ_SNAP),

	/** guides tool delete cursor */
	GUIDES_TOOL_DELETE("cursors/CE-mouseCursor-removeGuides.svg", 14, 14),

	/** push/pull tool cursor with snap acquisition */
	PUSHPULL_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** push/pull tool cursor */
	PUSHPULL_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, PUSHPULL_TOOL_SNAP),

	// network
	/** street polygon tool cursor with snap acquisition */
	STREET_POLY_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** street polygon tool cursor */
	STREET_POLY_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, STREET_POLY_TOOL_SNAP),

	/** street freehand tool cursor with snap acquisition */
	STREET_FREEHAND_TOOL_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** street freehand tool cursor */
	STREET_FREEHAND_TOOL("cursors/CE-mouseCursor-draw.svg", 14, 14, STREET_FREEHAND_TOOL_SNAP),

	/** edit street tool cursor */
	EDIT_STREET_TOOL("cursors/CE-mouseCursor-select.svg", 1, 1),

	// -----------------------------------------------------------------

	/** create viewshed tool cursor with snap acquisition */
	CREATE_VIEWSHED_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** create viewshed tool cursor */
	CREATE_VIEWSHED("cursors/CE-mouseCursor-draw.svg", 14, 14, CREATE_VIEWSHED_SNAP),

	/** create viewdome tool cursor with snap acquisition */
	CREATE_VIEWDOME_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** create viewdome tool cursor */
	CREATE_VIEWDOME("cursors/CE-mouseCursor-draw.svg", 14, 14, CREATE_VIEWDOME_SNAP),

	/** create viewcorridor tool cursor with snap acquisition */
	CREATE_VIEWCORRIDOR_SNAP("cursors/CE-mouseCursor-drawSnap.svg", 14, 14),
	/** create viewcorridor tool cursor */
	CREATE_VIEWCORRIDOR("cursors/CE-mouseCursor-draw.svg", 14, 14, CREATE_VIEWCORRIDOR_SNAP),

	// -----------------------------------------------------------------

	NO(20),

	/**
	 * Loaded from an image like the others, with the hotspot at 0,0.
	 */
	NONE("none.png", 0, 0),

	// navigation mode
	NAV_TRACK("cursors/CE-mouseCursor-panPress.svg", 13, 13),
	/**
	 * Navigation constant names must match the ITarget.SuggestedTool names, and the SELECTION_
	 * constants must be those names with that prefix. getNavigationCursor resolves them with
	 * valueOf, so a mismatch throws at runtime.
	 */
	NAV_ROTATE("cursors/CE-mouseCursor-rotate.svg", 13, 13),
	NAV_ZOOM("cursors/CE-mouseCursor-zoom.svg", 11, 11),
	NAV_LOOKAROUND("cursors/CE-mouseCursor-lookAround.svg", 13, 19),

	// While navigating and in selection mode
	SELECTION_NAV_TRACK("cursors/CE-mouseCursor-pan.svg", 13, 13),
	SELECTION_NAV_ROTATE("cursors/CE-mouseCursor-rotate.svg", 13, 13),
	SELECTION_NAV_ZOOM("cursors/CE-mouseCursor-zoom.svg", 11, 11),
	SELECTION_NAV_LOOKAROUND("cursors/CE-mouseCursor-lookAround.svg", 13, 19),
	;

	private int hotX;
	private int hotY;
	private String name;
	private int swtStyle;
	/**
	 * Created on the first getCursor call and then reused for this constant by every caller.
	 */
	private Cursor cursor;
	/**
	 * Cursor to show during snap acquisition; null when the constant has no snap variant.
	 */
	private ToolCursor snapToolCursor;

	ToolCursor(String name, int hotX, int hotY) {
		this(name, hotX, hotY, null);
	}

	ToolCursor(String name, int hotX, int hotY, ToolCursor snapToolCursor) {
		this.name = name;
		this.hotX = hotX;
		this.hotY = hotY;
		this.snapToolCursor = snapToolCursor;
	}

	/**
	 * Leaves name null, so getCursor asks SWTUtilities for a cursor from this style number.
	 * Hotspot and snap variant stay unset.
	 */
	ToolCursor(int swtStyle) {
		this.swtStyle = swtStyle;
	}

	public Cursor getCursor(boolean snapAcquisition) {
		// The snap variant is asked with false, so lookups never chain further. Constants without
		// a snap variant ignore the flag.
		if (snapAcquisition && snapToolCursor != null) {
			// wrap with snap acquisition
			return snapToolCursor.getCursor(false);
		}

		if (cursor == null) {
			// Image cursors are loaded from "/icons/" + name in this plugin's bundle.
			cursor = name != null ? SWTUtilities.getCursor(Activator.ID, "/icons/" + name, hotX,
					hotY) : SWTUtilities.getCursor(swtStyle);
		}

		return cursor;
	}

	public static ToolCursor getSelectionCursor(ITarget.SelectionMode mode) {
		// Relies on mode.toString() giving the constant name. Every SelectionMode therefore needs
		// a SELECTION_ constant, or valueOf throws IllegalArgumentException.
		return valueOf("SELECTION_" + mode.toString());
	}

	public static ToolCursor getNavigationCursor(boolean selection, ITarget.SuggestedTool tool) {
		// Same lookup by name as getSelectionCursor: a SuggestedTool without a matching constant
		// throws IllegalArgumentException.
		return valueOf((selection ? "SELECTION_" : "") + tool.toString());
	}

}
