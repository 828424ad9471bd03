/*
 * Keeps a collection of named cameras that pairs each camera's view state with its render and
 * display settings, and creates four built-in views when nothing has been stored. A Camera takes
 * its values from stored preferences first, then from a source state, and last from the matching
 * built-in default. Setters fire a change event only when a value really changes. Events are
 * dropped while the preventChangeTrigger/allowChangeTrigger lock is held. store and load write and
 * read the settings as string-keyed preference entries, and overrideWithFlags applies a whole flag
 * set and then fires one event. NearFarAnimation steps the clipping planes from captured start
 * values toward a target's values.
 */
package org.welrano.lib3d2.state;

import com.esri.renderer.IRenderer;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.animation.IKeyFrameListener;
import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.misc.C3DFixedNearFar;
import org.welrano.lib3d2.misc.C3DNearFar;
import org.welrano.lib3d2.misc.IC3DNearFar;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.math.GeometryUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.Version;
import org.eclipse.jface.preference.IPreferenceStore;

public class C3DCameras extends C3DCameraStates<C3DCameras.Camera> {

	/**
	 * Holds the enum constant names, not the pretty names, of the three orthographic views;
	 * disableRotate checks a camera's getName() against this set, so Perspective can still rotate.
	 */
	public static final Set<String> NO_ROTATE = new HashSet<>();
	static {
		NO_ROTATE.add(Defaults.Front.name());
		NO_ROTATE.add(Defaults.Top.name());
		NO_ROTATE.add(Defaults.Side.name());
	}

	public static enum Defaults {

		/**
		 * These Perspective coordinates lie 300 units from the origin. Top, Front and Side each
		 * lie 20 units along one axis. The constructor turns this into the state's distance.
		 */
		Perspective(I18N._3D_VIEW.value(),-23f, 30f, true, 138.075728, 117.219338, 239.154176),
		Top(I18N.TOP_VIEW.value(),-90f, 0f, false, 0, 20, 0),
		Front(I18N.FRONT_VIEW.value(),0f, 0f, false, 0, 0, 20),
		Side(I18N.SIDE_VIEW.value(),0f, 90f, false, 20, 0, 0);

		private C3DCameraState state;
		private String prettyName;
		
		/**
		 * Each constant builds its own state with a null collection and the constant's name; the Z
		 * rotation is always 0.
		 */
		Defaults(String prettyName, float rotX, float rotY, boolean perspective, double x, double y, double z) {
			this.prettyName = prettyName;
			state = new C3DCameraState(null, name());
			state.perspective = perspective;
			state.getRotate().set(rotX, rotY, 0 );
			state.getTranslateWC().set(x, y, z);
			state.setDistance(GeometryUtilities.distance3D(0, (float)x, 0, (float)y, 0, (float)z));
		}

		public C3DCameraState getState() {
			return state;
		}

		/**
		 * Caches values() so that repeated loops do not clone the array each time; callers share
		 * this array and must not modify it.
		 */
		private static Defaults cachedValues[];

		public static final Defaults[] valuesro() {
			if (cachedValues == null)
				cachedValues = values();
			return cachedValues;
		}

		/**
		 * Interleaves constant names and pretty names, for example Perspective, its label, Top,
		 * its label; the four constants give an array of eight entries.
		 */
		public static final String[] getReservedNames() {
			Defaults[] d = valuesro();
			String[] names = new String[2 * d.length];
			for (int i = 0; i < d.length; i++) {
				names[2 * i] = d[i].name();
				names[2 * i + 1] = d[i].getPrettyName();
			}
			return names;
		}

		/**
		 * Maps a localized label back to its constant name and returns any other name unchanged; a
		 * null name throws NullPointerException at name.equals.
		 */
		public final static String toLegacyName(String name) {
			for (Defaults c : valuesro())
				if (name.equals(c.getPrettyName()))
					return c.name();
			return name;
		}

		/**
		 * Reverse of toLegacyName: maps a constant name to its label and returns unknown names as
		 * given.
		 */
		public final static String toPrettyName(String name) {
			for (Defaults c : valuesro())
				if (name.equals(c.name()))
					return c.getPrettyName();
			return name;
		}

		/**
		 * Returns the localized label so that list widgets show it, while name() stays the key
		 * used for lookups and storage.
		 */
		@Override
		public String toString() {
			return prettyName;
		}

		public String getPrettyName() {
			return prettyName;
		}

	};

	/**
	 * Seeds the defaults only when the collection has no names yet; the result of get is
	 * discarded, so the call matters only for its effect on the collection.
	 */
	public C3DCameras(IC3DPreferencesCallback manager) {
		super(manager);

		if(this.getNames().length==0) {
			for (Defaults d : Defaults.valuesro()) {
				get(d.name());
			}
		}

	}

	/**
	 * Camera view state extended with render settings, an optional display label, a keyframe
	 * animator and a counter that suppresses change events.
	 */
	public static class Camera extends C3DCameraState {


		private String prettyName;
		/**
		 * Cubic keyframe animator for this camera; the persistent listener added in the
		 * constructor fires a change event each time an animation finishes.
		 */
		public KeyFrame cameraKF = new KeyFrame(KeyFrame.Interpolation.CUBIC);

		/**
		 * Uses the manager's own camera collection and takes the name from source, so source must
		 * not be null here.
		 */
		public Camera(IC3DPreferencesCallback manager, C3DCameraState source) {
			this(manager, manager.getCameras(), source.getName(), source);
		}

		public Camera(IC3DPreferencesCallback manager, C3DCameraStates<Camera> cameras, String name, C3DCameraState source) {
			super(cameras, name);

			// With a null name, no values or label are set; only the keyframe listener is
			// registered.
			if (name != null) {

				// The order of precedence is stored preferences, then the source state, then the
				// built-in default of the same name.
				if (hasAtLeasOnePreference(manager)) {
					load(manager);
				} else if (source != null) {
					set(source); // copy from source
				} else {
					// maybe default!
					try {
						// valueOf throws IllegalArgumentException for any name that is not a
						// Defaults constant; that case is swallowed and the camera keeps its
						// initial values.
						C3DCameraState state = Defaults.valueOf(name).getState();
						set(state);
					} catch (Exception e) {
						//Not a default camera
					}
				}

				try {
					// Only built-in names get a label; for other names, getPrettyName falls back
					// to getName().
					setPrettyName(Defaults.valueOf(name).getPrettyName());
				} catch (Exception e) {
				}

			}


			// The listener's finished callback goes through this class's fireValuesChanged, so the
			// event is still dropped while the lock counter is above zero.
			cameraKF.addListener(new IKeyFrameListener() {
				@Override
				public boolean isPersistent() {
					return true;
				}
				@Override
				public void finished() {
					fireValuesChanged();
				}
			});
		}

		// Render settings
		private IRenderer.Mode mode = IRenderer.Mode.valueOf(PreferenceConstants.MODE);
		private boolean lighted = true;
		private boolean backFaceCulling = false;
		private boolean terrainMasking = true;
		private boolean twoSidedLighting = true;
        private boolean wireframeOnShaded = false;
		/**
		 * Bit mask of render options; 21 is 1+4+16. overrideWithFlags uses bit 1 for shadows and
		 * bit 4 for SSAO, and store/load keep bit 2 under the key "boundingbox".
		 */
		private int bits = 21;

		/**
		 * store and load persist these display toggles, but copyRendersettings copies only
		 * showGrid.
		 */
		private boolean showInfoDisplay = false;
		private boolean showAxes = false;
		private boolean showCompass = false;
		private boolean showGizmos = false;
		private boolean showGrid = true;

		/**
		 * Copies the mode, lighting, culling, masking, wireframe, bit mask and grid values, but
		 * not the other show flags or the ambient/diffuse values; it fires no change event.
		 */
		public void copyRendersettings(Camera copyFrom) {
			mode = copyFrom.mode;
			lighted = copyFrom.lighted;
			backFaceCulling = copyFrom.backFaceCulling;
			terrainMasking = copyFrom.terrainMasking;
			twoSidedLighting = copyFrom.twoSidedLighting;
			wireframeOnShaded = copyFrom.wireframeOnShaded;
			bits = copyFrom.bits;
			showGrid = copyFrom.showGrid;
		}

		/**
		 * Fires only on a real change, so repeated calls with the same value do not trigger
		 * listeners.
		 */
		@Override
		public void setPerspective(boolean enabled) {
			// values changed?
			if (enabled != perspective) {
				perspective = enabled;
				fireValuesChanged();
			}
		}

		@Override
		public void setAngleOfView(float degrees) {
			if (angleOfView!=degrees) {
				angleOfView = degrees;
				fireValuesChanged();
			}
		}

		/**
		 * Returns a fresh vector filled from the rotation, so callers can change it without
		 * affecting the camera.
		 */
		public Vector3Df getRotation() {
			return getRotate().copyTo(new Vector3Df());
		}

		/**
		 * Writes the components straight into the rotation and, unlike the render setters, fires
		 * no change event.
		 */
		public void setRotation(Vector3Df rotation) {
			getRotate().set(rotation.c);
		}

		/**
		 * True for Top, Front and Side, matched by internal name.
		 */
		public boolean disableRotate() {
			return C3DCameras.NO_ROTATE.contains(getName());
		}

		public KeyFrame.IAnimation<C3DCameraState> getNearFarAnimation(C3DCameraState state) {
			return new NearFarAnimation(state);
		}
		/**
		 * Steps this camera's nearFar from the start values toward the target's values; capture
		 * must run before set, because the start values begin as NaN.
		 */
		private final class NearFarAnimation implements KeyFrame.IAnimation<C3DCameraState> {
			private boolean cancelled = false;


			private final C3DCameraState target;

			private final float nearStop;
			private final float farStop;

			private float nearStart;
			private float farStart;

			public NearFarAnimation(C3DCameraState target) {
				this.target = target;

				// The stop values are the target's fixed planes, or 1 and 10000 when the target
				// does not use fixed planes.
				if(target.nearFar instanceof C3DFixedNearFar) {
					C3DFixedNearFar fixed = (C3DFixedNearFar)target.nearFar;
					nearStop = fixed.getNear();
					farStop = fixed.getFar();
				} else {
					//Default values!
					nearStop = 1f;
					farStop = 10000f;
				}

				// NaN marks the start values as not yet captured, which capture(true) tests for.
				nearStart = Float.NaN;
				farStart = Float.NaN;

			}

			@Override
			public void cancel() {
				cancelled = true;
			}

			@Override
			public boolean isCancelled() {
				return cancelled;
			}

			@Override
			public void capture(boolean onlyIfUndefined) {

				// With onlyIfUndefined set, start values that are already captured are kept.
				if(onlyIfUndefined && !Float.isNaN(nearStart) && !Float.isNaN(farStart))
					return;

				// Start values come from this camera's fixed planes, or otherwise the same 1 and
				// 10000 fallback as the stop values; capture also clears cancelled, so capturing
				// again reactivates a cancelled animation.
				if(getNearFar() instanceof C3DFixedNearFar) {
					C3DFixedNearFar fixed = (C3DFixedNearFar)getNearFar();
					nearStart  = fixed.getNear();
				} else {
					//camera defined clipping planes
					nearStart = 1f;
				}

				if(getNearFar() instanceof C3DFixedNearFar) {
					C3DFixedNearFar fixed = (C3DFixedNearFar)getNearFar();
					farStart  = fixed.getFar();
				} else {
					//camera defined clipping planes
					farStart = 10000f;
				}
				cancelled = false;
			}

			@Override
			public void set(double gamma) {

				//check the cancelled state!
				if(cancelled)
					return;

				// Interpolates while gamma is below 1; at gamma 1 or above, the planes stay fixed
				// only if the target uses custom clipping planes. Example: nearStart 1, nearStop
				// 5, gamma 0.5 gives near 3.
				if (gamma<1 || target.getCustomClippingPlanes()) {

					float near = (float)((nearStop - nearStart) * gamma + nearStart);
					float far = (float)((farStop - farStart) * gamma + farStart);

					// Each step replaces the nearFar object instead of mutating it, and fires no
					// change event.
					Camera.this.nearFar = new C3DFixedNearFar(near, far);

				} else {

					// Returns to a plain C3DNearFar once the animation ends on a target without
					// custom planes.
					Camera.this.nearFar = new C3DNearFar();
				}

			}	
		}



		/**
		 * Equality and hash code come from the view state alone, so render settings and the label
		 * do not affect them.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean equals = super.equals(obj);
			return equals;
		}

		@Override
		public int hashCode() {
			return super.hashCode();
		}

		public String getPrettyName() {
			return prettyName!=null?prettyName:getName();
		}

		public void setPrettyName(String prettyName) {
			this.prettyName = prettyName;
		}

        /**
         * This and the setters below compare with the current value and fire one event only on a
         * change; the event is still subject to the lock.
         */
        public void setWireframeOnShaded(boolean enabled) {
			if (wireframeOnShaded!=enabled) {
                wireframeOnShaded = enabled;
				fireValuesChanged();
			}
		}

		public boolean hasWireframeOnShaded() {
			return wireframeOnShaded;
		}
		
		public void setTwoSidedLighting(boolean enabled) {
			if (twoSidedLighting!=enabled) {
				twoSidedLighting = enabled;
				fireValuesChanged();
			}
		}

		public boolean hasTwoSidedLighting() {
			return twoSidedLighting;
		}


		public void setBackFaceCulling(boolean enabled) {
			if (backFaceCulling!=enabled) {
				backFaceCulling = enabled;
				fireValuesChanged();
			}
		}

		public boolean hasBackFaceCulling() {
			return backFaceCulling;
		}

		public void setTerrainMasking(boolean enabled) {
			if (terrainMasking!=enabled) {
				terrainMasking = enabled;
				fireValuesChanged();
			}
		}

		public boolean hasTerrainMasking() {
			return terrainMasking;
		}	

		public void setMode(IRenderer.Mode mode) {
			if (this.mode!=mode) {
				this.mode = mode;
				fireValuesChanged();
			}
		}

		public IRenderer.Mode getMode() {
			return mode;
		}

		public int getBits() {
			return bits;
		}

		/**
		 * Replaces the whole mask and fires if it differs; setBit changes single bits.
		 */
		public void setBits(int bits) {
			if (this.bits!=bits) {
				this.bits = bits;
				fireValuesChanged();
			}
		}

		public boolean isLighted() {
			return lighted;
		}

		public void setLighted(boolean lighted) {
			if(this.lighted!=lighted) {
				this.lighted = lighted;
				fireValuesChanged();
			}
		}

		public boolean showGrid() {
			return showGrid;
		}

		public void setShowGrid(boolean showGrid) {
			if(this.showGrid!=showGrid) {
				this.showGrid = showGrid;
				fireValuesChanged();
			}
		}

		public boolean showCompass() {
			return showCompass;
		}

		public void setShowCompass(boolean showCompass) {
			if(this.showCompass!=showCompass) {
				this.showCompass = showCompass;
				fireValuesChanged();
			}
		}

		public boolean showAxes() {
			return showAxes;
		}

		public void setShowAxes(boolean showAxes) {
			if(this.showAxes!=showAxes) {
				this.showAxes = showAxes;
				fireValuesChanged();
			}
		}

		public boolean showGizmos() {
			return showGizmos;
		}

		public void setShowGizmos(boolean showGizmos) {
			if(this.showGizmos!=showGizmos) {
				this.showGizmos = showGizmos;
				fireValuesChanged();
			}
		}

		public boolean showInfoDisplay() {
			return showInfoDisplay;
		}

		public void setShowInfoDisplay(boolean showInfoDisplay) {
			if(this.showInfoDisplay!=showInfoDisplay) {
				this.showInfoDisplay = showInfoDisplay;
				fireValuesChanged();
			}
		}

		/**
		 * The test is true only when the bit would change. Example: with bits 21, setBit(4,false)
		 * gives 17 and fires, while setBit(16,false) gives 5 silently.
		 */
		public void setBit(int bit, boolean enabled) {
			// values changed?
			if ((enabled && (bits&bit)==0) || (!enabled && (bits&bit)!=0)) {
				if (enabled) // enable
					bits |= bit;
				else
					bits &= ~bit;

				// bits 8, 16 and 32 change silently
				if (bit!=8 && bit!=16 && bit!=32) {
					fireValuesChanged();
				}
			}
		}

		/**
		 * True if any bit of the given mask is set in bits.
		 */
		public boolean hasBit(int bit) {
			if ((bits&bit)!=0)
				return true;
			return false;
		}

		/**
		 * Camera light terms; store and load do not persist them, and their setters fire no event.
		 */
		private float camLightAmbient = 0.0f;
		private float camLightDiffuse = 1.0f;

		public float getAmbient() {
			return camLightAmbient;
		}

		public float getDiffuse() {
			return camLightDiffuse;
		}

		public void setAmbient(float camLightAmbient) {
			this.camLightAmbient = camLightAmbient;
		}

		public void setDiffuse(float camLightDiffuse) {
			this.camLightDiffuse = camLightDiffuse;
		}

		// change events are suppressed while greater than zero
		private int lockChangeTrigger = 0;

		/**
		 * Events raised while the counter is above zero are dropped, not queued; a caller that
		 * needs one must fire it after allowChangeTrigger.
		 */
		@Override
		public void fireValuesChanged() {
			if(lockChangeTrigger==0)
				super.fireValuesChanged();
		}

		/**
		 * Must be paired with allowChangeTrigger. The counter may nest up to six levels: the
		 * seventh call throws, because the counter is already 6. Nested calls log a warning unless
		 * running standalone.
		 */
		public void preventChangeTrigger() {
			if(lockChangeTrigger>0 && !Version.isStandalone()) org.welrano.lib3d2.Activator.getDefault().log.warning("Nested calls to Camera::preventChangeTrigger() might lead to unintented behavior. A developper should review the design.");
			if(lockChangeTrigger>5) throw new IllegalStateException("Large number of Camera::preventChangeTrigger() calls.");
			lockChangeTrigger++;
		}

		public void allowChangeTrigger() {
			// Throws on an allow call with no matching prevent, which keeps the counter from going
			// negative.
			if(lockChangeTrigger==0) throw new IllegalStateException("Too many calls to Camera::allowChangeTrigger().");
			lockChangeTrigger--;
		}

		/**
		 * The superclass stores the view first; the render settings then go into the same
		 * per-camera store. Of the bit mask, only the shadow, SSAO and bit 2 values are persisted.
		 */
		@Override
		public void store(IC3DPreferencesCallback callback) {
			super.store(callback);

			IPreferenceStore store = callback.getStore(this);

			PreferencesUtilities.set(store, "light", isLighted());
			PreferencesUtilities.set(store, "mode", getMode().name());
			PreferencesUtilities.set(store, "wireframeOnShaded", hasWireframeOnShaded());
			PreferencesUtilities.set(store, "shadows",hasBit(C3DContext.SHADOWS));
			PreferencesUtilities.set(store, "ssao",hasBit(C3DContext.SSAO));
			PreferencesUtilities.set(store, "backFaceCulling",hasBackFaceCulling());
			PreferencesUtilities.set(store, "terrainMasking", hasTerrainMasking());
			PreferencesUtilities.set(store, "twoSidedLighting", hasTwoSidedLighting());
			PreferencesUtilities.set(store, "infoDisplay", showInfoDisplay());
			PreferencesUtilities.set(store, "axes", showAxes());
			PreferencesUtilities.set(store, "compass", showCompass());
			PreferencesUtilities.set(store, "grid", showGrid());
			PreferencesUtilities.set(store, "gizmos", showGizmos());
			PreferencesUtilities.set(store, "boundingbox", hasBit(2));
		}

		/**
		 * Uses the "mode" key as the sign of stored settings, because store always writes it.
		 */
		public boolean hasPreferences(IC3DPreferencesCallback callback) {
			IPreferenceStore store = callback.getStore(this);
			return store.contains("mode");
		}

		@Override
		public void load(IC3DPreferencesCallback callback) {
			// Each read defaults to the current value, so a missing key leaves that field
			// unchanged; fields are assigned directly, so this method itself fires no event.
			super.load(callback);


			IPreferenceStore store = callback.getStore(this);

			lighted = PreferencesUtilities.getBoolean(store, "light", isLighted());

			// A missing or unknown mode name throws inside valueOf, and the exception is swallowed
			// so the current mode is kept.
			try {
				mode = IRenderer.Mode.valueOf(PreferencesUtilities.getString(store, "mode"));
			} catch (Exception e) {
			}

			wireframeOnShaded =PreferencesUtilities.getBoolean(store, "wireframeOnShaded", hasWireframeOnShaded());

			// Turns the stored boolean back into the bit: set when true, cleared when false.
			if(PreferencesUtilities.getBoolean(store, "shadows",hasBit(C3DContext.SHADOWS))) {
				bits |= C3DContext.SHADOWS; // set bit
			} else {
				bits &= ~C3DContext.SHADOWS; // remove bit
			}

			if(PreferencesUtilities.getBoolean(store, "ssao",hasBit(C3DContext.SSAO))) {
				bits |= C3DContext.SSAO; // set bit
			} else {
				bits &= ~C3DContext.SSAO; // remove bit
			}

			backFaceCulling = PreferencesUtilities.getBoolean(store, "backFaceCulling", hasBackFaceCulling());
			terrainMasking = PreferencesUtilities.getBoolean(store, "terrainMasking", hasTerrainMasking());
			twoSidedLighting = PreferencesUtilities.getBoolean(store, "twoSidedLighting", hasTwoSidedLighting());

			showInfoDisplay = PreferencesUtilities.getBoolean(store, "infoDisplay", showInfoDisplay());
			showAxes = PreferencesUtilities.getBoolean(store, "axes", showAxes());
			showCompass = PreferencesUtilities.getBoolean(store, "compass", showCompass());
			showGrid = PreferencesUtilities.getBoolean(store, "grid", showGrid());
			showGizmos = PreferencesUtilities.getBoolean(store, "gizmos", showGizmos());

			if(PreferencesUtilities.getBoolean(store, "boundingbox", hasBit(2))) {
				bits |= 2; // set bit
			} else {
				bits &= ~2; // remove bit
			}

		}

		/**
		 * Later checks win when both opposite flags are present: OFF beats ON, TEXTURED beats
		 * SHADED beats WIREFRAME, and ORTHOGONAL beats PERSPECTIVE. Fields are set directly and a
		 * single event is fired at the end.
		 */
		public void overrideWithFlags(EnumSet<C3DContext.Flag> intersection) {
			if (intersection.contains(C3DContext.Flag.INFO_DISPLAY_ON))
				showInfoDisplay = true;
			if (intersection.contains(C3DContext.Flag.INFO_DISPLAY_OFF))
				showInfoDisplay = false;

			if (intersection.contains(C3DContext.Flag.GRID_ON))
				showGrid = true;
			if (intersection.contains(C3DContext.Flag.GRID_OFF))
				showGrid = false;

			if (intersection.contains(C3DContext.Flag.AXES_ON))
				showAxes = true;
			if (intersection.contains(C3DContext.Flag.AXES_OFF))
				showAxes = false;

			if (intersection.contains(C3DContext.Flag.COMPASS_ON))
				showCompass = true;
			if (intersection.contains(C3DContext.Flag.COMPASS_OFF))
				showCompass = false;

			if (intersection.contains(C3DContext.Flag.GIZMOS_ON))
				showGizmos = true;
			if (intersection.contains(C3DContext.Flag.GIZMOS_OFF))
				showGizmos = false;

			if (intersection.contains(C3DContext.Flag.WIREFRAME))
				mode = IRenderer.Mode.M_WIREFRAME;

			if (intersection.contains(C3DContext.Flag.SHADED))
				mode = IRenderer.Mode.M_SHADED;

			if (intersection.contains(C3DContext.Flag.TEXTURED))
				mode = IRenderer.Mode.M_TEXTURED;

			if (intersection.contains(C3DContext.Flag.LIGHT_ON))
				lighted = true;

			if (intersection.contains(C3DContext.Flag.LIGHT_OFF))
				lighted = false;

			if (intersection.contains(C3DContext.Flag.WIREFRAME_ON_SHADED_ON))
				wireframeOnShaded = true;

			if (intersection.contains(C3DContext.Flag.WIREFRAME_ON_SHADED_OFF))
				wireframeOnShaded = false;

			// Uses the literal bits 1 and 4 for shadows and SSAO.
			if (intersection.contains(C3DContext.Flag.SHADOWS_ON))
				bits |= 1; // set bit

			if (intersection.contains(C3DContext.Flag.SHADOWS_OFF))
				bits &= ~1; // remove bit

			if (intersection.contains(C3DContext.Flag.SSAO_ON))
				bits |= 4; // set bit

			if (intersection.contains(C3DContext.Flag.SSAO_OFF))
				bits &= ~4; // remove bit


			if (intersection.contains(C3DContext.Flag.BACK_FACE_CULLING_ON))
				backFaceCulling = true;

			if (intersection.contains(C3DContext.Flag.BACK_FACE_CULLING_OFF))
				backFaceCulling = false;

			if (intersection.contains(C3DContext.Flag.TERRAIN_MASKING_ON))
				terrainMasking = true;

			if (intersection.contains(C3DContext.Flag.TERRAIN_MASKING_OFF))
				terrainMasking = false;

			if (intersection.contains(C3DContext.Flag.TWOSIDEDLIGHTING_ON))
				twoSidedLighting = true;

			if (intersection.contains(C3DContext.Flag.TWOSIDEDLIGHTING_OFF))
				twoSidedLighting = false;

			if(intersection.contains(C3DContext.Flag.PERSPECTIVE))
				perspective = true;
			if(intersection.contains(C3DContext.Flag.ORTHOGONAL))
				perspective = false;

			fireValuesChanged();

		}


		/**
		 * Only while an animation is running, applies the keyframe at once and runs its listeners.
		 */
		public void flushAnimation() {
			if(cameraKF.isRunning()) {
				cameraKF.set();
				cameraKF.runListeners();
			}
		}


	}

	/**
	 * Factory for cameras in this collection; it passes the inherited prefs as the manager.
	 */
	@Override
	public Camera newState(C3DCameraStates<Camera> parent, String name, C3DCameraState state) {
		return new Camera(prefs, parent, name, state);
	}

}
