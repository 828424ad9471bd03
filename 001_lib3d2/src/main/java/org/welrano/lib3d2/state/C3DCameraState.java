/*
 * Holds one camera pose and exposes most of its values as annotated adaptable fields, grouped for
 * display. The pose is a world-space translation, a rotation, a distance to the point of interest,
 * an angle of view, a projection mode and clipping planes. Annotated setters change one value,
 * then persist the whole state through storeIfHasParent when a parent collection exists; set,
 * setTranslate and fireValuesChanged also notify state listeners and refresh adapters. store and
 * load map the pose to preference keys. Direction vectors and the point of interest are derived
 * from rotate.x, rotate.y and the distance, and loadCamKeyframe turns the pose into camera
 * animation keyframes.
 */
package org.welrano.lib3d2.state;

import org.welrano.adapters.AdaptableHelper;
import org.welrano.caf.AbstractAdapter;
import org.welrano.caf.AdaptableField;
import org.welrano.caf.FieldInfo;
import org.welrano.caf.Flags;
import org.welrano.caf.IAdaptableObject;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.animation.IKeyFrameListener;
import org.welrano.lib3d2.animation.KeyFrame;
import org.welrano.lib3d2.misc.C3DFixedNearFar;
import org.welrano.lib3d2.misc.C3DNearFar;
import org.welrano.lib3d2.misc.IC3DNearFar;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.lib3d2.trans.C3DRotateZYX;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.swt.ImageRegistry;
import org.welrano.threads.Exec;
import org.welrano.threads.ExecDomain;
import org.welrano.ui.GuardedRunnable;
import org.welrano.ui.preferences.PreferencesUtilities;
import org.welrano.util.Version;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.preference.IPreferenceStore;

public class C3DCameraState implements IAdaptableObject {

	/**
	 * Lower bound for setDistance, so every distance set through it lies between 0.1 and
	 * MAX_DISTANCE.
	 */
	public static final float MIN_DISTANCE = 0.1f;
	/*
	 * Upper bound for the camera distance, taken from the origin's wobble
	 * threshold.
	 */
	public static final float MAX_DISTANCE = C3DOrigin.getWobbleThreshold();

	public static final float DEFAULT_DISTANCE = 100;

	public static final float PSEUDO_OTHOGRAPHIC_ANGLEOFVIEW = 2;

	public boolean perspective = false;
	public float angleOfView = 54.43f;
	/**
	 * Only setDistance clamps this; the initial 1 and direct writes to this public field bypass
	 * the clamp.
	 */
	public double camDistance = 1;
	public Vector3D pointOfFocus = null;
	/**
	 * getTranslateWC returns this very instance, so callers such as adjustPosition change the
	 * position in place.
	 */
	Vector3D translate = new Vector3D(0, 0, -2);
	/**
	 * Only x and y enter the direction formulas below; z is stored, copied and keyframed but
	 * ignored there.
	 */
	C3DRotateXYZ rotate = new C3DRotateZYX();

	private ListenerList<IC3DStateListener> listeners = new ListenerList<IC3DStateListener>();

	private String name;

	/**
	 * Null for copies made by newCameraState, in which case setters change memory only and nothing
	 * is persisted.
	 */
	protected C3DCameraStates<?> parent;

	/**
	 * Selects in createNearFar between fixed planes built from near and far and an automatic
	 * C3DNearFar.
	 */
	private boolean customClippingPlanes = false;

	/**
	 * setNear keeps near at 1 or more and no larger than far; setFar keeps far no smaller than
	 * near.
	 */
	private float near = 1;

	private float far = 10000;

	private static final String PF_TRANS_X = "trans.x";
	private static final String PF_TRANS_Y = "trans.y";
	private static final String PF_TRANS_Z = "trans.z";
	private static final String PF_ROTATE_X = "rotate.x";
	private static final String PF_ROTATE_Y = "rotate.y";
	private static final String PF_ROTATE_Z = "rotate.z";
	private static final String PF_ANGLEOFVIEW = "angleofview";

	private static final String F_ORTHOGONAL_VIEW = "CAM_ORTHOGONAL_VIEW_V2";
	private static final String F_ANGLEOFVIEW = "CAM_ANGLEOFVIEW";
	private static final String F_TRANS_X = "CAM_TRANS_X";
	private static final String F_TRANS_Y = "CAM_TRANS_Y";
	private static final String F_TRANS_Z = "CAM_TRANS_Z";
	private static final String F_ROTATE_X = "CAM_ROTATE_X_V2";
	private static final String F_ROTATE_Y = "CAM_ROTATE_Y_V2";

	private static final String F_CUSTOM_CLIPPING = "CUSTOM_CLIPPING";
	private static final String F_FAR = "FAR_PLANE_DISTANCE";
	private static final String F_NEAR = "NEAR_PLANE_DISTANCE";
	private static final String F_DISTANCE = "CAM_DISTANCE";

	/**
	 * The keys hasAtLeasOnePreference looks for; they match exactly what store writes.
	 */
	private static final String[] PREFS = new String[] { PF_TRANS_X, //
			PF_TRANS_Y, PF_TRANS_Z, PF_ROTATE_X, PF_ROTATE_Y, PF_ROTATE_Z,
			"distance", PF_ANGLEOFVIEW, "perspective" };

	private AdaptableHelper helper;

	/**
	 * Orthogonal view is the inverse of perspective. The getter and setter share one field name
	 * and prefix.
	 */
	@AdaptableField(name = F_ORTHOGONAL_VIEW, prefix = "00")
	public boolean getOrthogonalView() {
		return !perspective;
	}

	@AdaptableField(name = F_ORTHOGONAL_VIEW, prefix = "00")
	public void setOrthogonalView(boolean orthogonalView) {
		perspective = !orthogonalView;
		storeIfHasParent();
	}

	/**
	 * Not an adaptable field; persists but neither notifies listeners nor refreshes adapters.
	 */
	public void setPerspective(boolean perspective) {
		this.perspective = perspective;
		storeIfHasParent();
	}

	@AdaptableField(name = F_ANGLEOFVIEW, prefix = "01")
	public float getAngleOfView() {
		return angleOfView;
	}

	/**
	 * The 1..170 range is declared on the annotation only; this method itself stores any value.
	 */
	@AdaptableField(name = F_ANGLEOFVIEW, min = 1, max = 170, prefix = "01")
	public void setAngleOfView(final float p) {
		angleOfView = p;
		storeIfHasParent();
	}

	@AdaptableField(name = F_TRANS_X, prefix = "11")
	public void setTransX(double x) {
		translate.c[0] = x;
		storeIfHasParent();
	}

	@AdaptableField(name = F_TRANS_X, prefix = "11")
	public double getTransX() {
		return translate.c[0];
	}

	@AdaptableField(name = F_TRANS_Y, prefix = "11")
	public void setTransY(double y) {
		translate.c[1] = y;
		storeIfHasParent();
	}

	@AdaptableField(name = F_TRANS_Y, prefix = "11")
	public double getTransY() {
		return translate.c[1];
	}

	@AdaptableField(name = F_TRANS_Z, prefix = "11")
	public void setTransZ(double z) {
		translate.c[2] = z;
		storeIfHasParent();
	}

	@AdaptableField(name = F_TRANS_Z, prefix = "11")
	public double getTransZ() {
		return translate.c[2];
	}

	/**
	 * As with the angle of view, the declared ranges here are not enforced by the setter.
	 */
	@AdaptableField(name = F_ROTATE_X, prefix = "12", min = -90, max = 90)
	public void setRotateX(float rotateX) {
		rotate.x(rotateX);
		storeIfHasParent();
	}

	@AdaptableField(name = F_ROTATE_X, prefix = "12")
	public float getRotateX() {
		return rotate.x();
	}

	@AdaptableField(name = F_ROTATE_Y, prefix = "12", min = -360, max = 360)
	public void setRotateY(float rotateY) {
		rotate.y(rotateY);
		storeIfHasParent();
	}

	@AdaptableField(name = F_ROTATE_Y, prefix = "12")
	public float getRotateY() {
		return rotate.y();
	}

	/**
	 * Z is not an adaptable field, yet store and load still persist it.
	 */
	public void setRotateZ(float rotateZ) {
		rotate.z(rotateZ);
		storeIfHasParent();
	}

	public float getRotateZ() {
		return rotate.z();
	}

	/**
	 * Rebuilds nearFar, then queues refreshes of the near and far adapters so their enabled state,
	 * which getNear and getFar set, follows the new flag.
	 */
	@AdaptableField(name = F_CUSTOM_CLIPPING, prefix = "02")
	public void setCustomClippingPlanes(boolean customClippingPlanes) {
		this.customClippingPlanes = customClippingPlanes;
		createNearFar();
		updateAdapter(F_FAR);
		updateAdapter(F_NEAR);
		storeIfHasParent();
	}

	@AdaptableField(name = F_CUSTOM_CLIPPING, prefix = "02")
	public boolean getCustomClippingPlanes() {
		return customClippingPlanes;
	}

	@AdaptableField(name = F_NEAR, prefix = "03")
	public void setNear(float near) {
		// Clamped to 1..far; for example, 0.5 becomes 1, and 20000 with far at 10000 becomes
		// 10000.
		this.near = Math.max(1, near);
		this.near = Math.min(this.near, far);
		createNearFar();
		updateAdapter(F_NEAR);
		storeIfHasParent();
	}

	@AdaptableField(name = F_NEAR, prefix = "03")
	public float getNear() {
		// Each read also enables or disables the near adapter to match customClippingPlanes.
		final FieldInfo fieldInfo = getFieldInfo(F_NEAR);
		fieldInfo.getAdapter().setEnabled(customClippingPlanes,false);
		return near;
	}

	@AdaptableField(name = F_FAR, prefix = "04")
	public void setFar(float far) {
		// Raised to near at least; for example, 0 with near at 1 becomes 1. near itself is not
		// adjusted.
		this.far = Math.max(far, near);
		createNearFar();
		updateAdapter(F_FAR);
		storeIfHasParent();
	}

	@AdaptableField(name = F_FAR, prefix = "04")
	public float getFar() {
		final FieldInfo fieldInfo = getFieldInfo(F_FAR);
		fieldInfo.getAdapter().setEnabled(customClippingPlanes,false);
		return far;
	}

	public C3DCameraState(final C3DCameraStates<?> parent, final String name) {
		setParent(parent);
		setName(name);
		// Development builds show the otherwise hidden distance field. getFieldInfo here creates
		// the helper during construction.
		if (Version.getType() == Version.Type.DEVELOPMENT) {
			getFieldInfo(F_DISTANCE).getFlags().remove(Flags.Flag.HIDDEN);
		}
	}

	/**
	 * set runs after this(...) has assigned the parent, so its fireValuesChanged persists the copy
	 * immediately when parent is non-null.
	 */
	public C3DCameraState(final C3DCameraStates<?> parent,
			final C3DCameraState original) {
		this(parent, original.name);
		set(original);
	}

	private void setParent(C3DCameraStates<?> parent) {
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Flags carrying the plugin image of the given name.
	 */
	static Flags cFlag(String image) {
		Flags flag = new Flags();
		flag.set(Flags.Flag.IMAGE,
				ImageRegistry.getPluginImage(Activator.ID, image));
		return flag;
	}

	static Flags aFlag() {
		return new Flags();
	}

	/**
	 * Name and parent are kept. pointOfFocus is assigned by reference, so both states share that
	 * vector, and the distance passes through the clamp. nearFar is rebuilt before listeners hear
	 * of the change.
	 */
	public void set(final C3DCameraState original) {
		translate.set(original.translate);
		rotate.set(original.rotate);
		setDistance(original.getDistance());
		pointOfFocus = original.pointOfFocus;
		angleOfView = original.angleOfView;
		perspective = original.perspective;
		customClippingPlanes = original.customClippingPlanes;
		near = original.near;
		far = original.far;
		createNearFar();
		fireValuesChanged();
	}

	/**
	 * The copy has no parent, so editing it never touches stored preferences.
	 */
	public C3DCameraState newCameraState() {
		return new C3DCameraState(null, this);
	}

	public void setTranslate(final Vector3D translate) {
		this.translate.set(translate);
		fireValuesChanged();
	}

	/**
	 * Clamps only; it neither notifies listeners nor persists, which lets set and load use it
	 * freely.
	 */
	public void setDistance(final double distance) {
		camDistance = MathUtilities.clamp(MIN_DISTANCE, MAX_DISTANCE, distance);
	}

	@AdaptableField(name = F_DISTANCE, flags = { Flags.Flag.HIDDEN,
			Flags.Flag.NO_SCRIPTING })
	private void setDistanceAF(double d) {
		setDistance(d);
		storeIfHasParent();
	}

	@AdaptableField(name = F_DISTANCE, flags = { Flags.Flag.HIDDEN,
			Flags.Flag.NO_SCRIPTING })
	public double getDistance() {
		return camDistance;
	}

	public void setPointOfFocus(final Vector3D pointOfFocus) {
		this.pointOfFocus = pointOfFocus;
	}

	/**
	 * Created lazily by getNearFar and replaced whenever the clipping settings change.
	 */
	protected IC3DNearFar nearFar = null;

	public IC3DNearFar getNearFar() {
		if (nearFar == null)
			createNearFar();
		return nearFar;
	}

	private void createNearFar() {
		if (getCustomClippingPlanes()) {
			nearFar = new C3DFixedNearFar(near, far);
		} else {
			nearFar = new C3DNearFar();
		}
	}

	/**
	 * Loads this state into the key frames of the given camera. If a post state
	 * is given, the camera is set to it once the animation has finished.
	 */
	public void loadCamKeyframe(final C3DCameras.Camera camera,
			final C3DCameraState postState) {

		// Cleared first so keyframes from an earlier animation do not mix with these targets.
		camera.cameraKF.clear();
		camera.cameraKF.set(camera.getTranslateWC(), KeyFrame.Param.TX, translate.c[0]);
		camera.cameraKF.set(camera.getTranslateWC(), KeyFrame.Param.TY, translate.c[1]);
		camera.cameraKF.set(camera.getTranslateWC(), KeyFrame.Param.TZ, translate.c[2]);
		// Each rotation target is passed through minRot together with the camera's current angle.
		camera.cameraKF.set(camera.getRotate(), KeyFrame.Param.RX,
				MathUtilities.minRot(camera.getRotateX(), rotate.x()));
		camera.cameraKF.set(camera.getRotate(), KeyFrame.Param.RY,
				MathUtilities.minRot(camera.getRotateY(), rotate.y()));
		camera.cameraKF.set(camera.getRotate(), KeyFrame.Param.RZ,
				MathUtilities.minRot(camera.getRotateZ(), rotate.z()));
		camera.cameraKF.set(camera, angleOfView, camDistance);
		camera.cameraKF.add(camera.getNearFarAnimation(postState));
		camera.pointOfFocus = pointOfFocus;
		camera.perspective = perspective;

		// Without a post state, the camera keeps the animated values once the animation ends.
		if (postState != null) {
			camera.cameraKF.addListener(new IKeyFrameListener() {
				@Override
				public void finished() {
					camera.set(postState);
				}

				@Override
				public boolean isPersistent() {
					return false;
				}
			});
		}
	}

	/**
	 * Returns true at the first key found in the store.
	 */
	boolean hasAtLeasOnePreference(final IC3DPreferencesCallback prefs) {

		for (final String pf : PREFS) {
			if (prefs.getStore(this).contains(pf))
				return true;
		}

		return false;
	}

	/**
	 * Translation is narrowed to float. Clipping settings are neither written here nor read by
	 * load.
	 */
	public void store(final IC3DPreferencesCallback prefs) {

		final IPreferenceStore store = prefs.getStore(this);

		PreferencesUtilities.set(store, PF_TRANS_X, (float) translate.c[0]);
		PreferencesUtilities.set(store, PF_TRANS_Y, (float) translate.c[1]);
		PreferencesUtilities.set(store, PF_TRANS_Z, (float) translate.c[2]);
		PreferencesUtilities.set(store, PF_ROTATE_X, rotate.x());
		PreferencesUtilities.set(store, PF_ROTATE_Y, rotate.y());
		PreferencesUtilities.set(store, PF_ROTATE_Z, rotate.z());
		PreferencesUtilities.set(store, "distance", getDistance());
		PreferencesUtilities.set(store, PF_ANGLEOFVIEW, angleOfView);
		PreferencesUtilities.set(store, "perspective", perspective);
	}

	/**
	 * Neither notifies listeners nor persists. The distance goes through the clamp, so a stored 0
	 * becomes 0.1.
	 */
	public void load(final IC3DPreferencesCallback prefs) {

		final IPreferenceStore store = prefs.getStore(this);

		translate.x(PreferencesUtilities.getFloat(store, PF_TRANS_X));
		translate.y(PreferencesUtilities.getFloat(store, PF_TRANS_Y));
		translate.z(PreferencesUtilities.getFloat(store, PF_TRANS_Z));
		rotate.x(PreferencesUtilities.getFloat(store, PF_ROTATE_X));
		rotate.y(PreferencesUtilities.getFloat(store, PF_ROTATE_Y));
		rotate.z(PreferencesUtilities.getFloat(store, PF_ROTATE_Z));
		setDistance(PreferencesUtilities.getFloat(store, "distance"));
		angleOfView = PreferencesUtilities.getFloat(store, PF_ANGLEOFVIEW);
		// A stored angle below 1, such as 0, falls back to the default 54.43.
		if (angleOfView < 1f)
			angleOfView = 54.43f;
		perspective = PreferencesUtilities.getBoolean(store, "perspective");
	}

	public void addStateListener(final IC3DStateListener listener) {
		listeners.add(listener);
	}

	public void removeStateListener(final IC3DStateListener listener) {
		listeners.remove(listener);
	}

	// ///////
	// scripting support
	// ///////

	/**
	 * Returns the negated viewing vector.
	 * <p>
	 * Notes;
	 * <ul>
	 * <li>we remove the view vector because we want the negated views
	 * <li>for computations of normals, lightning differences etc. we need a normalized vector
	 * </ul>
	 */
	public Vector3Df getNegatedViewVector() {

		// Unit vector built from spherical angles. Rotations 0,0 give (0,0,1), and rotate.y 90
		// gives (1,0,0).
		final double iRx = MathUtilities.deg2rad(-rotate.x());
		final double iRy = MathUtilities.deg2rad(rotate.y());
		return new Vector3Df((float) (Math.cos(iRx) * Math.sin(iRy)), //
				(float) Math.sin(iRx), //
				(float) (Math.cos(iRx) * Math.cos(iRy)));
	}

	/**
	 * Returns the negated view vector relative to the given coordinates
	 */
	public static Vector3Df getNegatedViewVectorRelative(C3DContext context,
			float[] wc) {

		final C3DCameras.Camera camera = context.getCamera();

		// In orthographic mode every point shares one direction. In perspective mode the result is
		// the camera's render-space position minus wc and is not normalized.
		if (camera.perspective == false) {
			return camera.getNegatedViewVector();
		} else {
			Vector3Df v = new Vector3Df();
			v.set(wc);
			return camera.getTranslate(
					context.getRenderCore().getOrigin()).sub(v, v);
		}
	}

	/**
	 * Allows to set the rotation by a negated camera view vector.
	 * <p>
	 * In contrast to its description, this really seems to negate the vector.
	 */
	public void setNegatedViewVector(Vector3Df v) {

		// The input is negated, normalized and projected onto the XZ plane. For example, v=(1,0,0)
		// gives norm (-1,0,0) at 90° from Z, so xrot is 270, and getNegatedViewVector then yields
		// (-1,0,0), which is -v.
		Vector3Df negatedVector = new Vector3Df(v);
		negatedVector.negate(negatedVector);

		negatedVector.normalize();
		Vector3Df norm = new Vector3Df(negatedVector.c[0], 0,
				negatedVector.c[2]);
		norm.normalize();

		double xrot = 360 - Math.toDegrees(norm.angle(Vector3Df.Z));
		if (norm.c[0] > 0)
			xrot = -xrot;

		double yrot;
		yrot = -Math.toDegrees(negatedVector.angle(norm));
		if (negatedVector.c[1] < 0)
			yrot = -yrot;

		// The heading lands in rotate.y and the elevation in rotate.x, matching
		// getNegatedViewVector. Nothing is notified or stored.
		rotate.x((float) yrot);
		rotate.y((float) xrot);
	}

	public Vector3Df getPoI(C3DOrigin<?> origin) {
		return origin.wc2render(getPoIWC());
	}

	public Vector3D getPoIWC() {

		// The position minus distance times the negated view vector. For example, translate
		// (0,0,-2), distance 1 and zero rotation give (0,0,-3).
		final double iRx = MathUtilities.deg2rad(-rotate.x());
		final double iRy = MathUtilities.deg2rad(rotate.y());

		return new Vector3D(translate.c[0] - getDistance() * Math.cos(iRx) * Math.sin(iRy), //
				translate.c[1] - getDistance() * Math.sin(iRx), //
				translate.c[2] - getDistance() * Math.cos(iRx) * Math.cos(iRy));
	}

	public Vector3Df getViewUpVector() {

		final double iRx = MathUtilities.deg2rad(-rotate.x());
		final double iRy = MathUtilities.deg2rad(rotate.y());

		// Perpendicular to the view vector; at zero rotation this is (0,1,0).
		return new Vector3Df((float) (-Math.sin(iRx) * Math.sin(iRy)), //
				(float) Math.cos(iRx), //
				(float) (-Math.sin(iRx) * Math.cos(iRy)));
	}

	public Vector3Df getViewRightVector() {

		// Depends only on rotate.y; at zero rotation this is (1,0,0).
		final double iRy = MathUtilities.deg2rad(rotate.y());

		return new Vector3Df((float) Math.cos(iRy), //
				0, //
				(float) -Math.sin(iRy));
	}

	/**
	 * Returns a copy of this state with the given angle of view that keeps the
	 * point of interest and moves the camera along the view direction so the
	 * scene keeps roughly its size.
	 */
	public C3DCameraState adjustPosition(float newAngleOfView) {

		// The copy's distance scales by tan(old/2)/tan(new/2). Going from 90° to 60°, distance 10
		// becomes about 17.32, clamped by setDistance.
		final C3DCameraState mc = newCameraState();

		final double[] poI = getPoIWC().c;
		final float vAngleOfView = this.angleOfView;
		final float vNewAngleOfView = newAngleOfView;
		mc.setDistance(this.getDistance()
				* (float) (Math.tan(MathUtilities.deg2rad(vAngleOfView) * 0.5) 
						/ Math.tan(MathUtilities.deg2rad(vNewAngleOfView) * 0.5)));
		final double iRx = MathUtilities.deg2rad(-this.getRotate().x());
		final double iRy = MathUtilities.deg2rad(this.getRotate().y());

		// Stepping back from the unchanged point of interest by the clamped new distance keeps
		// that point fixed.
		mc.getTranslateWC().set(poI[0] + mc.getDistance() * Math.cos(iRx)
				* Math.sin(iRy), poI[1] + mc.getDistance() * Math.sin(iRx),
				poI[2] + mc.getDistance() * Math.cos(iRx)
						* Math.cos(iRy));
		
		// Assigned directly, bypassing the setter and persistence; the copy has no parent anyway.
		mc.angleOfView = newAngleOfView;

		return mc;
	}

	public void fireValuesChanged() {

		// Listeners run first, then the state is persisted, then every adapter is refreshed.
		listeners.forEach(e -> e.valuesChanged(this));
		
		storeIfHasParent();
		
		updateAll();
	}

	/**
	 * Only translation and rotation are compared, with exact equality; angle, distance, projection
	 * and clipping are ignored.
	 */
	public boolean sameAs(final C3DCameraState cs) {

		if (cs == null)
			return false;

		if (cs.getTranslateWC().equals(this.getTranslateWC())
				&& cs.getRotate().x() == this.getRotate().x()
				&& cs.getRotate().y() == this.getRotate().y()
				&& cs.getRotate().z() == this.getRotate().z()) {
			return true;
		}

		return false;
	}

	public final Vector3Df getTranslate(final C3DOrigin<?> origin) {
		return origin.wc2render(translate);
	}

	public final Vector3D getTranslateWC() {
		return translate;
	}

	public final C3DRotateXYZ getRotate() {
		return rotate;
	}

	@Override
	public String toString() {
		return getName();
	}

	/* Camera formatting */

	static final String AXIS_LABELS[] = { "X", "Y", "Z" };

	private AdaptableHelper getHelper() {
		// Created on first use, which already happens in the constructor.
		if (helper == null) {
			helper = new AdaptableHelper(this);
		}
		return helper;
	}

	@Override
	public FieldInfo[][] getAdaptableGroups() {
		final FieldInfo[][] groups = { //
				{ getFieldInfo(F_ORTHOGONAL_VIEW), getFieldInfo(F_ANGLEOFVIEW) }, //
				{ getFieldInfo(F_CUSTOM_CLIPPING), getFieldInfo(F_NEAR),
						getFieldInfo(F_FAR), }, //
				{ getFieldInfo(F_TRANS_X), getFieldInfo(F_TRANS_Y),
						getFieldInfo(F_TRANS_Z), //
						getFieldInfo(F_ROTATE_X), getFieldInfo(F_ROTATE_Y),
						getFieldInfo(F_DISTANCE), } };

		return groups;
	}

	public FieldInfo getFieldInfo(String field) {
		return getHelper().getFieldInfo(field);
	}

	@Override
	public FieldInfo[] getFieldInfos() {
		return getHelper().getFieldInfos();
	}

	@Override
	public AbstractAdapter<String> getLabelAdapter() {
		return getHelper().getLabelAdapter();
	}

	@Override
	public String getLabel() {
		return getHelper().getLabel();
	}

	@Override
	public void updateAll() {
		getHelper().updateAll();
	}

	/**
	 * Scheduled asynchronously on the SWT domain, so setters may run on any thread while adapters
	 * update on the UI thread.
	 */
	private void updateAdapter(String fieldName) {
		GuardedRunnable update = new GuardedRunnable() {
			@Override
			public void runGuarded() {
				C3DCameraState.this.getFieldInfo(fieldName).getAdapter().update();
			}
		};
		ExecDomain.SWT.schedule(update, Exec.ASYNC);
	}

	public C3DCameraStates<?> getParent() {
		return parent;
	}

	public void storeIfHasParent() {
		if (parent != null)
			store(parent.getPrefs());
	}
}
