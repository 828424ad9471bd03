package org.welrano.lib3d2.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.preferences.IC3DPreferencesCallback;
import org.welrano.lib3d2.preferences.PreferenceConstants;
import org.welrano.lib3d2.ui.BookmarkMenu;
import org.welrano.math.Vector3Df;
import org.welrano.ui.preferences.PreferencesUtilities;

/**
 * The camera bookmarks of a preference source, the counterpart of {@link C3DCameras}. Each
 * bookmark remembers the camera it was taken from; bookmarks without one belong to every camera.
 */
public class C3DBookmarks extends C3DCameraStates<C3DBookmarks.Bookmark> {

	public C3DBookmarks(IC3DPreferencesCallback prefs) {
		super(prefs);
	}

	/**
	 * The bookmarks taken from camera, in order, together with those that have no parent camera.
	 */
	public Collection<Bookmark> getAllFrom(C3DCameras.Camera camera) {
		List<Bookmark> result = new ArrayList<Bookmark>();
		for (Bookmark b : getAll())
			if (b.isFrom(camera) || b.parentCameraName == null)
				result.add(b);
		return result;
	}

	/**
	 * The menu is redrawn whenever the list of bookmarks changes.
	 */
	public void register(BookmarkMenu menu) {
		menus.add(menu);
	}

	private final Set<BookmarkMenu> menus = Collections.newSetFromMap(new WeakHashMap<BookmarkMenu, Boolean>());

	@Override
	protected void setModelTo(List<String> values) {
		super.setModelTo(values);
		for (BookmarkMenu menu : new ArrayList<BookmarkMenu>(menus))
			menu.redraw(this);
	}

	@Override
	public Bookmark newState(C3DCameraStates<Bookmark> parent, String name, C3DCameraState state) {
		return new Bookmark(parent, name, state);
	}

	/**
	 * A stored camera state, shown as a pickable gizmo of {@link #getRenderSize()} at its position.
	 */
	public static class Bookmark extends C3DCameraState implements IC3DIntersectableObject {

		private C3DCameras.Camera parentCamera;
		/** name of the parent camera as stored, until the camera is found */
		private String parentCameraName;
		private float renderSize = 1;

		public Bookmark(C3DCameraStates<?> parent, String name, C3DCameraState source) {
			super(parent, name);
			if (name != null && parent != null && hasAtLeasOnePreference(parent.getPrefs()))
				load(parent.getPrefs());
			else if (source != null)
				set(source);
		}

		public void setParentCamera(C3DCameras.Camera camera) {
			parentCamera = camera;
			parentCameraName = camera == null ? null : camera.getName();
			storeIfHasParent();
		}

		/**
		 * Compares the camera itself, so a bookmark stays with its camera when that is renamed. False
		 * without a parent camera, so removing a camera keeps the bookmarks every camera shows.
		 */
		public boolean isFrom(C3DCameras.Camera camera) {
			if (parentCamera == null && parentCameraName != null && camera != null && parentCameraName.equals(camera.getName()))
				parentCamera = camera;
			return parentCamera != null && parentCamera == camera;
		}

		@Override
		public void store(IC3DPreferencesCallback prefs) {
			super.store(prefs);
			PreferencesUtilities.set(prefs.getStore(this), PreferenceConstants.PB_PARENT_CAM,
					parentCamera != null ? parentCamera.getName() : parentCameraName != null ? parentCameraName : "");
		}

		@Override
		public void load(IC3DPreferencesCallback prefs) {
			super.load(prefs);
			String name = PreferencesUtilities.getString(prefs.getStore(this), PreferenceConstants.PB_PARENT_CAM);
			parentCameraName = name == null || name.isEmpty() ? null : name;
			parentCamera = parentCameraName == null ? null : prefs.getCameras().getNoAdd(parentCameraName);
		}

		public float getRenderSize() {
			return renderSize;
		}

		public void setRenderSize(float renderSize) {
			this.renderSize = renderSize;
		}

		private C3DBoundingBox getBox(C3DContext ctx) {
			C3DBoundingBox box = new C3DBoundingBox();
			Vector3Df t = getTranslate(ctx.getRenderCore().getOrigin());
			box.add(t);
			box.enlarge(renderSize);
			return box;
		}

		@Override
		public C3DBoundingBox getBoundingBox() {
			C3DBoundingBox box = new C3DBoundingBox();
			box.add(getTranslateWC());
			box.enlarge(renderSize);
			return box;
		}

		@Override
		public int getFaceCount() {
			return 0;
		}

		@Override
		public boolean intersectsRay(Vector3Df origin, Vector3Df dir) {
			return C3DIntersection.intersectsRayBBox(getBoundingBox(), origin, dir);
		}

		@Override
		public boolean getRayIntersection(C3DContext ctx, float[] viewMatrix, IntersectionModeRay mode, Vector3Df origin, Vector3Df dir,
				RayIntersectionResult results) {
			return C3DIntersection.getRayBBoxIntersection(this, getBox(ctx), origin, dir, 0.0f, results);
		}

		@Override
		public boolean getIntersection(C3DContext ctx, float[] coords, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
			C3DBoundingBox box = getBox(ctx);
			boolean hit = mode == IntersectionMode.INTERSECTS_OBJECT ? !box.isOutsideOfFrustum(coords, false) : box.isFullyInsideFrustum(coords);
			if (hit)
				result.add(this);
			return hit;
		}

		@Override
		public boolean getIntersection(C3DIntersectionRaster isecRaster, IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
			boolean hit = isecRaster.intersectsBoundingBox(getBox(isecRaster.getContext()));
			if (hit)
				result.add(this);
			return hit;
		}
	}
}
