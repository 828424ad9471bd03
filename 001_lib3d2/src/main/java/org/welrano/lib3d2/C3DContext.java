/*
 * Holds the per-view state of a 3D viewport: the active camera, colors and flags read from
 * preferences, the selection and hover sets, the visible objects with their bounding box, the
 * visibility buffers, and the current GL matrices and viewport. A render host builds it around a
 * render core and calls setupContext while a GL context is current. Each frame, render clears the
 * target and runs the core; when no core is active it calls matrixSetup directly. matrixSetup
 * fills mvMat and projMat, and together with the viewport array set by setViewport they drive
 * every screen-to-scene mapping: projection, view rays, pick matrices and terrain intersection.
 * Camera changes go through applyCameraState, either at once or as keyframes scheduled on the
 * host, and preference or camera state changes end in redraw requests.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererGL;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.opengl.GL4;
import javax.media.opengl.glu.GLU;

import org.welrano.adapters.DefaultCoordsFormatter;
import org.welrano.adapters.ICoordsFormatter;
import org.welrano.adapters.MeasurementUnitAdapter;
import org.welrano.caf.IAssociatedObjectProvider;
import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.SortedFloatMultiMap;
import org.welrano.lib3d2.buffers.C3DStandardQuadrics;
import org.welrano.lib3d2.buffers.C3DVisibilityBuffers;
import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.leaf.C3DText;
import org.welrano.lib3d2.misc.C3DGLFrameBufferObject;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.misc.IC3DNearFar;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.state.C3DCameraStates;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.state.C3DGLState;
import org.welrano.lib3d2.state.C3DLightState;
import org.welrano.lib3d2.state.IC3DContextListener;
import org.welrano.lib3d2.state.IC3DStateListener;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.C3DProjectionMatrix;
import org.welrano.lib3d2.ui.ILocalEdits;
import org.welrano.lib3d2.ui.ViewFlagAction;
import org.welrano.lib3d2.units.C3DContextStateManager;
import org.welrano.lib3d2.units.C3DGizmoContentUnit;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.lib3d2.units.IC3DRenderContentUnit;
import org.welrano.lib3d2.units.IC3DRenderUnit;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector2D;
import org.welrano.math.Vector2Df;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.rcp.Log;
import org.welrano.threads.Exec;
import org.welrano.ui.IEditObjectsChangedListener;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.hid.UIProjection;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIScalar;
import org.welrano.ui.hid.UIVector;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.ConstSystemInfoLeaf;
import org.welrano.util.MemoryTrackerObject;
import org.welrano.util.NumberUtilities;
import org.welrano.util.SystemInfoTree;
import org.welrano.util.TextUtilities;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Display;

public final class C3DContext extends MemoryTrackerObject implements IC3DStateListener, IPropertyChangeListener {

	/**
	 * A single logger shared by all contexts, taken from the plugin activator when the class
	 * loads.
	 */
	private final static Log log = Activator.getDefault().log;

	/**
	 * Sentinel intersectable with an empty bounding box and no faces. Every intersection query on
	 * it returns false, so it can stand in a hover or selection slot without ever being picked.
	 */
	public static final IC3DIntersectableObject HOVER_SEL = new IC3DIntersectableObject() {
		public C3DBoundingBox getBoundingBox() {
			return new C3DBoundingBox();
		}

		public boolean getIntersection(final C3DContext context, final float[] pickMatrix, final IntersectionMode mode, final Collection<IC3DIntersectableObject> result) {
			return false;
		}

		public int getFaceCount() {
			return 0;
		}

		public boolean getRayIntersection(final C3DContext context, float[] pickMatrix, final IntersectionModeRay mode, final Vector3Df rayO, final Vector3Df rayD, final RayIntersectionResult result) {
			return false;
		}

		public boolean intersectsRay(Vector3Df rayO, Vector3Df rayD) {
			return false;
		}
	};

	public static final String PS_CAPTURE_PATH = "view3d.capture.path";

	/**
	 * Flags used when setRenderCore receives null and builds a fallback render core: a viewport
	 * with view flags and all menus and settings groups enabled.
	 */
	public final static Flag[] DEFAULT_FLAGS = new Flag[] { Flag.VIEWPORT,
			Flag.ENABLE_VIEW_FLAGS, Flag.VISIBILITY_MENU_ON, Flag.VIEW_SETTINGS_MENU_ON, Flag.SETTINGS_MENU_GROUP_LENS_ON, Flag.SETTINGS_MENU_GROUP_SIMPLE_ON,
			Flag.SETTINGS_MENU_GROUP_ADVANCED_ON, Flag.SETTINGS_MENU_GROUP_HEADUP_ON, Flag.SETTINGS_MENU_GROUP_DEV_ON, Flag.BOOKMARKS_MENU_ON };

	/**
	 * Bit masks stored in the camera's bit set and tested with hasBit and setBit. They are powers
	 * of two, so several can be combined, and ALL_BITS covers the low eight bits.
	 */
	public final static int SHADOWS = 1;
	public final static int BOUNDING_BOXES = 2;
	public final static int SSAO = 4;
	public final static int LASER_LINE = 8;
	public final static int VIEWSHEDS = 16;
	public final static int VIEWSHEDS_STATS = 32;
	public final static int ALL_BITS = 0xff;

	public static final Vector3Df Y_UP = new Vector3Df(0, 1, 0);

	private static int idCntr;

	/**
	 * Unique per-instance id taken from a static counter; hashCode and equals use it, so two
	 * contexts are equal only when their ids match.
	 */
	private int id = incIdCtr();

	/**
	 * Listeners told about camera switches through fireCameraChanged.
	 */
	private ListenerList<IC3DContextListener> listeners = new ListenerList<>();

	/**
	 * The camera starts from the default state chosen by PreferenceConstants.CAM_SELECTION, and
	 * the light comes from the preference callback. One visibility buffer set is created per
	 * BufferUpdateType, in ordinal order, because getVisibilityBuffers and updateObjects index the
	 * array by ordinal. init then resets the selection state.
	 */
	public C3DContext(final IC3DRenderHost renderHost, final C3DRenderCore renderGraph, final IC3DPreferencesCallback prefs) {
		assert (renderHost != null && renderGraph != null);
		this.prefs = prefs;
		this.camera = new C3DCameras.Camera(prefs, C3DCameras.Defaults.valueOf(PreferenceConstants.CAM_SELECTION).getState());
		this.light = prefs.getLightState();

		this.renderHost = renderHost;
		this.renderCore = renderGraph;

		for (int i = 0; i < visibilityBuffers.length; i++) {
			visibilityBuffers[i] = new C3DVisibilityBuffers(C3DScene.BufferUpdateType.values()[i]);
		}
		init();
	}

	private static int incIdCtr() {
		return idCntr++;
	}

	public IC3DRenderHost renderHost;

	/**
	 * Filled by checkGLSupport from GL_MAX_RENDERBUFFER_SIZE and GL_MAX_SAMPLES; -1 means
	 * setupContext has not run yet.
	 */
	public int maxFBORenderBufferSize = -1;
	public int maxFBOSamples = -1;
	private int samples;

	/**
	 * True only when the renderbuffer size limit is at least 4096 and the disableShadowsAndSSAO
	 * system property is absent.
	 */
	public boolean supportsShadowsAndSSAO;

	public GLU glu = new GLU();

	public C3DColor gridColor = new C3DColor(PreferenceConstants.GRID_COLOR);
	public C3DColor backgroundColor = new C3DColor(PreferenceConstants.BACKGROUND_COLOR);
	public C3DColor objectColor = new C3DColor(PreferenceConstants.OBJECT_COLOR);
	public C3DColor boundingBoxColor = new C3DColor(PreferenceConstants.BOUNDING_BOX_COLOR);
	public C3DColor wireframeColor = new C3DColor(PreferenceConstants.WIREFRAME_COLOR);
	public C3DColor wireframeSelColor = new C3DColor(PreferenceConstants.WIREFRAMESEL_COLOR);
	public C3DColor wireframeSel2Color = new C3DColor(PreferenceConstants.WIREFRAMESEL2_COLOR);
	public C3DColor highlightColor = new C3DColor(PreferenceConstants.HIGHLIGHT_COLOR);
	public C3DColor errorColor = new C3DColor(PreferenceConstants.ERROR_COLOR);
	public C3DColor measurementColor = new C3DColor("#FF8400");
	public C3DColor constraintColor = C3DColor.MAGENTA;

	/**
	 * Camera animation length. overrideWithFlags forces 500 or 0 depending on the ANIMATE_CAM and
	 * DONT_ANIMATE_CAM flags.
	 */
	public int animationDelay = 500;
	public float lineWidth = 1f;
	public boolean noShadowWhileTumble = false;
	
	/**
	 * When true, render clears color and depth to backgroundColor before the render core runs.
	 */
	public boolean autoGlClear = true;

	public IC3DUnitValidator unitValidator = new C3DDefaultUnitValidator();

	public boolean reloadShaders = false;
	/**
	 * Static and shared by all contexts: the context whose camera is currently tumbling, plus a
	 * pending request to clear that state, which updateTumbling applies.
	 */
	private static C3DContext tumbling;
	private static boolean clearTumbling;
	public boolean useLight = true;

	public C3DLightState light;

	private ColorPolicy colorPolicy = ColorPolicy.USER_OR_DEFAULT_COLOR;

	private float gridScale = 1f;

	private C3DGLNamedObject.C3DGLHandle offscreen;

	private C3DRenderCore renderCore;
	public IC3DRenderContentUnit.RenderContent currentRenderContentType;
	public long nativeCallsPerFrameCount;
	/**
	 * Column-major model-view and projection matrices copied by matrixSetup. The mapping, picking
	 * and view-ray methods read them, so they reflect the last matrixSetup call.
	 */
	public double[] mvMat = new double[16];
	public double[] projMat = new double[16];
	/**
	 * x, y, width and height in unscaled UI units. setViewport and setViewportPrescaled divide the
	 * GL values back by viewportScaleX and viewportScaleY before storing them here.
	 */
	private int[] viewport = new int[4];
	/**
	 * Set whenever the selection, hover set or selection visibility changes. It is never reset
	 * here, so it has to be cleared elsewhere.
	 */
	public boolean selectionChanged;
	/**
	 * Visibility toggle for the selection highlight that can be frozen. Once setLocked has been
	 * called, setIfNotLocked stops changing the value and returns false, and no method unlocks it
	 * again.
	 */
	private final class SelectionVisibility {
		private boolean visible = true;
		private boolean locked = false;

		public SelectionVisibility()  {
		}

		public boolean setIfNotLocked(boolean visible) {
			if (!locked) {
				this.visible = visible;
				return true;
			}
			return false;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setLocked() {
			locked = true;
		}
		
		public boolean isLocked() {
			return locked;
		}
	}

	private final SelectionVisibility selectionVisibility  = new SelectionVisibility();
	/**
	 * Replaced wholesale by setSelection, and the caller's collection is kept rather than copied.
	 * updateAssociatedObjects and isolate iterate it.
	 */
	private Collection<IC3DObject> selectedObjs = Collections.emptySet();
	private IEditObjectsChangedListener.EditObjectMode editObjectMode = IEditObjectsChangedListener.EditObjectMode.NONE;
	/**
	 * Identity-based set, so associated objects are matched by reference, not by equals.
	 */
	private Collection<Object> associatedObjs = new IdentityHashSet<>();

	// all currently hovered objects, first is the front object, may be empty
	private List<IC3DObject> hoverObjects = new ArrayList<>();

	private IC3DObject selectedLeadObject;
	private IC3DObject selectedEditObject;

	private ILocalEdits localEdits;

	public boolean isolationEnabled;

	public boolean viewFlagsEnabled;

	/**
	 * One entry per BufferUpdateType, indexed by ordinal.
	 */
	private C3DVisibilityBuffers[] visibilityBuffers = new C3DVisibilityBuffers[C3DScene.BufferUpdateType.values().length];

	/**
	 * Objects that passed the visibility filter. The bounding box below is kept in step with it by
	 * addObjects, removeObjects and the update methods.
	 */
	private C3DFlagDependentSet visibleObjects = new C3DFlagDependentSet(this);

	private C3DSmartBoundingBox visibleObjBB = new C3DSmartBoundingBox();

	Map<String, ViewFlagAction> viewFlags = new HashMap<String, ViewFlagAction>();

	private C3DCameras.Camera camera;
	private IC3DVisibilityFilter visibilityFilter;

	/**
	 * Ring buffer of the last five frame times, fed by setCurrentRenderTime. filteredFPS starts at
	 * the 120 cap before any time has been recorded.
	 */
	private final long[] previousRenderTimes = new long[5];
	private int renderTimeIdx = 0;
	private float filteredFPS = 120f;
	private IC3DPreferencesCallback prefs;
	public MeasurementUnitAdapter dmu = new MeasurementUnitAdapter(new DefaultCoordsFormatter());
	private static boolean glInfoAdded;
	/**
	 * A zero value from the system property is replaced by 1 in checkRenderingOptions, because
	 * setViewport divides by these factors.
	 */
	public float viewportScaleX = 1f;  // scales the gl viewport, read from system properties
	public float viewportScaleY = 1f;
	public boolean doingBigDrag;

	public C3DStandardQuadrics getQuadrics() {
		return standardQuadrics;
	}

	public boolean hasViewsheds = false;

	private static final float MIN_BB_SZ = 1f;
	/**
	 * When the forceFrameAspectRatio system property is set, frame replaces the host aspect ratio
	 * with one of two fixed values.
	 */
	private static final boolean FORCE_FRAME_ASPECT_RATIO = System.getProperty("forceFrameAspectRatio") != null;

	/**
	 * Static scratch buffers shared by all contexts. mapToViewport writes tmp and
	 * mapToRenderCoordinatesPlanar writes tmpResult, and both read the values back at once.
	 */
	private static final double[] tmp = new double[6];

	private static final IntersectionUtilities.RayPlane3DResult tmpResult = new IntersectionUtilities.RayPlane3DResult();

	/**
	 * Scale limit above which calculateMaxTerrainHeightAt skips terrains whose bounding box does
	 * not contain the sample point.
	 */
	public static final float TERRAIN_RAMP_MAX = 10000f;

	private C3DProjectionMatrix projectionMatrix = new C3DProjectionMatrix();

	/**
	 * Reused output array for the projection matrix in matrixSetup, which avoids an allocation
	 * each frame.
	 */
	protected float[] projectionMatrixA = new float[4*4];

	/**
	 * Previous GL state snapshot, kept only while GL state tracing is on, so render can print
	 * differences.
	 */
	private C3DGLState lastState = null;

	public void setColorPolicy(ColorPolicy policy) {
		this.colorPolicy = policy;
	}

	/**
	 * The enum ordinal is passed to shaders, so reordering the ColorPolicy constants changes the
	 * values the shaders receive.
	 */
	public int getColorPolicyAsUniform() {
		return colorPolicy.ordinal();
	}

	public ColorPolicy getColorPolicy() {
		return colorPolicy;
	}

	public float getGridScale() {
		return gridScale;
	}

	/**
	 * Picks a grid spacing that is a power of ten in display units, spanning about 100 pixels. w
	 * is the view width at the focus distance, 2·d·tan(fov/2). Example: fov 60°, distance 100,
	 * viewport width 1000, toMeter 1 gives w = 115.47 and finalScale = 100·115.47/1000 = 11.55;
	 * log10 is 1.06, which rounds to 1, so gridScale is 10.
	 */
	public void updateGridScale() {
		final double dPx = 100; // desired size in pixel
		final double viewAngleRad = Math.toRadians(camera.angleOfView / 2.0);
		final double w = 2 * camera.getPoIWC().distance(camera.getTranslateWC()) * Math.tan(viewAngleRad);
		final double finalScale = dPx * w / (viewport[2] * ((ICoordsFormatter) dmu.get()).getToMeter());
		gridScale = (float) (((ICoordsFormatter) dmu.get()).getToMeter() * Math.pow(10, Math.round(Math.log10(finalScale))));
	}

	public void setOffscreen(final C3DGLNamedObject.C3DGLHandle offscreen) {
		this.offscreen = offscreen;
	}

	public C3DGLNamedObject.C3DGLHandle getOffscreen() {
		return this.offscreen;
	}

	/**
	 * Highest possible supported samples count. Even for offscreen buffer.
	 */
	public int getSamples() {
		if (offscreen != null) {
			return ((C3DGLFrameBufferObject) offscreen.getNamedObject()).getFSAALevel();
		} else {
			return samples;
		}
	}

	/**
	 * Binds the offscreen framebuffer when one is set, otherwise the default framebuffer 0, so
	 * passes that restore "the" target work the same during snapshots.
	 */
	public void bindDefaultRenderTarget(final GL4 gl) {
		if (offscreen != null) {
			offscreen.directBind(gl, this);
		} else {
			gl.glBindFramebuffer(GL4.GL_FRAMEBUFFER, 0);
		}
	}

	/**
	 * Binds only the read target: the first GL name of the offscreen object, or 0 for the window
	 * surface.
	 */
	public void bindDefaultReadRenderSource(final GL4 gl) {
		if (offscreen != null) {
			gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, offscreen.getNamedObject().getGLNames()[0]);
		} else {
			gl.glBindFramebuffer(GL4.GL_READ_FRAMEBUFFER, 0);
		}
	}

	/**
	 * Non-positive times are ignored. Times are in nanoseconds, and the FPS comes from the slowest
	 * of the last five frames. Example: a worst frame of 20,000,000 ns gives 1e9/2e7 + 0.5 = 50.5.
	 * A worst frame of 5 ms gives 200.5, which is capped to 120.
	 */
	public void setCurrentRenderTime(final long currentRenderTime) {
		if (currentRenderTime > 0) {
			previousRenderTimes[renderTimeIdx++ % previousRenderTimes.length] = currentRenderTime;

			// worst-case-filter
			long mx = 0;
			for (int i = 0; i < previousRenderTimes.length; i++) {
				mx = Math.max(mx, previousRenderTimes[i]);
			}

			// round up, capped at 120
			filteredFPS = 1E9f / mx + 0.5f;
			if (filteredFPS > 120) {
				filteredFPS = 120;
			}
		}
	}

	public float getFilteredFPS() {
		return filteredFPS;
	}

	public IRenderer getRenderer() {
		return renderer;
	}

	private IRenderer renderer = null;
	private C3DStandardQuadrics standardQuadrics = new C3DStandardQuadrics();

	/**
	 * Needs a current GL context, because checkGLSupport and addGLInfoToSystemInfoTree query GL.
	 * Without preferences, a camera is built from the preference camera set and no state or
	 * property listener is registered, so camera and preference changes will not trigger redraws.
	 */
	public void setupContext(boolean withPreferences) {
		checkRenderingOptions();
		renderCore.attach(renderHost);
		checkGLSupport();
		if (withPreferences) {
			loadFromPreferences();
			prefs.loadViewSettings(this);
			camera.addStateListener(this);
			prefs.addPropertyChangeListener(this);
			PreferenceConstants.setCurrentPrefs(prefs);
		} else {
			camera = new C3DCameras.Camera(prefs, prefs.getCameras(), null, null);
		}
		addGLInfoToSystemInfoTree();
	}

	/**
	 * Reads the viewport scale factors from system properties, falling back to 1 for a missing or
	 * zero value. Render core flags are applied here too, so they override the defaults before
	 * preferences load.
	 */
	private void checkRenderingOptions() {
		viewportScaleX = NumberUtilities.parseWithDefault(System.getProperty("c3dviewportScale.x"), 1f);
		if (viewportScaleX == 0f) {
			viewportScaleX = 1f;
		}
		viewportScaleY = NumberUtilities.parseWithDefault(System.getProperty("c3dviewportScale.y"), 1f);
		if (viewportScaleY == 0f) {
			viewportScaleY = 1f;
		}
		if (renderCore != null && renderCore.getFlags() != null) {
			overrideWithFlags(renderCore.getFlags());
		}
	}

	/**
	 * Queries the GL limits once. The same one-element array is reused for the two limit queries.
	 */
	private void checkGLSupport() {
		final GL4 gl = renderHost.getGL();
		final int[] value = new int[1];
		gl.glGetIntegerv(GL4.GL_MAX_RENDERBUFFER_SIZE, value, 0);
		maxFBORenderBufferSize = value[0];
		gl.glGetIntegerv(GL4.GL_MAX_SAMPLES, value, 0);
		maxFBOSamples = value[0];
		supportsShadowsAndSSAO = System.getProperty("disableShadowsAndSSAO") == null && maxFBORenderBufferSize >= 4096;
		if (!supportsShadowsAndSSAO) {
			log.warning("Graphics driver does not support shadows or ambient occlusion. Disabling.");
		}
		final int[] sampleCount = new int[1];
		gl.glGetIntegerv(GL4.GL_SAMPLES, sampleCount, 0);
		samples = sampleCount[0];
	}

	/**
	 * Static guard: only the first context set up in the process publishes GL info. The GPU memory
	 * is converted from bytes to GB by dividing by 1024 three times.
	 */
	private void addGLInfoToSystemInfoTree() {
		if (!glInfoAdded) {
			glInfoAdded = true;
			final GL4 gl = renderHost.getGL();
			final DecimalFormat format = TextUtilities.decimalFormatFix(3);
			SystemInfoTree.addInfo("/OpenGL", new ConstSystemInfoLeaf("renderer", gl.glGetString(GL4.GL_RENDERER)));
			SystemInfoTree.addInfo("/OpenGL", new ConstSystemInfoLeaf("vendor", gl.glGetString(GL4.GL_VENDOR)));
			SystemInfoTree.addInfo("/OpenGL", new ConstSystemInfoLeaf("version", gl.glGetString(GL4.GL_VERSION)));
			SystemInfoTree.addInfo("/OpenGL", new ConstSystemInfoLeaf("Total GPU Memory",
					format.format(C3DRenderCore.getDedicatedGPUMemoryInBytes(gl) / 1024.0 / 1024.0 / 1024.0) + " GB"));
			SystemInfoTree.addInfo("/OpenGL/C3DContext", new ConstSystemInfoLeaf("Samples", samples));
			SystemInfoTree.addInfo("/OpenGL/C3DContext", new ConstSystemInfoLeaf("FBO Samples", maxFBOSamples));
		}
	}

	/**
	 * Returns false when the core is unchanged. The old core is detached and the new one attached
	 * inside a make-current/release pair, so GL resources are freed and created on the right
	 * context; a null argument installs a fresh core with DEFAULT_FLAGS. init then clears the
	 * selection and hover state, which belonged to the old scene.
	 */
	public boolean setRenderCore(final C3DRenderCore renderCore) {
		if (this.renderCore == renderCore) {
			return false;
		}
		renderHost.makeContextCurrent();
		try {
			this.renderCore.detach(renderHost);
			if (renderCore != null) {
				this.renderCore = renderCore;
			} else {
				this.renderCore = new C3DRenderCore(DEFAULT_FLAGS);
				this.renderCore.createUnits();
			}
			this.renderCore.attach(renderHost);
		} finally {
			renderHost.releaseContext();
		}
		init();
		return true;
	}

	@Deprecated
	public void legacyRedrawCall() {
		Display.getDefault().asyncExec(new Runnable() {
			@Override
			public void run() {
				C3DContext.this.renderHost.doRedraw(Exec.SYNC);
			}
		});
	}

	/**
	 * GL-side teardown runs only when a render core is still attached, and renderCore is nulled at
	 * the end, so a second call skips that part; isDisposed reports this state. Cached text
	 * objects, quadrics and the renderer are disposed on every call.
	 */
	public void disposeContext() {
		if (renderCore != null) {
			prefs.removePropertyChangeListener(this);
			if (camera != null) {
				camera.removeStateListener(this);
			}
			for (int i = 0; i < visibilityBuffers.length; i++) {
				visibilityBuffers[i] = C3DUtilities.tryDispose(visibilityBuffers[i]);
			}
			renderCore.detach(renderHost);
			glu = null;
			renderCore = null;
			projectionMatrix = null;
			viewFlags = null;
			C3DContextStateManager.disposeStatesForContext(this);
		}
		for (final C3DText text : textObjects.values()) {
			text.dispose();
		}
		textObjects.clear();
		if (standardQuadrics != null) {
			standardQuadrics = C3DUtilities.tryDispose(standardQuadrics);
			standardQuadrics = null;
		}
		if (renderer != null) {
			renderer.dispose();
			renderer = null;
		}
	}

	public boolean isDisposed() {
		return renderCore == null;
	}

	/**
	 * Resets the selection, associated objects, hover list and edit state to empty and marks the
	 * selection as changed. Selection visibility goes back to visible unless it has been locked.
	 */
	public void init() {
		selectedObjs.clear();
		editObjectMode = IEditObjectsChangedListener.EditObjectMode.NONE;
		associatedObjs.clear();
		selectedLeadObject = null;
		selectedEditObject = null;
		localEdits = null;
		hoverObjects.clear();
		selectionChanged = true;
		selectionVisibility.setIfNotLocked(true);
	}

	public C3DCameras.Camera getCamera() {
		return camera;
	}

	public Collection<C3DBookmarks.Bookmark> getBookmarks() {
		return prefs.getBookmarks().getAllFrom(getCamera());
	}

	/**
	 * Makes the given camera the active one, moves the state listener to it and notifies the context listeners.
	 * @param camera new active camera. used for setup of this core
	 */
	public void setCamera(final C3DCameras.Camera camera) {
		if (this.camera == camera) {
			return;
		}

		final C3DCameras.Camera old = this.camera;
		this.camera = camera;
		if (old != null) {
			old.removeStateListener(this);
		}
		if (this.getRenderCore() != null && this.getRenderCore().getFlags() != null) {
			this.camera.overrideWithFlags(this.getRenderCore().getFlags());
		}
		camera.addStateListener(this);
		fireCameraChanged(old, camera);
		renderHost.doRedraw(Exec.ASYNC);
		prefs.storeViewSettings(this);
	}

	public void addContextListener(final IC3DContextListener listener) {
		listeners.add(listener);
	}

	public void removeContextListener(final IC3DContextListener listener) {
		listeners.remove(listener);
	}

	/**
	 * ListenerList iterates a snapshot, so listeners may remove themselves during the callback.
	 */
	private void fireCameraChanged(final C3DCameras.Camera oldCam, final C3DCameras.Camera activeCamera) {
		listeners.forEach(listener -> {
			listener.cameraChanged(oldCam, activeCamera);
		});
	}

	/**
	 * Recomputes near and far for the active camera at the start of each render pass.
	 */
	void resetPerRenderPassVars() {
		camera.getNearFar().recalc();
	}

	/**
	 * When the store has no "cam.sel" key yet, default preferences are initialized first. Each
	 * color falls back to its current field value through getColor3D, and lineWidth is clamped to
	 * at least 0.1.
	 */
	public void loadFromPreferences() {
		if (!getPreferences().getStore(this).contains("cam.sel")) {
			PreferenceConstants.initialize(null, this, true);
		}
		noShadowWhileTumble = PreferencesUtilities.getBoolean(prefs.getStore(), PreferenceConstants.PB_3D_NO_SHADOW_TUMBLE, noShadowWhileTumble);
		gridColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_GRID_COLOR, gridColor);
		backgroundColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_BACKGROUND_COLOR, backgroundColor);
		wireframeColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_WIREFRAME_COLOR, wireframeColor);
		wireframeSelColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_WIREFRAMESEL_COLOR, wireframeSelColor);
		wireframeSel2Color = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_WIREFRAMESEL2_COLOR, wireframeSel2Color);
		highlightColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_HIGHLIGHT_COLOR, highlightColor);
		objectColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_OBJECT_COLOR, objectColor);
		boundingBoxColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_BOUNDING_BOX_COLOR, boundingBoxColor);
		errorColor = getColor3D(prefs.getStore(), PreferenceConstants.PC_3D_ERROR_COLOR, errorColor);
		animationDelay = PreferencesUtilities.getInt(prefs.getStore(), PreferenceConstants.PI_3D_ANIMATION_DELAY, 500);
		lineWidth = Math.max(0.1f, PreferencesUtilities.getFloat(prefs.getStore(), PreferenceConstants.PF_3D_LINE_WIDTH, lineWidth));
		light = prefs.getLightState();
		light.loadFromPreferences();
	}

	/**
	 * A missing key is written back with the default RGB, so the store afterwards holds every
	 * color it was asked for.
	 */
	private static C3DColor getColor3D(final IPreferenceStore prefs, String key, C3DColor defaultColor) {
		if (prefs.contains(key)) {
			return new C3DColor(PreferencesUtilities.getRGB(prefs, key));
		} else {
			PreferencesUtilities.set(prefs, key, defaultColor.getRGB());
			return defaultColor;
		}
	}

	/**
	 * Mode and wireframe changes alter which objects render, so the visibility set, buffers and
	 * bounding box are refreshed through visibilityFlagsChanged.
	 */
	public void setInitialUiMode(IRenderer.Mode mode) {
		getCamera().setMode(mode);
		visibilityFlagsChanged();
	}

	public IRenderer.Mode getInitialUiMode() {
		return getCamera().getMode();
	}

	public boolean isLighted() {
		return getCamera().isLighted();
	}

	public void setWireframeOnShaded(boolean flag) {
		getCamera().setWireframeOnShaded(flag);
		visibilityFlagsChanged();
	}

	public boolean hasWireframeOnShaded() {
		return getCamera().hasWireframeOnShaded();
	}

	public boolean showGizmos() {
		return getCamera().showGizmos();
	}

	public void setLaserLine(boolean flag) {
		getCamera().setBit(LASER_LINE, flag);
	}

	public boolean hasSSAO() {
		return getCamera().hasBit(C3DContext.SSAO);
	}

	public boolean hasLaserLines() {
		return getCamera().hasBit(C3DContext.LASER_LINE);
	}

	public boolean hasShadows() {
		return getCamera().hasBit(C3DContext.SHADOWS);
	}

	/**
	 * tumbling is static, so only one context is marked as tumbling at a time, and the last caller
	 * wins. The origin stops relocating only when no context was tumbling before. Passing false
	 * only requests the clear; updateTumbling performs it.
	 */
	public void setTumbling(boolean flag) {
		if (flag) {
			if (tumbling == null) {
				getRenderCore().getOrigin().preventRelocate();
			}
			setTumblingContext(this);
		} else {
			setClearTumbling(true);
		}
	}

	private static void setTumblingContext(C3DContext c3dContext) {
		tumbling = c3dContext;

	}

	private static void setClearTumbling(boolean flag) {
		clearTumbling = flag;
	}

	/**
	 * Reads the static field, so it reports true while any context is tumbling, not only this one.
	 */
	public boolean isTumbling() {
		if (tumbling != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Applies a pending clear: re-allows origin relocation on the tumbling context's core, if it
	 * still has one, then resets both static fields.
	 */
	public static void updateTumbling() {
		if (clearTumbling) {
			if (tumbling != null && tumbling.getRenderCore() != null) { // render core may have been detached or disposed
				tumbling.getRenderCore().getOrigin().allowRelocate();
			}
			tumbling = null;
			clearTumbling = false;
		}
	}

	@Override
	public void valuesChanged(final Object c3dStateObject) {
		if (renderHost != null) {
			renderHost.requestRedraw();
		}
	}

	/**
	 * Any modification to application preferences is handled here. Listens to PSL_STATES to refresh the pre-defined camera states.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		// For keys in PreferenceConstants.PREFS, the preferences are reloaded and then the render
		// core flags are applied again, so flags keep priority over preference values. For
		// camera-state list changes, the active camera is looked up by name; if it is gone,
		// setCamera gets the last camera of the iteration.
		assert (e != null);
		if (PreferenceConstants.PREFS.contains(e.getProperty())) {
			loadFromPreferences();
			overrideWithFlags(renderCore.getFlags());
			valuesChanged(this);
		} else if (C3DCameraStates.PSL_STATES.equals(e.getProperty())) {
			boolean found = false;
			C3DCameras.Camera next = null;
			for (C3DCameras.Camera camera : prefs.getCameras().getAll()) {
				next = camera;
				if (camera.getName().equals(getCamera().getName())) {
					found = true;
					break;
				}
			}
			if (!found) {
				setCamera(next);
			}
		}
	}

	/**
	 * Only flags set in the set change anything; absent flags leave the fields alone, except
	 * viewFlagsEnabled, which is always recomputed. When opposing flags are both present, the
	 * later check wins: DONT_ANIMATE_CAM over ANIMATE_CAM, ISOLATE_OFF over ISOLATE_ON. Background
	 * colors are applied in the order white, grey, light grey, black, green, theme, default
	 * preferences, and the last one present is kept.
	 */
	public void overrideWithFlags(EnumSet<Flag> flags) {
		if (flags.contains(Flag.ENABLE_VIEW_FLAGS)) {
			viewFlagsEnabled = C3DViewFlag.getViewFlagIds().size() > 0;
		} else {
			viewFlagsEnabled = false;
		}
		if (flags.contains(Flag.LIGHT_OFF)) {
			useLight = false;
		}
		if (flags.contains(Flag.ANIMATE_CAM)) {
			animationDelay = 500;
		}
		if (flags.contains(Flag.DONT_ANIMATE_CAM)) {
			animationDelay = 0;
		}
		if (flags.contains(Flag.ISOLATE_ON)) {
			isolationEnabled = true;
		}
		if (flags.contains(Flag.ISOLATE_OFF)) {
			isolationEnabled = false;
		}
		if (flags.contains(Flag.BACKGROUND_WHITE)) {
			backgroundColor = C3DColor.WHITE;
		}
		if (flags.contains(Flag.BACKGROUND_GREY)) {
			backgroundColor = C3DColor.GREY;
		}
		if (flags.contains(Flag.BACKGROUND_LIGHTGREY)) {
			backgroundColor = C3DColor.GREY10;
		}
		if (flags.contains(Flag.BACKGROUND_BLACK)) {
			backgroundColor = C3DColor.BLACK;
		}
		if (flags.contains(Flag.BACKGROUND_GREEN)) {
			backgroundColor = C3DColor.GREEN;
		}
		if (flags.contains(Flag.THEME_COLORS)) {
			backgroundColor = C3DColor.getThemeBackground();
			wireframeColor = C3DColor.getThemeWireframeColor();
			objectColor = C3DColor.getThemeObjectColor();
		}
		if (flags.contains(Flag.DEFAULT_PREFERENCES_COLORS)) {
			backgroundColor = C3DColor.getDefaultPrefBackground();
			wireframeColor = C3DColor.getDefaultPrefWireframe();
			objectColor = C3DColor.getThemeObjectColor();
		}
	}

	/**
	 * Snapshot settings are set on the host first, because the asynchronous grab renders with
	 * them.
	 */
	public void saveContent(File file, SnapshotSettings settings) {
		renderHost.setSnapshotSettings(settings);
		renderHost.grab(new C3DFileGrabber(file), Exec.ASYNC);
	}

	public void frame(final Collection<C3DBoundingBox> bbs) {
		frame(bbs, Exec.ASYNC);
	}

	public void frame(final Collection<C3DBoundingBox> bbs, final Exec when) {
		frame(bbs, when, true);
	}

	/**
	 * An empty collection is filled with one box of camera-distance radius around the origin, and
	 * that box is added to the caller's collection. With FRAME_CONSTRAINED, each input box is
	 * flattened to z = 0 in place. Null entries are skipped, and an invalid union leaves the
	 * camera unchanged.
	 */
	public void frame(Collection<C3DBoundingBox> bbs, final Exec when, boolean makeBBisVisibleAleaytWhenBBisSmallThanOneMeter) {
		final boolean constrainedZ = getRenderCore().getFlags().contains(Flag.FRAME_CONSTRAINED);

		if (bbs.isEmpty()) {
			final C3DBoundingBox bb = new C3DBoundingBox();
			bb.add(0, 0, 0);
			bb.enlarge((float) camera.getDistance());
			bbs.add(bb);
		}

		// calc final bounding box
		final C3DBoundingBox bbX = new C3DBoundingBox();

		for (final C3DBoundingBox bb : bbs) {
			if (bb == null) {
				continue;
			}
			if (constrainedZ) {
				bb.setMinMaxZ(0f, 0f);
			}
			bbX.add(bb);
		}

		if (!bbX.isValid()) {
			return;
		}

		// small vector
		if (makeBBisVisibleAleaytWhenBBisSmallThanOneMeter) {
			final Vector3Df bbSize = bbX.getExtent();
			if (bbSize.c[0] + bbSize.c[1] + bbSize.c[2] < MIN_BB_SZ) {
				final Vector3Df c = bbX.getCenter();
				final Vector3Df d = new Vector3Df(MIN_BB_SZ, MIN_BB_SZ, MIN_BB_SZ);
				bbX.add(c.sub(d).c);
				bbX.add(c.add(d).c);
			}
		}

		final Vector3Df view = camera.getNegatedViewVector();
		final Vector3Df right = camera.getViewRightVector();
		final Vector3Df up = camera.getViewUpVector();

		// The field of view is shrunk to 96% to leave a margin, and tanFOVa is the tangent for the
		// other screen axis.
		float tanFOV = (float) Math.tan(MathUtilities.deg2rad(getCamera().angleOfView * 0.96f * 0.5));
		float aspect = renderHost.getAspectRatio();
		if (FORCE_FRAME_ASPECT_RATIO) {
			if (WorkbenchUtilities.getViews("com.procedural.cityengine.views.view.cE3D")[0].getPage().isPageZoomed()) {
				aspect = 1.8476095f;
			} else {
				aspect = 1.1748047f;
			}
		}
		float tanFOVa = tanFOV / aspect;

		final Vector3Df center = bbX.getCenter();
		final Vector3Df[] points = C3DBoundingBox.createVertices();

		// get 3D camera space
		bbX.getVertices(points);
		// For each corner, the distance needed so that corner fits on screen. Perspective example:
		// fov 60° gives tan(28.8°) = 0.5498; with aspect 2, tanFOVa = 0.2749. A corner offset of
		// px 10, py 5, pz 3 gives dx = 10/0.5498 + 3 = 21.19 and dy = 5/0.2749 + 3 = 21.19.
		// Orthographic mode compares raw extents, scales py by aspect, and divides by tanFOV
		// afterwards.
		float d = 0, dx = 0, dy = 0;
		// get minimum distance
		for (int i = 0; i < 8; i++) {
			final Vector3Df p = points[i].sub(center);
			final float px = Math.abs(p.dot(right));
			final float py = Math.abs(p.dot(up));
			final float pz = Math.abs(p.dot(view));
			if (camera.perspective) {
				dy = py / tanFOVa + pz;
				dx = px / tanFOV + pz;
				d = Math.max(d, Math.max(dy, dx));
			} else {
				dx = px;
				dy = aspect * py;
				d = Math.max(d, Math.max(dx, dy));
			}
		}
		if (!camera.perspective) {
			d = d / tanFOV;
		}

		applyCameraState(quickLookAt(center, d), when);
	}

	public void frameTerrain(final Vector3Df center, final float dist) {
		applyCameraState(quickLookAt(center, dist), Exec.ASYNC);
	}

	/**
	 * Places the eye on a sphere of radius dist around the center, using the current rotation. The
	 * eye offset is dist·(cos x·sin y, sin x, cos x·cos y) with x = -rotateX. Example: rotateX
	 * -30, rotateY 0, dist 10 gives an offset of (0, 5, 8.66). FRAME_CONSTRAINED raises dist to at
	 * least twice the host width.
	 */
	private C3DCameraState quickLookAt(final Vector3Df center, float dist) {
		final C3DCameraState state = getCamera().newCameraState();

		if (getRenderCore().getFlags().contains(Flag.FRAME_CONSTRAINED)) {
			final Vector2Df z = getSize().getGL();
			dist = Math.max(z.x() * 2f, dist);
		}
		state.setDistance(dist);

		final double xRad = MathUtilities.deg2rad(-state.getRotate().x());
		final double yRad = MathUtilities.deg2rad(state.getRotate().y());

		// quickly set position and look at point
		final C3DOrigin origin = getRenderCore().getOrigin();
		state.getTranslateWC().set(
				origin.render2wcX(center.c[0]) + state.getDistance() * Math.cos(xRad) * Math.sin(yRad),
				origin.render2wcY(center.c[1]) + state.getDistance() * Math.sin(xRad),
				origin.render2wcZ(center.c[2]) + state.getDistance() * Math.cos(xRad) * Math.cos(yRad));

		state.setPointOfFocus(state.getPoIWC());

		return state;
	}

	/**
	 * Keeps the focus point and distance, sets pitch x, and sets yaw to 0, or to 180 when |x| > 90
	 * (the z offset is then negated). Example: x = -45, d = 10 gives an eye 7.07 above and 7.07
	 * along +z from the focus point. The state is also animated asynchronously.
	 */
	public C3DCameraState turnNorth(final float x) {
		final C3DCameraState state = getCamera().newCameraState();
		final C3DCameras.Camera c = getCamera();
		final double d = c.getDistance();
		state.setDistance(d);
		final boolean flip = Math.abs(x) > 90;
		state.setRotateX(x);
		state.setRotateY(flip ? 180 : 0);

		final Vector3D PoI = c.getPoIWC();
		final double xRad = MathUtilities.deg2rad(-x);
		state.setTransX(PoI.c[0]);
		state.setTransY(PoI.c[1] + d * Math.sin(xRad));
		state.setTransZ(PoI.c[2] + d * Math.cos(xRad) * (flip ? -1 : 1));

		applyCameraState(state, Exec.ASYNC);
		return state;
	}

	/**
	 *
	 * @param camera new active camera. used for setup of this core
	 * @param camState initial state in this camera, needs to be passed cause there is no current state
	 */
	public void applyCameraAndState(final C3DCameras.Camera camera, final C3DCameraState camState, final Exec when) {
		// The new camera first takes the current camera's state, so the animation below starts
		// from where the view already is.
		camera.set(getCamera().newCameraState());
		setCamera(camera);
		applyCameraState(camState, when);
	}

	/**
	 * SYNC sets the state at once. Otherwise a keyframe animation is loaded into the active camera
	 * and scheduled on the host. When the projection type changes, the starting state comes from
	 * adjustPosition(2f), on the current camera when switching to perspective or on the target
	 * when switching to orthographic, and is marked perspective before keyframing.
	 */
	public void applyCameraState(final C3DCameraState camState, final Exec when) {
		if (when == Exec.SYNC) {
			getCamera().set(camState);
		} else {
			if (getCamera().perspective == camState.perspective) {
				camState.loadCamKeyframe(getCamera(), camState);
			} else {
				if (camState.perspective) {
					final C3DCameraState start = getCamera().adjustPosition(2f);
					start.perspective = true;
					getCamera().set(start);
					camState.loadCamKeyframe(getCamera(), camState); // convert orthogonal to persp.
				} else if (!camState.perspective) {
					final C3DCameraState start = camState.adjustPosition(2f);
					start.perspective = true;
					start.loadCamKeyframe(getCamera(), camState); // convert persp to ortho.
				}
			}
			renderHost.schedule(getCamera().cameraKF);
		}
	}

	/**
	 * gluProject gives window coordinates with y up; y is flipped against the viewport height to
	 * get UI coordinates, and the window depth is kept as z.
	 */
	private UIProjection mapToViewport(final Vector3Df renderCoords, double[] mvMatrix, double[] projMatrix) {
		glu.gluProject(renderCoords.c[0], renderCoords.c[1], renderCoords.c[2], mvMatrix, 0, projMatrix, 0, viewport, 0, tmp, 0);
		return new UIProjection(UIVector.fromGL((float) tmp[0], (float) viewport[3] - (float) tmp[1]), (float) tmp[2]);
	}

	public UIProjection mapToViewport(final Vector3Df renderCoords) {
		return mapToViewport(renderCoords, mvMat, projMat);
	}

	public UIProjection mapToViewport(Vector3Df renderCoords, MatricesStack matStack) {
		return mapToViewport(renderCoords, matStack.getMvCurrent(null), matStack.getProjCurrent(null));
	}

	@Deprecated
	private Vector3Df mapToViewportLegacy(final Vector3Df renderCoords, final Vector3Df back, double[] mvMatrix, double[] projMatrix) {
		UIProjection projection = mapToViewport(renderCoords, mvMatrix, projMatrix);
		Vector2Df glScreenPos = projection.getScreenPos().getGL();
		back.set(glScreenPos.x(), glScreenPos.y(), projection.getZ());
		return back;
	}

	/**
	 * With inverted Y (yScreen = viewport[3] - yScreen)
	 */
	@Deprecated
	public Vector3Df mapToViewportLegacy(final Vector3Df renderCoords, final Vector3Df back) {
		return mapToViewportLegacy(renderCoords, back, mvMat, projMat);
	}

	/**
	 * With inverted Y (yScreen = viewport[3] - yScreen)
	 */
	@Deprecated
	public Vector3Df mapToViewportLegacy(final Vector3Df renderCoords) {
		return mapToViewportLegacy(renderCoords, new Vector3Df());
	}

	/**
	 * Unprojects at window depth 0.001, just in front of the near plane.
	 */
	public Vector3Df mapToNearplane(final float x, final float y) {
		return mapToCameraPlane(x, y, 0.001f);
	}

	private Vector3Df mapToCameraPlane(float x, float y, float z) {
		// A local array shadows the static tmp, so this method does not touch the shared scratch
		// buffer.
		final double[] tmp = new double[3];
		glu.gluUnProject(x, viewport[3] - y, z, mvMat, 0, projMat, 0, viewport, 0, tmp, 0);

		return new Vector3Df((float) tmp[0], (float) tmp[1], (float) tmp[2]);
	}

	/**
	 * Intersects with a plane perpendicular to the view direction; its offset combines the camera
	 * distance with the camera position projected on the negated view vector.
	 */
	public Vector3Df mapToViewplane(final UIVector screenPos) {
		final Vector3Df dir = getCamera().getNegatedViewVector();
		return mapToRenderCoordinatesPlanar(screenPos, dir, (float) getCamera().getDistance() - dir.dot(getCamera().getTranslate(getRenderCore().getOrigin())));
	}

	public UIRectangle getViewport() {
		return new UIRectangle(UIVector.fromGL(viewport[0], viewport[1]), UIVector.fromGL(viewport[2], viewport[3]));
	}

	public UIVector getSize() {
		return UIVector.fromGL(renderHost.getWidth(), renderHost.getHeight());
	}

	public float[][] getPickFrustum(final UIRectangle pickRect) {
		return C3DUtilities.getPickFrustum(pickRect.getGL(), mvMat, projMat, viewport, glu);
	}

	public float[] getPickMatrix(final UIRectangle pickRect) {
		return C3DUtilities.getPickMatrix(pickRect.getGL(), mvMat, projMat, viewport);
	}

	/**
	 * Caller is responsible to load align the current rotation matrix. For local pipelines not using {@link #matrixSetup(GL4, MatricesStack, IRenderer.IImmutableState)} (IRenderUnits) the
	 * same setup to the modelview stack needs to be applied, see code there.
	 */
	public void getViewRay(final UIVector screenPos, final Vector3D rayback, final Vector3D dirback) {
		// ray holds the near-plane point in elements 0–2 and the vector to the far-plane point in
		// 3–5; only the direction is normalized.
		final double[] ray = unprojectViewportPos(screenPos, projMat);

		rayback.set(ray[0], ray[1], ray[2]);
		dirback.set(ray[3], ray[4], ray[5]);
		dirback.normalize();
	}

	/**
	 * Caller is responsible to load align the current rotation matrix. For local pipelines not using {@link #matrixSetup(GL4, MatricesStack, IRenderer.IImmutableState)} (IRenderUnits) the
	 * same setup to the modelview stack needs to be applied, see code there.
	 */
	public void getViewRay(final UIVector screenPos, final Vector3Df rayback, final Vector3Df dirback) {
		final double[] ray = unprojectViewportPos(screenPos, projMat);

		rayback.set((float) ray[0], (float) ray[1], (float) ray[2]);
		dirback.set((float) ray[3], (float) ray[4], (float) ray[5]);
		dirback.normalize();
	}

	/**
	 * Caller is responsible to load align the current rotation matrix. For local pipelines not using {@link #matrixSetup(GL4, MatricesStack, IRenderer.IImmutableState)} (IRenderUnits) the
	 * same setup to the modelview stack needs to be applied, see code there.
	 */
	public void getCameraEyeToCameraPlaneDirection(final UIVector screenPos, final Vector3Df dirback) {
		// Always builds a perspective projection from the current half width and aspect, whatever
		// the camera mode, and keeps only the direction of the unprojected ray.
		final float aspect = projectionMatrix.aspect();
		final float hw = projectionMatrix.getHalfWidth(updateAndGetNearFar(), 0);
		final Matrix4x4f perspMat = projectionMatrix.getPerspectiveTransform(hw, aspect);

		final double[] ray = unprojectViewportPos(screenPos, new Matrix4x4(perspMat).toArrayColumnFirst(null));

		dirback.set((float) ray[3], (float) ray[4], (float) ray[5]);
		dirback.normalize();
	}

	/**
	 * Unprojects the same screen point at window depths 0 and 1, then subtracts them to get an
	 * unnormalized direction whose length is the near-to-far span.
	 */
	private double[] unprojectViewportPos(final UIVector screenPos, final double[] projMatrix) {
		final double[] ray = new double[6];

		final UIVector fromTransform = screenPos;
		final UIVector fromTransform2 = screenPos;
		final Vector2Df ssFrom = fromTransform.getGL();
		final Vector2Df ssFrom2 = fromTransform2.getGL();
		glu.gluUnProject(ssFrom.x(), viewport[3] - ssFrom.y(), 0, mvMat, 0, projMatrix, 0, viewport, 0, ray, 0);
		glu.gluUnProject(ssFrom2.x(), viewport[3] - ssFrom2.y(), 1, mvMat, 0, projMatrix, 0, viewport, 0, ray, 3);
		// convert second point to direction
		ray[3] -= ray[0];
		ray[4] -= ray[1];
		ray[5] -= ray[2];
		return ray;
	}

	/**
	 * Recalculates near and far against this context before returning them; the returned object
	 * belongs to the camera.
	 */
	public IC3DNearFar updateAndGetNearFar() {
		final IC3DNearFar nf = camera.getNearFar();
		nf.updateNearFar(this);
		return nf;
	}

	/**
	 * Switches the camera to custom clipping planes with the given near and far values.
	 */
	public void setNearFarFixed(float n, float f) {
		camera.setCustomClippingPlanes(true);
		camera.setNear(n);
		camera.setFar(f);
	}

	/**
	 * Intersects the view ray through the screen position with the plane given by its normal and distance.
	 */
	public Vector3Df mapToRenderCoordinatesPlanar(final UIVector screenPos, final Vector3Df planeNeg, final float dist) {
		final Vector3D rayPos = new Vector3D();
		final Vector3D rayDir = new Vector3D();
		getViewRay(screenPos, rayPos, rayDir);

		return mapToRenderCoordinatesPlanar(rayPos, rayDir, planeNeg, dist);
	}

	/**
	 * Perspective rays start at the eye in render coordinates; orthographic rays start shifted
	 * back along the ray by the near distance. An orthographic hit behind the start returns the
	 * negated point. Otherwise the result is the hit point only when the ray actually intersects,
	 * and null in every other case.
	 */
	private Vector3Df mapToRenderCoordinatesPlanar(final Vector3D rayPos, final Vector3D rayDir, final Vector3Df planeNeg, final float dist) {
		final Vector3D rayPos2 = new Vector3D(rayPos);
		final Vector3D rayDir2 = new Vector3D(rayDir);

		if (camera.perspective) {
			rayPos2.set(camera.getTranslate(getRenderCore().getOrigin()));
		} else {
			rayPos2.sub(rayDir2.mul(updateAndGetNearFar().getNear()), rayPos2);
		}

		C3DIntersection.rayPlane(new C3DPickRay(rayPos2, rayDir2), planeNeg, dist, tmpResult);

		if (!camera.perspective && tmpResult.type == IntersectionUtilities.RayPlane3DResult.Type.BACK)// ortho back intersection: mirror the point
		{
			return new Vector3Df(tmpResult.point.mul(-1));
		}

		return tmpResult.type == IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING ? new Vector3Df(tmpResult.point) : null;
	}

	/**
	 * A terrain without a sampler is treated as a horizontal plane, with maxDist as the plane
	 * distance. Otherwise the ray marches for up to twice the far distance.
	 */
	public Vector3Df mapToRenderCoordinates(final Vector3D pos, final Vector3D dir, IC3DTerrain terrain, float maxDist) {
		if (terrain.getSampler() == null) {
			return mapToRenderCoordinatesPlanar(pos, dir, Y_UP, maxDist);
		}

		final Vector3D p = intersect(getRenderCore().getOrigin(), pos, dir, terrain, 2f * updateAndGetNearFar().getFar());
		return p != null ? p.toVector3Df() : null;
	}

	/**
	 * Tests only depth along the view direction, not the left, right, top and bottom planes. The
	 * lower bound is the near distance in perspective mode and the scene near in orthographic
	 * mode.
	 */
	public boolean isPointInsideViewFrustrum(final Vector3Df p) {
		final C3DCameras.Camera camera = getCamera();
		final Vector3Df dir = new Vector3Df(getRenderCore().getOrigin().render2wc(p)).sub(new Vector3Df(camera.getTranslateWC()));
		final float dist = camera.getNegatedViewVector().negate(null).dot(dir);
		final IC3DNearFar nearFar = updateAndGetNearFar();
		return dist > (camera.perspective ? nearFar.getNear() : nearFar.getSceneNear()) && dist < nearFar.getFar();
	}

	/**
	 * Returns null when there is no terrain or bounding box. The wrapper clamps sample positions
	 * to the terrain bounds and converts the sampled height into render Y, so the generic march
	 * works entirely in render coordinates.
	 */
	public static Vector3D intersect(final C3DOrigin<?> origin, final Vector3D start, final Vector3D dir, final IC3DTerrain terrain, final float farWithBias) {
		if (terrain == null || terrain.getBoundingBox() == null) {
			return null;
		}
		return intersect(start, dir, new IC3DSampler() {
			private final IC3DSampler sampler;
			// the sample location is clamped to the terrain bounds
			final float xMin, xMax, zMin, zMax;
			{
				sampler = terrain.getSampler();
				xMin = terrain.getBoundingBox().getMinX();
				xMax = terrain.getBoundingBox().getMaxX();
				zMin = terrain.getBoundingBox().getMinZ();
				zMax = terrain.getBoundingBox().getMaxZ();
			}

			@Override
			public float sample(final float x, final float z) {
				return origin.wc2renderY(sampler.sample(MathUtilities.clamp(xMin, xMax, x), MathUtilities.clamp(zMin, zMax, z)));
			}

			@Override
			public Object getLock() {
				return sampler.getLock();
			}

			@Override
			public void setupEnv() {
				sampler.setupEnv();
			}
		}, farWithBias);
	}

	/**
	 * rayO stays fixed during the march while rayP is moved to rayO + 2·distance·dir, so with a
	 * unit dir the probe distance doubles: 1, 2, 4, and so on. With far 1000 the search gives up
	 * once the distance passes 1000, after about 11 samples. A sign change of height-above-terrain
	 * between the two ends brackets the hit. A zero-length direction returns null.
	 */
	public static Vector3D intersect(final Vector3D start, final Vector3D dir, IC3DSampler terrain, float farWithBias) {
		float far = farWithBias;

		// march along the ray until the height difference changes sign, then bisect
		final Vector3D rayO = new Vector3D(start);
		final Vector3D rayP = rayO.add(dir);
		final Vector3D stepback = new Vector3D();

		// The sampler lock is held for the whole search, and setupEnv runs before the first
		// sample.
		synchronized (terrain.getLock()) {
			terrain.setupEnv();
			// step
			float h = terrain.sample((float) rayO.c[0], (float) rayO.c[2]);
			int i = 0;
			for (; i < 1000; i++) {
				final float hr = terrain.sample((float) rayP.c[0], (float) rayP.c[2]);
				if ((rayO.c[1] - h) * (rayP.c[1] - hr) < 0)// completely without offset
				{
					break;
				}

				final double distance = rayO.distance(rayP);

				if (distance > far || distance == 0) {
					return null;
				}

				rayO.add(dir.mul(2 * distance, stepback), rayP);
			}

			if (i == 1000) {
				return null;
			}

			// binary search/nav between final bounds
			Vector3D midstep = rayO.add(rayP).mulEq(0.5);
			rayO.set(midstep);

			for (int s = 0; s < 1000; s++) {
				rayO.add(rayP, stepback).mul(0.5, midstep);
				float hm = terrain.sample((float) midstep.c[0], (float) midstep.c[2]);
				if (rayO.distance(rayP) < 0.002f) {
					midstep.c[1] = hm;
					return midstep;
				}

				final int precision = 0;
				if (midstep.c[1] - hm > precision) {
					rayO.set(midstep);
				} else {
					rayP.set(midstep);
				}
			}

			return null;
		}
	}

	public IC3DPreferencesCallback getPreferences() {
		return prefs;
	}
	
	/**
	 * Rebuilt from scratch on each call. For a graph element that is the lead object and adds
	 * associated objects, the lead is replaced by that provider's first associated object, which
	 * is fetched again into a separate list.
	 */
	public void updateAssociatedObjects() {
		associatedObjs.clear();

		for (IC3DObject obj : selectedObjs) {
			if (obj instanceof IAssociatedObjectProvider) {
				final IAssociatedObjectProvider provider = (IAssociatedObjectProvider) obj;
				final int sizeBefore = associatedObjs.size();
				provider.getAssociatedObjects(associatedObjs);

				// for graph elements the lead object becomes the first associated object
				if (obj == selectedLeadObject && obj instanceof IC3DGraphElement && associatedObjs.size() - sizeBefore > 0) {
					final List<Object> list = new ArrayList<>(1);
					provider.getAssociatedObjects(list);
					selectedLeadObject = (IC3DObject) list.get(0);
				}
			}
		}
	}

	/**
	 * The collection is stored by reference, and associated objects are recomputed right away, so
	 * isAssociated is valid after this returns.
	 */
	public void setSelection(final Collection<IC3DObject> selection, final IC3DObject leadObj, final IC3DObject editObj, final ILocalEdits edits, final IEditObjectsChangedListener.EditObjectMode eMode) {
		selectedObjs = selection;
		selectedLeadObject = leadObj;
		selectedEditObject = editObj;
		localEdits = edits;
		selectionChanged = true;
		editObjectMode = eMode;
		updateAssociatedObjects();
	}
	
	/**
	 * Returns early when the single hovered object is unchanged or when the list is already empty
	 * and null is passed, so selectionChanged is only raised on a real change.
	 */
	public void setHoverObject(IC3DObject obj) {
		if (hoverObjects.size() == 1 &&  getHoverObject() == obj) {
			return;
		}
		if (hoverObjects.size() == 0 && obj == null) {
			return;
		}
		
		hoverObjects.clear();
		if (obj != null) {  
			hoverObjects.add(obj);
		}
		selectionChanged = true;
	}
	
	/**
	 * List equality compares order and elements; the caller's list is copied into the field.
	 */
	public void setHoverObjects(List<? extends IC3DObject> objs) {
		if (hoverObjects.equals(objs)) {
			return;
		}
		
		hoverObjects.clear();
		hoverObjects.addAll(objs);
		selectionChanged = true;
	}

	public IC3DObject getHoverObject() {
		return hoverObjects.size() > 0 ? hoverObjects.get(0) : null;
	}

	public List<IC3DObject> getHoverObjects() {
		return hoverObjects;
	}

	/**
	 * Returns the list of currently selected objects. Do not modify the returned list!
	 */
	public Collection<? extends Object> getSelectedObjects() {
		return selectedObjs;
	}

	/**
	 * Returns the current 'Edit Objects' mode.
	 */
	public IEditObjectsChangedListener.EditObjectMode getEditObjectMode() {
		return editObjectMode;
	}
	
	public ILocalEdits getLocalEditStates() {
		return localEdits;
	}

	/**
	 * Marks the selection as changed even when the lock stops the change; the return value says
	 * whether the change was applied.
	 */
	public boolean setSelectionVisibilityIfNotLocked(final boolean visible) {
		selectionChanged = true;
		return selectionVisibility.setIfNotLocked(visible);
	}

	public boolean isSelectionVisible() {
		return selectionVisibility.isVisible();
	}

	public void lockSelectionVisibility() {
		selectionVisibility.setLocked();
	}
	
	public boolean isSelectionVisibilityLocked() {
		return selectionVisibility.isLocked();
	}

	public Collection<Object> getAssociatedObjects() {
		return associatedObjs;
	}

	public final IC3DObject getSelectedLeadObject() {
		return selectedLeadObject;
	}

	public final IC3DObject getSelectedEditObject() {
		return selectedEditObject;
	}

	public final boolean isSelected(final Object obj) {
		return selectedObjs.contains(obj);
	}

	public final boolean isAssociated(final Object obj) {
		return associatedObjs.contains(obj);
	}

	/**
	 * True only while the selection highlight is visible and the object is either selected or
	 * associated.
	 */
	public boolean renderSelected(final Object obj) {
		if (selectionVisibility.isVisible() && (isSelected(obj) || isAssociated(obj))) {
			return true;
		} else {
			return false;
		}
	}
	
	public final boolean isVisible(final Object obj) {
		return getVisibleObjects().contains(obj);
	}

	public C3DFlagDependentSet getVisibleObjects() {
		return visibleObjects;
	}

	/**
	 * Terrain objects are the visible objects registered under the named view flag id, and callers
	 * cast them to IC3DTerrain.
	 */
	public Collection<IC3DObject> getTerrainObjects() {
		return visibleObjects.getObjects(C3DViewFlag.getIId("ATTRIBUTE"));
	}

	/**
	 * Each terrain is probed by an upward ray from world y = 0 at the given coordinate, then
	 * lowered by the 2D distance to its bounding box times scale. Example: a hit at world y 50, 10
	 * units outside the box, scale 2 gives 30. Terrains outside their box are skipped when scale
	 * exceeds TERRAIN_RAMP_MAX, and the result never drops below 0.
	 */
	public static float calculateMaxTerrainHeightAt(final Collection<IC3DObject> tObjs, final C3DOrigin<?> origin, final Vector2D uCo, final float farWithBias, final float scale) {
		double maxHeight = 0;
		for (final IC3DObject tObj : tObjs) {
			// assumes uCoord y=0
			final Vector3Df rPos = origin.wc2render(new Vector3D(uCo.c[0], 0, uCo.c[1]));
			final Vector3D rvPos = new Vector3D(rPos);
			assert (tObj instanceof IC3DTerrain);
			final IC3DTerrain terrain = (IC3DTerrain) tObj;
			float distToLimitBB = terrain.getBoundingBox().distance2DTo(rPos);

			if (scale > TERRAIN_RAMP_MAX && distToLimitBB > 0) {
				continue;
			}

			final Vector3D isect = intersect(origin, rvPos, new Vector3D(0, 1, 0), terrain, farWithBias);
			if (isect != null) {
				double height = origin.render2wcY((float) isect.c[1]) - (distToLimitBB * scale);
				if (height > maxHeight) {
					maxHeight = height;
				}
			}
		}
		return (float) maxHeight;
	}

	/**
	 * Calculates the highest detected terrain height, also beyond the bounding box border, lowered by the distance to the bounding box times scale.
	 * This is intended for terrain ramps.
	 */
	public float calculateMaxTerrainHeightAt(final Vector2D uCo, final float far, final float scale) {
		return calculateMaxTerrainHeightAt(getTerrainObjects(), getRenderCore().getOrigin(), uCo, far, scale);
	}

	/**
	 * Tries an upward ray, then a downward ray, and returns the first terrain hit, or null.
	 */
	public Vector3Df calcTerrainProjectionFromRendercoords(final Vector3Df p) {
		for (final Vector3Df rDir : new Vector3Df[] { Vector3Df.Y, Vector3Df._Y }) {
			final IntersectionInfo pick = new IntersectionInfo();
			calculateTerrainIntersection(p, rDir, false, false, pick);
			if (pick.pos != null) {
				return pick.pos;
			}
		}
		return null;
	}

	public void calculateTerrainIntersection(final UIVector screenPos, final boolean defaultTerrain, final boolean normal, final IntersectionInfo pick) {
		final Vector3Df rayPos = new Vector3Df();
		final Vector3Df rayDir = new Vector3Df();
		getViewRay(screenPos, rayPos, rayDir);

		calculateTerrainIntersection(rayPos, rayDir, defaultTerrain, normal, pick);
	}

	public Vector3Df calculateTerrainObjectIntersection(IC3DTerrain tObj, Vector3D rayPos, Vector3D rayDir) {
		C3DBoundingBox bb;
		// The plane distance passed in is only used for terrains without a sampler, which then
		// intersect at world y = 0. Hits outside the terrain's 2D bounding box are rejected.
		final Vector3Df pos = mapToRenderCoordinates(rayPos, rayDir, tObj, -getRenderCore().getOrigin().wc2renderY(0d));
		if (pos == null) {
			return null;
		}

		bb = tObj.getBoundingBox();

		if (bb == null || !bb.contains2d(pos)) {
			return null;
		}

		return pos;
	}

	/**
	 * pick.distance is the current best, so the caller's initial value limits which hits are
	 * accepted.
	 */
	public void calculateTerrainIntersection(final Vector3Df rayPos, final Vector3Df rayDir, final boolean defaultTerrain, final boolean normal, final IntersectionInfo pick) {
		// setup defaults
		final Vector3D rvPos = rayPos.toVector3D();
		final Vector3D rvDir = rayDir.toVector3D();
		IC3DTerrain tObj = null;

		for (final IC3DObject o : getTerrainObjects()) {
			assert (o instanceof IC3DTerrain);
			final IC3DTerrain tObjCand = (IC3DTerrain) o;
			final Vector3Df pos = calculateTerrainObjectIntersection((IC3DTerrain) o, rvPos, rvDir);
			if (pos == null) {
				continue;
			}

			final float distanceIsect = pos.distance(rayPos);
			// Without terrain masking, or for the first candidate, the nearest hit wins. With
			// masking, and both resolutions known, the finer elevation resolution wins regardless
			// of distance: a candidate with resolution 5 replaces one with 2 even if it lies
			// farther away.
			final float elevResCand = getCamera().hasTerrainMasking() ? tObjCand.getElevationResolution() : -1;
			final float elevRes = tObj == null ? -1 : tObj.getElevationResolution();
			if ((elevResCand < 0 || elevRes < 0) && distanceIsect >= 0 && distanceIsect < pick.distance
					|| (elevResCand >= 0 && elevRes >= 0 && elevResCand > elevRes)) {
				pick.distance = distanceIsect;
				pick.object = tObjCand;
				pick.pos = pos;
				pick.normal = null;
				tObj = tObjCand;
			}
		}

		if (tObj != null) {
			if (normal) {
				pick.normal = calculateTerrainNormal(tObj, pick.pos);
			}
		} else if (defaultTerrain) {
			final float height = calcDefaultHeight();
			final Vector3Df pos = mapToRenderCoordinatesPlanar(rvPos, rvDir, Y_UP, -height);

			if (pos != null) {
				pos.c[1] = height;
				final float defaultDistance = pos.distance(rayPos);
				if (defaultDistance >= 0 && defaultDistance < pick.distance) {
					pick.pos = pos;
					pick.distance = defaultDistance;
					pick.object = null;
					if (normal) {
						pick.normal = Vector3Df.Y;
					}
				}
			}
		}
	}

	/**
	 * Finite differences one unit along x and z. The cross product front × right gives (-dx, 1,
	 * -dz) before normalization, so the normal points up; flat ground gives (0, 1, 0).
	 */
	private Vector3Df calculateTerrainNormal(final IC3DTerrain tObj, final Vector3Df pos) {
		Vector3Df base, right, front;
		final IC3DSampler sampler = tObj.getSampler();
		final float y, yx, yz;
		synchronized (sampler.getLock()) {
			sampler.setupEnv();

			y = sampler.sample(pos.x(), pos.z());
			yx = sampler.sample(pos.x() + 1, pos.z());
			yz = sampler.sample(pos.x(), pos.z() + 1);
		}

		base = new Vector3Df(0, y, 0);
		right = new Vector3Df(1, yx, 0);
		front = new Vector3Df(0, yz, 1);

		right = right.sub(base).normalize();
		front = front.sub(base).normalize();
		front = front.cross(right).normalize();

		return front;
	}

	/**
	 * Starts at world y = 0 in render coordinates. If the visible objects' box is valid and does
	 * not span that height, its minimum y is used instead.
	 */
	public float calcDefaultHeight() {
		// bbheight can be too high/low;adjust if necessary
		float height = getRenderCore().getOrigin().wc2renderY(0d);
		final C3DBoundingBox bb = getVisibleObjectsBoundingBox();
		if (bb.isValid() && (bb.getMinY() > height || bb.getMaxY() < height)) {
			// prevent aiming at stuff which has been invisible
			height = bb.getMinY();
		}
		return height;
	}

	public final C3DBoundingBox getVisibleObjectsBoundingBox() {
		return visibleObjBB.getBB();
	}

	public boolean isViewFlagSet(String String) {
		return C3DViewFlag.getViewFlagAction(this, String).isChecked();
	}

	/**
	 * Writes the preference key "viewFlag." + id only when the flag is currently unchecked.
	 */
	public void enableViewFlagIfNotChecked(String String) {
		if (!isViewFlagSet(String)) {
			getPreferences().getStore(this).setValue("viewFlag." + String, true);
		}
	}

	public C3DProjectionMatrix getShallowCopyProjectionMatrix() {
		return new C3DProjectionMatrix(projectionMatrix);
	}

	/**
	 * 1 in perspective mode, since ortho() is 0 there; in orthographic mode it grows with the
	 * projection half width.
	 */
	public float getOrthoScale() {
		return 1 + projectionMatrix.ortho() * projectionMatrix.getHalfWidth(updateAndGetNearFar());
	}

	/**
	 * Pushes the camera's angle, projection type and inverted aspect into the shared projection
	 * matrix object before building the transform for the current near and far.
	 */
	protected Matrix4x4f getProjectionMatrix(final float aspect) {
		projectionMatrix.setCamera(camera);
		projectionMatrix.angle(camera.angleOfView);
		projectionMatrix.ortho(camera.perspective ? 0 : 1);
		projectionMatrix.aspect(1 / aspect);

		return projectionMatrix.getTransform(updateAndGetNearFar());
	}

	/**
	 * For an offscreen target the ratio comes from the framebuffer's two dimensions, so snapshots
	 * at a size other than the window keep correct proportions.
	 */
	private float getAspectRatio() {
		if (offscreen == null) {
			return renderHost.getAspectRatio();
		} else {
			return (float) ((C3DGLFrameBufferObject) offscreen.getNamedObject()).getDimI() / ((C3DGLFrameBufferObject) offscreen.getNamedObject()).getDimJ();
		}
	}

	/**
	 * Loads the projection and modelview matrices for the current camera into the stack, copies them to mvMat and projMat and
	 * sets them up in the renderer state.
	 */
	public IRenderer.IImmutableState matrixSetup(final GL4 gl, MatricesStack domp, IRenderer.IImmutableState state) {
		// The model-view is built as rotations about X, then Y, then Z, followed by a translation
		// to the negated camera position in render coordinates. Changing this order changes the
		// view and breaks every method that reads mvMat.
		float[] matricesArray = getProjectionMatrix(getAspectRatio()).toArrayColumnFirst(projectionMatrixA);

		domp.getProj().loadMatrix(matricesArray);

		domp.getMv().loadIdentity();
		domp.getMv().rotate(-camera.getRotate().x(), 1f, 0f, 0f);
		domp.getMv().rotate(-camera.getRotate().y(), 0f, 1f, 0f);
		domp.getMv().rotate(-camera.getRotate().z(), 0f, 0f, 1f);
		final C3DOrigin origin = getRenderCore().getOrigin();
		domp.getMv().translate(-origin.wc2renderX(camera.getTransX()), -origin.wc2renderY(camera.getTransY()), -origin.wc2renderZ(camera.getTransZ()));

		// these duplicate matrices are used by all C3DRenderUnits based pipelines
		domp.getMv().getMatrixColumnFirst(mvMat);
		domp.getProj().getMatrixColumnFirst(projMat);

		getRenderer().setupState(state, domp.getMvCurrent(null), domp.getProjCurrent(null));
		return state;
	}

	public C3DVisibilityBuffers getVisibilityBuffers(final C3DScene.BufferUpdateType type) {
		return visibilityBuffers[type.ordinal()];
	}

	/**
	 * Consistent with equals, since both use only the id.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		}
		try {
			if (this.id == ((C3DContext) obj).id) {
				return true;
			} else {
				return false;
			}
		} catch (final Exception e) {
			return false;
		}
	}

	/**
	 * Objects queued for disposal from other threads are released first, on the GL thread, before
	 * anything can use them. The light state is read again each frame. Without a live render core,
	 * only the matrices are set up.
	 */
	protected void render(final GL4 gl, final MatricesStack domp, IRenderer.IImmutableState state) {
		nativeCallsPerFrameCount = 0;

		// dispose elements from other thread first before any usage
		C3DUtilities.doDisposeList(gl);

		doDisposeList(gl);

		// When GL state tracing is on, the state before rendering is compared with the previous
		// frame's state and the state after rendering with the state before it, and only non-empty
		// differences are printed.
		if (C3DUtilities.TRACE_GL_STATE != null) {
			C3DGLState currentGLState = new C3DGLState(gl);

			if (this.lastState==null) {
				C3DUtilities.TRACE_GL_STATE.println("INITIAL PRE-RENDERING STATE : \n"+currentGLState.toString());
			} else {
				String stateDiff = currentGLState.compareTo(lastState);
				if (stateDiff.length()>0) {
					C3DUtilities.TRACE_GL_STATE.println("PRE-RENDERING STATE DIFFERENCE: \n"+stateDiff);
				}
			}
			lastState = currentGLState;
		}

		if (autoGlClear) {
			getRenderer().clearNow(true, true, backgroundColor.color[0], backgroundColor.color[1], backgroundColor.color[2], backgroundColor.color[3], state);

		}

		light = prefs.getLightState();

		if (renderCore == null || renderCore.isDisposed()) {
			matrixSetup(gl, domp, state);
		} else {
			renderCore.render(gl, this, domp, state);
		}

		if (C3DUtilities.TRACE_GL_STATE != null) {
			String stateDiff = new C3DGLState(gl).compareTo(lastState);
			if (stateDiff.length()>0) {
				C3DUtilities.TRACE_GL_STATE.println("POST-RENDERING STATE DIFFERENCE: \n"+stateDiff);
			}
		}
	}

	/**
	 * Perspective mode uses the distance from the point to the eye; orthographic mode ignores the
	 * point.
	 */
	public float mapViewportToRenderScale(final Vector3Df renderCoords, final UIScalar viewportDiff) {
		if (camera.perspective) {
			final C3DOrigin origin = getRenderCore().getOrigin();
			return mapViewportToRenderScale(renderCoords.distance(origin.wc2renderX(camera.getTransX()), origin.wc2renderY(camera.getTransY()), origin.wc2renderZ(camera.getTransZ())), viewportDiff);
		}
		return mapViewportToRenderScale(0f, viewportDiff);
	}

	@Deprecated
	public float mapViewportToRenderScale(final Vector3Df renderCoords, final float viewportDiff) {
		return mapViewportToRenderScale(renderCoords, UIScalar.fromGL(viewportDiff));
	}

	/**
	 * Converts a pixel length into render units at a given depth. Example: fov 60°, distance 100
	 * gives a visible width of 2·100·tan 30° = 115.47; 10 pixels of a 1000-pixel viewport are then
	 * 1.155 units.
	 */
	public float mapViewportToRenderScale(final float dToCam, final UIScalar viewportDiff) {
		if (camera.perspective) {
			// simple trigonometry
			final float d = 2 * dToCam * (float) Math.tan(Math.toRadians(camera.angleOfView / 2.0));
			return viewportDiff.getGL() * d / viewport[2];
		} else {
			// orthographic: scale from the projection half width
			return viewportDiff.getGL() * (2 * projectionMatrix.getHalfWidth(updateAndGetNearFar())) / viewport[2];
		}
	}

	@Deprecated
	public float mapViewportToRenderScale(final float dToCam, final float viewportDiff) {
		return mapViewportToRenderScale(dToCam, UIScalar.fromGL(viewportDiff));
	}

	public final C3DRenderCore getRenderCore() {
		return renderCore;
	}

	public String getMemoryTrackerName() {
		return "id:" + id;
	}

	public String getMemoryTrackerInfo() {
		return "Host:" + renderHost.toString();
	}

	public long getMemoryTrackerSize() {
		return 0;
	}

	/**
	 * Objects rejected by the visibility filter are skipped entirely; accepted ones go into both
	 * the visible set and its bounding box.
	 */
	public void addObjects(final Iterable<? extends IC3DObject> objs) {
		for (final IC3DObject obj : objs) {
			if (visibilityFilter != null && !visibilityFilter.isVisible(obj)) {
				continue;
			}
			visibleObjects.add(obj);
			visibleObjBB.add(obj);
		}
	}

	public void removeObjects(final Iterable<? extends IC3DObject> objs) {
		for (final IC3DObject obj : objs) {
			visibleObjects.remove(obj);
			visibleObjBB.remove(obj);
		}
	}

	/**
	 * Each object's bounding box contribution is removed before being added back, so moved objects
	 * do not leave stale extents. Only visibility buffers whose update type received a changed
	 * buffer object are refreshed. The cast assumes the render core is a C3DScene.
	 */
	public final void updateObjects(final Iterable<? extends IC3DObject> objs) {
		boolean[] dirty = new boolean[C3DScene.BufferUpdateType.values().length];
		final C3DScene t = (C3DScene) getRenderCore();
		for (final IC3DObject obj : objs) {
			visibleObjBB.remove(obj);
			if (visibilityFilter != null && !visibilityFilter.isVisible(obj)) {
				visibleObjects.remove(obj);
			} else {
				visibleObjects.add(obj);
				visibleObjBB.add(obj);
				if (t != null && obj instanceof IC3DBufferObject) {
					dirty[t.getBufferUpdateType((IC3DBufferObject) obj).ordinal()] = true;
				}
			}
		}
		for (int i = 0; i < visibilityBuffers.length; i++) {
			if (dirty[visibilityBuffers[i].getBufferUpdateType().ordinal()]) {
				visibilityBuffers[i].refreshAll();
			}
		}
	}

	/**
	 * Same bookkeeping as updateObjects, but no visibility buffers are refreshed.
	 */
	public final void updateObjectsOnlyBB(final Iterable<? extends IC3DObject> objs) {
		for (final IC3DObject obj : objs) {
			visibleObjBB.remove(obj);
			if (visibilityFilter != null && !visibilityFilter.isVisible(obj)) {
				visibleObjects.remove(obj);
			} else {
				visibleObjects.add(obj);
				visibleObjBB.add(obj);
			}
		}
	}
	
	public final void updateVisibilityBuffers(C3DScene.BufferUpdateType type) {
		visibilityBuffers[type.ordinal()].refreshAll();
	}

	// recalculates the bounding box contributions of all visible objects
	public final void updateObjects() {
		for (final IC3DObject obj : visibleObjects) {
			visibleObjBB.remove(obj);
			visibleObjBB.add(obj);
		}
	}

	public void clearVisibleObjects() {
		visibleObjects.clear();
	}

	public void clearObjects() {
		visibleObjects.clear();
		visibleObjBB.clear();
	}

	/**
	 * Marks the flag-dependent set as changed, refreshes every buffer, and rebuilds the bounding
	 * box from scratch.
	 */
	public void visibilityFlagsChanged() {
		visibleObjects.setChanged(true);
		for (int i = 0; i < visibilityBuffers.length; i++) {
			visibilityBuffers[i].refreshAll();
		}

		refreshVisibleObjBB();
	}

	/**
	 * Returns at once when the state is unchanged. Selected component objects are replaced by
	 * their super object, and expansion only adds objects that are already visible. All buffers
	 * and the bounding box are refreshed, then a redraw is requested.
	 */
	public void isolate(boolean isolated) {
		if (this.isolationEnabled == isolated) {
			return;
		}

		this.isolationEnabled = isolated;
		if (isolated) {
			final IdentityHashSet<IC3DObject> isolationObjects = new IdentityHashSet<>();
			for (Object obj : selectedObjs) {
				if (obj instanceof IC3DComponentObject) {
					isolationObjects.add(((IC3DComponentObject) obj).getSuperObject());
				} else if (obj instanceof IC3DObject) {
					isolationObjects.add((IC3DObject) obj);
				}
			}
			expandIsolation(isolationObjects);
			visibleObjects.isolate(isolationObjects);
			refreshVisibleObjBB();
		} else {
			visibleObjects.isolate(null);
			refreshVisibleObjBB();
		}
		for (int i = 0; i < visibilityBuffers.length; i++) {
			visibilityBuffers[i].refreshAll();
		}
		valuesChanged(this);
	}

	private void refreshVisibleObjBB() {
		visibleObjBB.clear();
		for (final IC3DObject obj : visibleObjects) {
			visibleObjBB.add(obj);
		}
	}

	/**
	 * Ignored while isolation is off. The set is copied first, and only the STATIC visibility
	 * buffers are refreshed.
	 */
	public void addToIsolation(Set<IC3DObject> isolationObjects) {
		if (!isolationEnabled) {
			return;
		}
		IdentityHashSet<IC3DObject> objectsToAdd = new IdentityHashSet<>(isolationObjects);
		visibleObjects.addToIsolation(objectsToAdd);
		visibilityBuffers[C3DScene.BufferUpdateType.STATIC.ordinal()].refreshAll();
		valuesChanged(this);
	}

	private void expandIsolation(Set<IC3DObject> isolationObjects) {
		Set<IC3DObject> objectsToAdd = new IdentityHashSet<>(isolationObjects);
		// Iterates over a copy, so adding to isolationObjects inside the loop is allowed.
		for (IC3DObject obj : objectsToAdd) {
			if (!(obj instanceof IC3DIsolationExpandable)) {
				continue;
			}
			Set<IC3DObject> expandTo = new IdentityHashSet<>();
			((IC3DIsolationExpandable) obj).isolationExpand(expandTo);
			for (IC3DObject expandObj : expandTo) {
				if (!visibleObjects.contains(expandObj)) {
					continue;
				}
				isolationObjects.add(expandObj);
			}
		}
	}

	public boolean isInIsolation(IC3DObject object) {
		return visibleObjects.isInIsolation(object);
	}


	/** Adds the expansion of an expandable object to an active isolation, except for the selected objects. */
	public void addToIsolationIfExpandable(IC3DObject obj) {
		if (!isolationEnabled) {
			return;
		}
		if (obj instanceof IC3DIsolationExpandable) {
			final Set<IC3DObject> isolationObjects = new IdentityHashSet<>();
			((IC3DIsolationExpandable) obj).isolationExpand(isolationObjects);
			isolationObjects.removeAll(selectedObjs);
			if (!isolationObjects.isEmpty()) {
				addToIsolation(isolationObjects);
			}
		}
	}

	public double[] getMVMatrix() {
		return mvMat;
	}

	public double[] getProjMatrix() {
		return projMat;
	}

	/**
	 * The GL viewport gets the UI rectangle multiplied by the scale factors, and the stored
	 * viewport is divided back. Example: scale 2, position (10, 20), size 800×600 sends (20, 40,
	 * 1600, 1200) to GL and stores (10, 20, 800, 600). Negative sizes are clamped to 0.
	 */
	public void setViewport(GL4 gl, UIRectangle viewArea) {
		final Vector2Df _pos = viewArea.getPos().getGL();
		final Vector2Df _size = viewArea.getSize().getGL();

		// Viewport fix for opengl
		viewport[0] = (int) (_pos.x() * viewportScaleX);
		viewport[1] = (int) (_pos.y() * viewportScaleY);
		viewport[2] = Math.max((int) (_size.x() * viewportScaleX), 0);
		viewport[3] = Math.max((int) (_size.y() * viewportScaleY), 0);
		gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

		// Fix Viewport for internal drawrect calculation
		viewport[0] = (int) (viewport[0] / viewportScaleX);
		viewport[1] = (int) (viewport[1] / viewportScaleY);
		viewport[2] = (int) (viewport[2] / viewportScaleX);
		viewport[3] = (int) (viewport[3] / viewportScaleY);
	}

	/**
	 * The arguments are raw GL pixels; only the stored copy is divided by the scale, so 1600 wide
	 * at scale 2 is stored as 800.
	 */
	public void setViewportPrescaled(GL4 gl, int x, int y, int width, int height) {
		// Viewport raw for opengl
		viewport[0] = x;
		viewport[1] = y;
		viewport[2] = width;
		viewport[3] = height;
		gl.glViewport(viewport[0], viewport[1], viewport[2], viewport[3]);

		// Fix Viewport for internal drawrect calculation
		viewport[0] = (int) (viewport[0] / viewportScaleX);
		viewport[1] = (int) (viewport[1] / viewportScaleY);
		viewport[2] = (int) (viewport[2] / viewportScaleX);
		viewport[3] = (int) (viewport[3] / viewportScaleY);
	}

	public void bitmapString(GL4 gl, IRenderer.IImmutableState state, MatricesStack domp, C3DText.FontHandle fontHandle, String label, C3DColor color, final Vector3Df pos, boolean posIsInModelSpace) {
		bitmapString(gl, state, domp, fontHandle, label, color, pos, posIsInModelSpace, false, null, false);
	}

	/**
	 * One C3DText is cached per font handle and reconfigured on every call, so labels with the
	 * same font share and overwrite one object. Each label must be rendered before the next call
	 * with that font.
	 */
	public void bitmapString(GL4 gl, IRenderer.IImmutableState state, MatricesStack domp, C3DText.FontHandle fontHandle, String label, C3DColor color, final Vector3Df pos, boolean posIsInModelSpace, boolean alignCentered, C3DColor backgroundColor, boolean isTooltip) {
		C3DText text = textObjects.get(fontHandle);
		if (text == null) {
			text = new C3DText(fontHandle, label, color);
			textObjects.put(fontHandle, text);
		}

		text.setAlignment(alignCentered ? C3DText.Align.CENTERED : C3DText.Align.LEFT);
		text.setText(label);
		text.setPosition(pos, posIsInModelSpace);
		text.setColor(color);
		text.setBackground(isTooltip, backgroundColor);

		text.renderNode(gl, this, domp, state);
	}

	/**
	 * Text objects cached per font; disposeContext disposes and clears them.
	 */
	private HashMap<C3DText.FontHandle, C3DText> textObjects = new HashMap<>();

	/**
	 * Snapshot parameters; the default FSAA level comes from the snapshotFsaaLevel system
	 * property, falling back to 16 and clamped to at least 0.
	 */
	public static class SnapshotSettings {
		public static final int DEFAULT_FSAA_LEVEL = 16;
		public Point size = new Point(16, 16);
		public int fsaaLevel = getFSAALevel();
		public boolean showHeadup = false;
		public boolean showCompass = false;
		public boolean showAxes = false;
		public boolean showGizmos = false;

		public SnapshotSettings() {
		}

		public SnapshotSettings(final Point size) {
			this(size, getFSAALevel(), false, false, false, false);
		}

		public SnapshotSettings(final Point size, final int fsaaLevel, final boolean showHeadup, final boolean showCompass,
				final boolean showAxes, final boolean showGizmos) {
			this.size = size;
			this.fsaaLevel = fsaaLevel;
			this.showHeadup = showHeadup;
			this.showCompass = showCompass;
			this.showAxes = showAxes;
			this.showGizmos = showGizmos;
		}

		private static int getFSAALevel() {
			return Math.max(0, NumberUtilities.parseWithDefault(System.getProperty("snapshotFsaaLevel"), 16));
		}
	}

	public boolean shouldRunUnit(IC3DRenderUnit unit) {
		return unitValidator.shouldRunUnit(this, unit);
	}

	/**
	 * Collects objects queued for disposal; render drains the queue on the GL thread at the start
	 * of each frame.
	 */
	private final C3DDisposableManager disposableManager = new C3DDisposableManager();

	public void doDisposeList(GL4 gl) {
		disposableManager.doDisposeList(gl);
	}

	public void dispose(IC3DDisposable disposable) {
		disposableManager.dispose(disposable);
	}

	public void disposeIfNotNull(IC3DDisposable disposable) {
		disposableManager.tryDispose(disposable);
	}

	/**
	 * Needs a GL context; getRenderer returns null until this has run.
	 */
	public void initRenderer(GL4 gl) {
		renderer = new RendererGL(gl);
	}

	public boolean getBooleanV(GL4 gl, int pname) {
		final byte tmp[] = new byte[1];
		gl.glGetBooleanv(pname, tmp, 0);
		return tmp[0] != 0;
	}

	RendererHelper.ParameterHelper lineStippleParams = new RendererHelper.ParameterHelper();

	/**
	 * The parameter holder is a field reused on every call, so its uniform values are overwritten
	 * each time. The polygon offset is scaled by the line width, and the screen size comes from
	 * the stored unscaled viewport.
	 */
	public IRenderer.IImmutableState setLineStippleShader(GL4 gl, IRenderer.IImmutableState state, float factor, int pattern, float GL_LINE_WIDTH, boolean paintRed) {
		lineStippleParams.uniform1f("stippleFactor", factor);
		lineStippleParams.uniform1i("stipplePattern", pattern);
		lineStippleParams.uniform1f("lineWidth", GL_LINE_WIDTH);
		lineStippleParams.uniform2f("screenSize", viewport[2], viewport[3]);

		state = getRenderer().setPolygonOffsetOn(state, RendererHelper.PolygonOffsetMode.LINES.factor * GL_LINE_WIDTH, RendererHelper.PolygonOffsetMode.LINES.units * GL_LINE_WIDTH);
		state = renderer.setPrimitiveTypeOverride(state, IRenderer.PrimitiveTypeOverride.LINES);
		state = renderer.setUniforms(state, lineStippleParams);
		state = renderer.setProgram(state, C3DShaderRegistry.getGLSLProgram(renderHost, paintRed ? "lineStippleSelColor" : "lineStipple"));

		return state;
	}

	RendererHelper.ParameterHelper lineThicknessParams = new RendererHelper.ParameterHelper();

	public IRenderer.IImmutableState setThickLinesShader(GL4 gl, IRenderer.IImmutableState state, float GL_LINE_WIDTH, boolean paintRed) {
		return setThickLinesShader(gl, state, GL_LINE_WIDTH, paintRed, false, "");
	}

	/**
	 * Outlining picks the alpha variant of the wireframe shader only when the state already has a
	 * depthTex uniform. paintRed chooses the selection-color variant, and append is added to the
	 * program name before lookup.
	 */
	public IRenderer.IImmutableState setThickLinesShader(GL4 gl, IRenderer.IImmutableState state, float GL_LINE_WIDTH, boolean paintRed, boolean outlining, String append) {
		lineThicknessParams.uniform1f("lineWidth", GL_LINE_WIDTH);
		lineThicknessParams.uniform2f("screenSize", viewport[2], viewport[3]);

		state = getRenderer().setPolygonOffsetOn(state, RendererHelper.PolygonOffsetMode.LINES.factor * GL_LINE_WIDTH, RendererHelper.PolygonOffsetMode.LINES.units * GL_LINE_WIDTH);
		state = renderer.setPrimitiveTypeOverride(state, IRenderer.PrimitiveTypeOverride.LINES);
		state = renderer.setUniforms(state, lineThicknessParams);

		String shader = null;

		if (outlining) {
			if (renderer.hasUniform(state, "depthTex")) {
				shader = paintRed ? "wireframeSelColorAlpha" : "wireframeAlpha";
			} else {
				shader = paintRed ? "wireframeSelColor" : "wireframe";
			}
		} else {
			shader = paintRed ? "wireframeSelColor" : "wireframe";
		}

		state = renderer.setProgram(state, C3DShaderRegistry.getGLSLProgram(renderHost, shader + append));

		return state;
	}

	RendererHelper.ParameterHelper pointSizeParams = new RendererHelper.ParameterHelper();

	public IRenderer.IImmutableState setPointSizeShader(GL4 gl, IRenderer.IImmutableState state, float GL_POINT_SIZE, boolean paintRed) {
		pointSizeParams.uniform1f("pointSize", GL_POINT_SIZE);
		pointSizeParams.uniform2f("screenSize", viewport[2], viewport[3]);

		state = renderer.setPrimitiveTypeOverride(state, IRenderer.PrimitiveTypeOverride.POINTS);
		state = renderer.setUniforms(state, pointSizeParams);
		state = renderer.setProgram(state, C3DShaderRegistry.getGLSLProgram(renderHost, paintRed ? "pointsSelColor" : "points"));

		return state;
	}

	/**
	 * Gives each bookmark a render size equal to the gizmo pixel size at its distance from the
	 * camera.
	 */
	public void calcBookmarkSizes() {
		for (final C3DBookmarks.Bookmark o : getBookmarks()) {
			o.setRenderSize(mapViewportToRenderScale(o.getTranslate(getRenderCore().getOrigin()), C3DGizmoContentUnit.GIZMO_SIZE));
		}
	}

	/**
	 * Only bookmarks are tested, and only while gizmos are shown; sizes are recalculated first so
	 * picking matches what is drawn.
	 */
	public void getIntersection(float[][] pickFrustum, float[] pickMatrix, IC3DIntersectableObject.IntersectionMode query, IC3DIntersectionFilter filter, Collection<IC3DIntersectableObject> back) {
		if (!showGizmos()) {
			return;
		}
		calcBookmarkSizes();

		for (C3DBookmarks.Bookmark o : getBookmarks()) {
			o.getIntersection(this, pickMatrix, query, back);
		}
	}

	public void getIntersection(C3DIntersectionRaster rasterPickData, IC3DIntersectableObject.IntersectionMode mode, IC3DIntersectionFilter filter, Collection<IC3DIntersectableObject> back) {
		if (!showGizmos()) {
			return;
		}
		for (C3DBookmarks.Bookmark o : getBookmarks()) {
			o.getIntersection(rasterPickData, mode, back);
		}
	}

	public void getRayIntersection(float[][] pickFrustum, float[] pickMatrix, IC3DIntersectableObject.IntersectionModeRay query, Vector3Df rO, Vector3Df rD, IC3DIntersectionFilter filter,
			final IC3DIntersectableObject.RayIntersectionResult back) {
		if (!showGizmos()) {
			return;
		}
		calcBookmarkSizes();

		for (C3DBookmarks.Bookmark o : getBookmarks()) {
			o.getRayIntersection(this, pickMatrix, query, rO, rD, back);
		}
	}

	/**
	 * Results are keyed by the distance along the ray minus the entry's preference. Example:
	 * origin (0, 0, 0), direction (0, 0, 1), hit at (0, 0, 10) and preference 2 give key 8, so
	 * preferred objects sort earlier.
	 */
	public void getRayIntersectionMap(final float[][] pickFrustum, final float[] pickMatrix, IC3DIntersectableObject.IntersectionModeRay query, final Vector3Df rO, final Vector3Df rD, final IC3DIntersectionFilter filter, SortedFloatMultiMap<IntersectionInfo> back) {
		if (!showGizmos()) {
			return;
		}
		IC3DIntersectableObject.RayIntersectionResult tmp = new IC3DIntersectableObject.RayIntersectionResult();
		getRayIntersection(pickFrustum, pickMatrix, query, rO, rD, filter, tmp);
		Vector3Df tmp2 = new Vector3Df();
		for (IC3DIntersectableObject.RayIntersectionResult.Entry e : tmp.data) {
			final float distance = rD.dot(e.isect.sub(rO, tmp2)) - e.preference;
			back.put(distance, new IntersectionInfo(e.object, distance, e.isect, e.normal));
		}
	}

	public IC3DVisibilityFilter getVisibilityFilter() {
		return visibilityFilter;
	}

	public void setVisibilityFilter(IC3DVisibilityFilter visibilityFilter) {
		this.visibilityFilter = visibilityFilter;
	}

	/**
	 * The display coordinate system is stored only when more than one unit is available, and only
	 * persistent view flags are written.
	 */
	public static final void storeViewSettingsInternal(C3DContext ctx) {
		final IPreferenceStore prefs = ctx.getPreferences().getStore(ctx);
		
		PreferencesUtilities.set(prefs, "cam.sel", ctx.getCamera().getName());
		if (ctx.dmu.getUnits().length > 1) {
			PreferencesUtilities.set(prefs, PreferenceConstants.PS_DISPLAY_CS, ((ICoordsFormatter) ctx.dmu.get()).getId());
		}

		for (String id_vf : C3DViewFlag.getViewFlagIds()) {
			if (C3DViewFlag.getViewFlag(id_vf).isPersistent()) {
				boolean flag = ctx.isViewFlagSet(id_vf);
				PreferencesUtilities.set(prefs, "viewFlag." + id_vf, flag);
			}
		}
	}

	/**
	 * Falls back to the Perspective camera when no name is stored. Camera preferences are read
	 * only when the camera has none of its own, with change triggers suspended so the setters do
	 * not fire one notification each; an unknown mode string is ignored. Finally the camera is
	 * activated and isolation is switched off, which does nothing if it was already off.
	 */
	public static final void loadViewSettingsInternal(C3DContext ctx) {
		final IPreferenceStore prefs = ctx.getPreferences().getStore(ctx);
		
		String resumeCamName = PreferencesUtilities.getString(prefs, "cam.sel");
		if (resumeCamName == null || resumeCamName.length() == 0) {
			resumeCamName = C3DCameras.Defaults.Perspective.name();
		}

		for (String id_vf : C3DViewFlag.getViewFlagIds()) {
			if (C3DViewFlag.getViewFlag(id_vf).isPersistent()) {
				final ViewFlagAction a = C3DViewFlag.getViewFlagAction(ctx, id_vf);
				a.setChecked(PreferencesUtilities.getBoolean(prefs, "viewFlag." + id_vf, ctx.isViewFlagSet(id_vf)));
			} else {
				C3DViewFlag.getViewFlagAction(ctx, id_vf).setChecked(ctx.isViewFlagSet(id_vf));
			}
		}

		final C3DCameras.Camera actCam = ctx.getPreferences().getCameras().get(resumeCamName);
		if (!actCam.hasPreferences(ctx.getPreferences())) {
			try {
				actCam.preventChangeTrigger();
				actCam.setLighted(PreferencesUtilities.getBoolean(prefs, "light", actCam.isLighted()));
				try {
					actCam.setMode(IRenderer.Mode.valueOf(PreferencesUtilities.getString(prefs, "mode")));
				} catch (final Exception e) {
				}
				actCam.setWireframeOnShaded(PreferencesUtilities.getBoolean(prefs, "wireframeOnShaded", actCam.hasWireframeOnShaded()));
				actCam.setBit(C3DContext.SHADOWS, PreferencesUtilities.getBoolean(prefs, "shadows", actCam.hasBit(C3DContext.SHADOWS)));
				actCam.setBit(C3DContext.SSAO, PreferencesUtilities.getBoolean(prefs, "ssao", actCam.hasBit(C3DContext.SSAO)));

				actCam.setBackFaceCulling(PreferencesUtilities.getBoolean(prefs, "backFaceCulling", actCam.hasBackFaceCulling()));
				actCam.setTerrainMasking(PreferencesUtilities.getBoolean(prefs, "terrainMasking", actCam.hasTerrainMasking()));
				actCam.setTwoSidedLighting(PreferencesUtilities.getBoolean(prefs, "twoSidedLighting", actCam.hasTwoSidedLighting()));

				actCam.setShowInfoDisplay(PreferencesUtilities.getBoolean(prefs, "infoDisplay", actCam.showInfoDisplay()));
				actCam.setShowAxes(PreferencesUtilities.getBoolean(prefs, "axes", actCam.showAxes()));
				actCam.setShowCompass(PreferencesUtilities.getBoolean(prefs, "compass", actCam.showCompass()));
				actCam.setShowGrid(PreferencesUtilities.getBoolean(prefs, "grid", actCam.showGrid()));
				actCam.setShowGizmos(PreferencesUtilities.getBoolean(prefs, "gizmos", actCam.showGizmos()));
				actCam.setBit(C3DContext.BOUNDING_BOXES, PreferencesUtilities.getBoolean(prefs, "boundingbox", actCam.hasBit(C3DContext.BOUNDING_BOXES)));

			} finally {
				actCam.allowChangeTrigger();
			}
		}
		ctx.setCamera(actCam);
		
		// Require reevaluation of the isolation mode.
		ctx.isolate(false);
	}

	/**
	 * Configuration flags of a render core. overrideWithFlags reads the view flag, light,
	 * animation, isolation, background and color flags, and FRAME_CONSTRAINED changes how frame
	 * and quickLookAt place the camera.
	 */
	public enum Flag {
		VIEWPORT,
		MODEL_HIERARCHY,
		VISIBILITY_MENU_ON,
		VIEW_SETTINGS_MENU_ON,
		SETTINGS_MENU_GROUP_LENS_ON,
		SETTINGS_MENU_GROUP_SIMPLE_ON,
		SETTINGS_MENU_GROUP_ADVANCED_ON,
		SETTINGS_MENU_GROUP_HEADUP_ON,
		SETTINGS_MENU_GROUP_DEV_ON,
		BOOKMARKS_MENU_ON,
		ORTHOGONAL,
		PERSPECTIVE,
		LIGHT_ON,
		LIGHT_OFF,
		WIREFRAME,
		SHADED,
		TEXTURED,
		WIREFRAME_ON_SHADED_ON,
		WIREFRAME_ON_SHADED_OFF,
		SHADOWS_ON,
		SHADOWS_OFF,
		SSAO_ON,
		SSAO_OFF,
		BACK_FACE_CULLING_ON,
		BACK_FACE_CULLING_OFF,
		TERRAIN_MASKING_ON,
		TERRAIN_MASKING_OFF,
		TWOSIDEDLIGHTING_ON,
		TWOSIDEDLIGHTING_OFF,
		INFO_DISPLAY_ON,
		INFO_DISPLAY_OFF,
		AXES_ON,
		AXES_OFF,
		COMPASS_ON,
		COMPASS_OFF,
		GRID_ON,
		GRID_OFF,
		GIZMOS_ON,
		GIZMOS_OFF,
		ISOLATE_ON,
		ISOLATE_OFF,
		ANIMATE_CAM,
		DONT_ANIMATE_CAM,
		BACKGROUND_WHITE,
		BACKGROUND_GREY,
		BACKGROUND_LIGHTGREY,
		BACKGROUND_BLACK,
		BACKGROUND_GREEN,
		CAM_SHORTCUTS_OFF,
		FRAME_CONSTRAINED,
		ENABLE_VIEW_FLAGS,
		THEME_COLORS,
		DEFAULT_PREFERENCES_COLORS
	}

	/**
	 * Shaders receive the ordinal through getColorPolicyAsUniform, so the order of the constants
	 * matters.
	 */
	public enum ColorPolicy {
		DEFAULT_COLOR,
		USER_OR_DEFAULT_COLOR,
		USER_OR_PALETTE_COLOR
	}
}
