/*
 * Lists the translatable texts of the 3D library; each constant's name is its key in a properties
 * bundle. The bundle is loaded once, when the enum initializes, for the default locale. value
 * returns the bundle text for the key, and value(args) formats that text with MessageFormat. If
 * the bundle failed to load or lacks the key, both return the key passed through I18Ncaf.flagText,
 * so a missing translation never throws.
 */
package org.welrano.lib3d2;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.welrano.caf.I18Ncaf;

public enum I18N {

	SAVE_SNAPSHOT_OF_VIEW_AS,
	SIZE,
	INTERACTIVE,
	OUT_OF_MEMORY_t_getClass_getName_t_getMessage_TRY_TO_WORK_WITH_A_SMALLER_SCENE,
	FACES,
	EDGES,
	VERTICES,
	VERTEX_INDEX_getIndex,
	EDGE_INDEX_getIndex,
	FACE_INDEX_getIndex,
	c3dctx_getCamera_getName_VIEW,
	_OBJECT_,
	_OBJECTS_,
	_selObjects_SELECTED,
	_POLYGON_,
	_POLYGONS_,
	_selFaceCount_SELECTED,
	CAMERA_S_S_,
	_ROT_S_S,
	_ROT_S_S_S,
	_POINT_OF_INTEREST_,
	_POINT_OF_FOCUS_,
	_DIST_TO_CAM_,
	CAMERA_LOCATION_S_CAMERA_ELEVATION_S,
	_OVER_TERRAIN,
	_DISTANCE_TO_POI_,
	LOCATION_S_ELEVATION_S_,
	CONFIGURE_GLOBAL_OPTIONS_FOR_3D_VIEWS,
	BACKGROUND_COLOR,
	WIREFRAME_COLOR,
	OBJECT_COLOR,
	SELECTION_COLOR,
	LEAD_SELECTION_COLOR,
	HIGHLIGHT_COLOR,
	BOUNDING_BOX_COLOR,
	GRID_COLOR,
	ERROR_COLOR,
	ANIMATION_TIME_MS,
	DISABLE_SHADOWS_DURING_CAMERA_NAVIGATION,
	LINE_WIDTH,
	LIGHT_PREFERENCES,
	CONFIGURE_GLOBAL_LIGHT_OPTIONS_FOR_3D_VIEWS,
	CONFIGURE_CAMERAS,
	NEW_CAMERA,
	CAMERA_NAME,
	CAMERA_MUST_HAVE_A_NAME,
	CAMERA_NAME_MUST_BE_UNIQUE,
	CONFIGURE_BOOKMARKS,
	NEW_BOOKMARK,
	BOOKMARK_NAME,
	BOOKMARKS_MUST_HAVE_A_NAME,
	BOOKMARK_NAME_MUST_BE_UNIQUE,
	NEW_BOOKMARK_,
	TRANSLATE_X,
	TRANSLATE_Y,
	TRANSLATE_Z,
	ROTATE_X,
	ROTATE_Y,
	ROTATE_Z,
	VIEW_SETTINGS,
	VIEW_COORDINATE_SYSTEM,
	DUMP_SCENE,
	WIREFRAME,
	SHADED,
	TEXTURED,
	BACKFACE_CULLING,
	SINGLE_SIDED_LIGHTING,
	BOUNDING_BOXES,
	SHADOWS,
	AMBIENT_OCCLUSION,
	GRID,
	AXES,
	COMPASS,
	BOOKMARKS,
	WIREFRAME_ON_SHADED_TEXTURED,
	GIZMOS,
	SCENE_LIGHT,
	INFORMATION_DISPLAY,
	NAVIGATION_DISPLAY,
	VIEWPORT,
	SAVE_SNAPSHOT_,
	SAVE_SNAPHSOT_OF_VIEW,
	OPTIONS,
	SHOW_COMPASS,
	SHOW_BOOKMARKS,
	SHOW_GIZMOS,
	SHOW_AXES,
	ISOLATE_SELECTION,
	TURN_VIEW_NORTH,
	TURN_VIEW_VERTICAL_AND_NORTH,
	MOVE_FORWARD,
	MOVE_FORWARD_FAST,
	MOVE_BACKWARD,
	MOVE_BACKWARD_FAST,
	MOVE_LEFT,
	MOVE_LEFT_FAST,
	MOVE_RIGHT,
	MOVE_RIGHT_FAST,
	MOVE_UP,
	MOVE_UP_FAST,
	MOVE_DOWN,
	MOVE_DOWN_FAST,
	FRAME_SELECTION,
	FRAME_ALL,
	ORTHOGONAL_VIEW,
	NEW_CAMERA_,
	EDIT_CAMERAS_,
	lens_getFocalLength_MM_int_lens_getAngleOfView_DEGREES,
	CAMERA_,
	EDIT_BOOKMARKS_,
	SHORTCUT_i,
	HOME,
	ctx_getCamera_getName_VIEW_,
	THE_TRANSLATION_IS_TOO_LARGE_AS_THE_SELECTED_OBJECTS_WILL_BE_TOO_FAR_AWAY_FROM_THE_ORIGIN_DO_YOU_WANT_TO_TRANSLATE_THE_WHOLE_SCENE_INSTEAD,
	TRANSLATION_TOO_LARGE,
	TRANSLATE_WHOLE_SCENE,
	VIEW_,
	lens_getFocalLength_MM_lens_getLabel_LENS_int_lens_getAngleOfView_FOV,
	THIS_NAME_IS_RESERVED_FOR_DEFAULT_CAMERAS,
	VISIBILITY_SETTINGS,
	_3D_VIEW,
	TOP_VIEW,
	FRONT_VIEW,
	SIDE_VIEW,
	TRANSPARENCY_QUALITY,
	CURRENT_VIEWPORT,
	CUSTOM,
	DISABLE_HIGHLIGHT,
	TERRAIN_MASKING,
	TRANSFORM,
	NAHIMIC_WARNING_AND_SOLUTION,
	CHECK_FOR_NAHIMIC,
	RESET_CLIPPING_PLANES,
	OBJECTS,
	OBJECT,
	;

	/**
	 * Null when loading failed; value and value(args) check for that before every lookup.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		RESOURCE_BUNDLE = getBundle();
	}

	/**
	 * Catches any Throwable, including a missing bundle, prints it and returns null, so
	 * initializing the enum never fails because of translations.
	 */
	static ResourceBundle getBundle() {
		try {
			return ResourceBundle.getBundle("I18N", Locale.getDefault(),
					new ResourceBundle.Control() {
						// Example: for base I18N and locale de_CH the default name I18N_de_CH
						// becomes /OSGI-INF/l10n/I18N_de_CH.
						public String toBundleName(String baseName, Locale locale) {
							// overriding the default to use /OSGI-INF/l10n
							String bundleName = super.toBundleName(baseName, locale);
							return "/OSGI-INF/l10n/" + bundleName;
						};
					});
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return null;
	}

	public String value() {
		// The key is the constant's name, since toString is not overridden.
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(this.toString())) {
			return I18Ncaf.flagText(this.toString());
		}
		return RESOURCE_BUNDLE.getString(this.toString());
	}

	/**
	 * The text goes through MessageFormat, so {0} is filled from args and a literal apostrophe
	 * must be written as two; value() returns the text unformatted. When the key is missing, args
	 * are ignored.
	 */
	public String value(Object... args) {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(this.toString())) {
			return I18Ncaf.flagText(this.toString());
		}
		return MessageFormat.format(RESOURCE_BUNDLE.getString(this.toString()), args);
	}

}
