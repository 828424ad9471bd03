/*
 * Holds the 3D view's preference keys and default values, a registry of the keys made through
 * register, and the process-wide current preferences source. setDefaultViewportPrefs and
 * initialize write defaults into stores. initialize gives a global store its viewport, light and
 * SSAO values, and a context's own store its camera choice, coordinate display and one flag per
 * registered view flag. Static fields start in text order, so PREFS exists before the first
 * register call and the default source is fetched last, when the class is first used.
 */
package org.welrano.lib3d2.preferences;

import com.esri.renderer.IRenderer;

import java.util.HashSet;
import java.util.Set;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DViewFlag;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.RGB;

public class PreferenceConstants {

	// default model for preferences
	public static final String DEFAULT_PREFS = "default";
	
	/**
	 * Filled as a side effect of the register calls below, so it holds only keys made through
	 * register, not the PB_, PS_ or PI_VISIBLE_VARIANT names. It must stay declared above them, or
	 * register would meet a null set.
	 */
	public static final Set<String> PREFS = new HashSet<String>();
	
	// preference colors
	public static final RGB BACKGROUND_COLOR = new RGB(255, 255, 255);
	/**
	 * Default colors for the matching PC_3D_ keys, written by setDefaultViewportPrefs.
	 */
	public static final RGB GRID_COLOR = new RGB(128, 128, 128);
	public static final RGB WIREFRAME_COLOR = new RGB(48, 48, 48);
	public static final RGB WIREFRAMESEL_COLOR = new RGB(13, 99, 185);
	public static final RGB WIREFRAMESEL2_COLOR = new RGB(117, 184, 251);
	public static final RGB HIGHLIGHT_COLOR = new RGB(255, 140, 0);
	public static final RGB OLD_OBJECT_COLOR = new RGB(148, 148, 148);								
	public static final RGB OBJECT_COLOR = new RGB(240, 240, 240);
	public static final RGB BOUNDING_BOX_COLOR = new RGB(255, 255, 0);
	public static final RGB ERROR_COLOR = new RGB(255, 0, 0);
	
	// preference booleans
	public static final boolean SHOW_GRID = true;
	public static final boolean SHOW_AXES = false;
	public static final boolean SHOW_COMPASS = false;
	public static final boolean SHOW_GIZMOS = false;
	
	// preference integers
	public static final int ANIMATION_DELAY = 500;
	
	// preference floats
	public static final float LINE_WIDTH = 1F;
	
	/**
	 * Default for PB_3D_NO_SHADOW_TUMBLE, written by setDefaultViewportPrefs.
	 */
	public static final boolean SHADOW_OFF_CAMERA = false;

	/**
	 * The enum constant's name, "M_TEXTURED"; reading it back needs IRenderer.Mode.valueOf with
	 * that exact string.
	 */
	public static final String MODE = IRenderer.Mode.M_TEXTURED.name();

	public static final boolean WIREFRAME_ON_SHADED = false;
	public static final boolean BOUNDING_BOX = false;
	public static final boolean SHADOWS = true;
	public static final boolean SSAO = true;
	public static final boolean BACK_FACE_CULLING = false;
	public static final boolean TERRAIN_MASKING = true;
	public static final boolean TWO_SIDED_LIGHTING = true;
	public static final boolean LIGHT = true;
	public static final boolean SHOW_INFO_DISPLAY = false;

	// camera preferences, string
	public static final String CAM_SELECTION	= C3DCameras.Defaults.Perspective.name();
	/**
	 * Key in a context's store. Its default, CAM_SELECTION, is the name of the Perspective camera
	 * default and is written by initialize.
	 */
	public static final String PS_CAM_SELECTION 	= "cam.sel";

	// preference strings, corresponding to Mode enum
	public static final String PS_MODE = "mode";
	
	// render options, boolean
	public static final String PB_WIREFRAME_ON_SHADED = "wireframeOnShaded";
	public static final String PB_SHADOWS = "shadows";
	public static final String PB_SSAO = "ssao";
	public static final String PB_BACK_FACE_CULLING = "backFaceCulling";
	public static final String PB_TERRAIN_MASKING = "terrainMasking";
	public static final String PB_TWO_SIDED_LIGHTING = "twoSidedLighting";
	public static final String PB_BOUNDING_BOX = "boundingbox";
	public static final String PB_LIGHT = "light";
	public static final String PB_SHOW_INFO_DISPLAY = "infoDisplay";
	public static final String PB_SHOW_GRID = "grid";
	public static final String PB_SHOW_AXES = "axes";
	public static final String PB_SHOW_COMPASS = "compass";
	public static final String PB_SHOW_GIZMOS = "gizmos";
	/**
	 * A prefix rather than a full key: initialize appends each view-flag id, so an id "grid" gives
	 * "viewFlag.grid".
	 */
	public static final String PB_VIEW_FLAG = "viewFlag.";
	public static final String PI_VISIBLE_VARIANT = "visibleVariant";
	public static final String PB_PARENT_CAM = "parentCamera";
	
	// preference colors, starting with PC
	public static final String PC_3D_BACKGROUND_COLOR = register("scene3d.background.color");
	/**
	 * Each register call returns its argument, so the constant equals the stored key and is also
	 * recorded in PREFS.
	 */
	public static final String PC_3D_GRID_COLOR = register("scene3d.grid.color");
	public static final String PC_3D_WIREFRAME_COLOR = register("scene3d.wireframe.color");
	public static final String PC_3D_WIREFRAMESEL_COLOR = register("scene3d.wireframesel.color");
	public static final String PC_3D_WIREFRAMESEL2_COLOR = register("scene3d.wireframesel2.color");
	public static final String PC_3D_HIGHLIGHT_COLOR = register("scene3d.highlight.color");
	public static final String PC_3D_OBJECT_COLOR = register("scene3d.object.color");
	public static final String PC_3D_BOUNDING_BOX_COLOR = register("scene3d.boundingbox.color");
	public static final String PC_3D_ERROR_COLOR = register("scene3d.error.color");

	// preference integers, starting with PI
	public static final String PI_3D_ANIMATION_DELAY = register("scene3d.animationDelay");
	
	// preference floats, starting with PF
	public static final String PF_3D_LINE_WIDTH = register("scene3d.lineWidth");
	public static final String PF_3D_SUNPOS_SOURCE = register("scene3d.sunposSource");
	public static final String PF_3D_LIGHT_TIME = register("scene3d.lightTime");
	public static final String PF_3D_LIGHT_TIMEZONE = register("scene3d.lightTimeZone");
	public static final String PF_3D_LIGHT_MONTH = register("scene3d.lightMonth");
	public static final String PF_3D_LIGHT_LAT = register("scene3d.lightDirectionLatitude");
	public static final String PF_3D_LIGHT_LONG = register("scene3d.lightDirectionLongitude");
	public static final String PF_3D_LIGHT_SUN_INT = register("scene3d.lightSunIntensity");
	public static final String PF_3D_LIGHT_AMBIENT_INT = register("scene3d.lightAmbientIntensity");
	public static final String PF_3D_LIGHT_SHADOW_ATT = register("scene3d.lightShadowAttenuation");
	
	public static final String PF_3D_LIGHT_SHADOW_QUALITY = register("scene3d.lightShadowQuality");
	public static final String PF_3D_TRANSPARENCY_QUALITY = register("scene3d.transparencyQuality");
	
	public static final String PF_3D_SSAO_ATT = register("scene3d.ssaoAttenuation");
	public static final String PF_3D_SSAO_RADIUS = register("scene3d.ssaoRadius");
	public static final String PF_3D_SSAO_RADIUS_MODE = register("scene3d.ssaoRadiusMode");
	public static final String PF_3D_SSAO_SAMPLES = register("scene3d.ssaoSamples");
	
	// preference booleans
	public static final String PB_3D_NO_SHADOW_TUMBLE = register("scene3d.shadowOffTumble");

	// preference strings
	public static final String PS_DISPLAY_CS = register("scene3d.displayCS");
	
	/**
	 * Adds the key to PREFS and returns it unchanged; a repeated key is recorded once, since PREFS
	 * is a set.
	 */
	static private String register(String key) {
		PREFS.add(key);
		return key;
	}

	/**
	 * Returns the source set by setCurrentPrefs, or until then the Java-backed source with key
	 * "default".
	 */
	public static IC3DPreferencesCallback getCurrentPrefs() {
		return currentCallback;
	}
	
	/**
	 * Replaces the global source for all later getCurrentPrefs callers; the argument is stored as
	 * given.
	 */
	public static void setCurrentPrefs(IC3DPreferencesCallback currentCallback) {
		PreferenceConstants.currentCallback = currentCallback;
	}

	/**
	 * Writes the viewport defaults: nine colors, the animation delay, the line width and the
	 * shadow-tumble flag. The clear flag is passed on to each PreferencesUtilities call.
	 */
	public static void setDefaultViewportPrefs(final IPreferenceStore s, boolean clear) {
		// Unlike the other keys, the background default comes from C3DColor.get3DBackground() and
		// goes through setDefaultAndClearValue.
		PreferencesUtilities.setDefaultAndClearValue(s, clear, PC_3D_BACKGROUND_COLOR, C3DColor.get3DBackground());
		PreferencesUtilities.setDefault(s, clear, PC_3D_GRID_COLOR, GRID_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_WIREFRAME_COLOR, WIREFRAME_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_WIREFRAMESEL_COLOR, WIREFRAMESEL_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_WIREFRAMESEL2_COLOR, WIREFRAMESEL2_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_HIGHLIGHT_COLOR, HIGHLIGHT_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_OBJECT_COLOR, OBJECT_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_BOUNDING_BOX_COLOR, BOUNDING_BOX_COLOR);
		PreferencesUtilities.setDefault(s, clear, PC_3D_ERROR_COLOR, ERROR_COLOR);
		PreferencesUtilities.setDefault(s, clear, PI_3D_ANIMATION_DELAY, ANIMATION_DELAY);
		PreferencesUtilities.setDefault(s, clear, PF_3D_LINE_WIDTH, LINE_WIDTH);
		PreferencesUtilities.setDefault(s, clear, PB_3D_NO_SHADOW_TUMBLE, SHADOW_OFF_CAMERA);
	}
	
	/**
	 * Either argument may be null to skip its part. getMainStore calls this with a null context on
	 * first use, so the light and SSAO defaults land in the main store.
	 */
	public static void initialize(final IPreferenceStore globalPrefs, final C3DContext context, boolean clear) {
		
		if (globalPrefs != null) {
			setDefaultViewportPrefs(globalPrefs, clear);
			// Light and SSAO defaults are set only in the global store, while PS_DISPLAY_CS gets
			// "world" both here and per context.
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_LAT, 50.0F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_LONG, -300.0F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_SUN_INT, 0.8F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_AMBIENT_INT, 0.5F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_SHADOW_ATT, 0.3F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_LIGHT_SHADOW_QUALITY, C3DLightState.DEFAULT_SHADOW_QUALITY);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_TRANSPARENCY_QUALITY, C3DLightState.DEFAULT_TRANSPARENCY_QUALITY);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_SSAO_ATT, 0.6F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_SSAO_RADIUS, 5.0F);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_SSAO_RADIUS_MODE, C3DLightState.DEFAULT_SSAO_RADIUS_MODE);
			PreferencesUtilities.setDefault(globalPrefs, clear, PF_3D_SSAO_SAMPLES, C3DLightState.DEFAULT_SSAO_SAMPLES);
			PreferencesUtilities.setDefault(globalPrefs, clear, PS_DISPLAY_CS, "world");
		}
		
		if (context != null) {
			// The context's own store, node "c3d." plus its preferences key, obtained through
			// getStore(C3DContext) on the context's preferences.
			IPreferenceStore store = context.getPreferences().getStore(context);
			
			PreferencesUtilities.setDefault(store, clear, PS_CAM_SELECTION, CAM_SELECTION);
			PreferencesUtilities.setDefault(store, clear, PS_DISPLAY_CS, "world");
			
			// One boolean per registered view flag, defaulting to that flag's initial state. The
			// registry entry is cast to C3DViewFlag, so an entry of another type throws
			// ClassCastException.
			for (String id : C3DViewFlag.getViewFlagIds()) {
				PreferencesUtilities.setDefault(store, clear, PB_VIEW_FLAG + id, ((C3DViewFlag) C3DViewFlag.getViewFlags().getRegistry().get(id)).getInitialState());
			}
		}
	}	
	
	/**
	 * Declared last, so the keys above already exist. Initializing it creates or fetches the
	 * Java-backed "default" source, which opens the user preferences node and may migrate a legacy
	 * node when the class loads.
	 */
	private static IC3DPreferencesCallback currentCallback = C3DJavaPreferences.get(DEFAULT_PREFS);
}
