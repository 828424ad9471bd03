/*
 * Declares objects that can be tested against rays, against coordinate arrays under an
 * IntersectionMode, and against an intersection raster. Ray hits are collected in
 * RayIntersectionResult, which sorts them by distance, optionally adjusted by a preference value.
 */
package org.welrano.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.welrano.math.Vector3Df;

/**
 * Interface for objects which can perform or be part of intersection tests
 * against arbitrary rays.
 * 
 */
public interface IC3DIntersectableObject extends IC3DObject {

	/**
	 * Subtracted from a hit's distance when sorting with preferences. Example: a hit with this
	 * preference at 5.5 ranks at 4.5, ahead of a plain hit at 5.0. A hit at 5.05 with
	 * PREFERENCE_EDGE ranks at 4.95, which is also ahead.
	 */
	float PREFERENCE_VERTEX = 1f;
	float PREFERENCE_EDGE = 0.1f;

	public static class RayIntersectionResult {

		static final Vector3Df tmpDir = new Vector3Df();

		/**
		 * Set once by its constructor. normal is null unless an overload that takes it was used.
		 * sourceObject is null except from the overload that takes it. preference is 0 unless
		 * given.
		 */
		public static class Entry {
			public final IC3DIntersectableObject object;
			public final IC3DIntersectableObject sourceObject;
			public final float distance;
			public final Vector3Df isect;
			public final Vector3Df normal;
			public final float preference;

			public Entry(IC3DIntersectableObject object, float distance, Vector3Df isect,
					Vector3Df normal, float preference, IC3DIntersectableObject sourceObject) {
				this.object = object;
				this.sourceObject = sourceObject;
				this.distance = distance;
				this.isect = isect;
				this.normal = normal;
				this.preference = preference;
			}

		}

		/**
		 * Holds entries in the order they were added until sortEntries reorders them.
		 */
		public List<Entry> data = new ArrayList<>();

		public void add(IC3DIntersectableObject object, float distance, Vector3Df isect) {
			add(object, distance, isect, 0f);
		}

		public void add(IC3DIntersectableObject object, float distance,
				Vector3Df isect, IC3DIntersectableObject sourceObject) {
			data.add(new Entry(object, distance, isect, null, 0f, sourceObject));
		}

		public void add(IC3DIntersectableObject object, float distance, Vector3Df isect,
				Vector3Df normal) {
			add(object, distance, isect, normal, 0f);
		}

		public void add(IC3DIntersectableObject object, float distance, Vector3Df isect,
				float preference) {
			add(object, distance, isect, null, preference);
		}

		public void add(IC3DIntersectableObject object, float distance, Vector3Df isect,
				Vector3Df normal, float preference) {
			data.add(new Entry(object, distance, isect, normal, preference, null));
		}

		public void clear() {
			data.clear();
		}

		/**
		 * Projects isect - origin onto dir; this is the distance along the ray only when dir has
		 * unit length. Example: origin (0,0,0), dir (0,0,2) and isect (0,0,3) give 6.
		 */
		public static float computeDistance(Vector3Df origin, Vector3Df dir, Vector3Df isect) {
			return isect.sub(origin).dot(dir);
		}

		public void sortEntries(final boolean usePreferences) {
			// Collections.sort is stable, so entries with equal sort distances keep the order in
			// which they were added.
			Collections.sort(data, new Comparator<Entry>() {
				@Override
				public int compare(Entry o1, Entry o2) {
					return Float.compare(compDist(o1, usePreferences), compDist(o2, usePreferences));
				}
			});
		}

		static float compDist(Entry e, boolean usePrefs) {
			// Clamps at 0, so a preferred hit closer than its preference ties with any other hit
			// clamped to 0; the tie keeps insertion order.
			return Math.max(e.distance - (usePrefs ? e.preference : 0), 0);
		}
	}

	public static enum IntersectionModeRay {
		OBJECT, COMPONENTS;
	}

	public static enum IntersectionMode {
		INTERSECTS_OBJECT,
		CONTAINS_OBJECT,
		CONTAINS_COMPONENTS;
	}

	boolean intersectsRay(Vector3Df origin, Vector3Df dir);

	boolean getRayIntersection(C3DContext ctx, float[] viewMatrix, IntersectionModeRay mode,
			Vector3Df origin,
			Vector3Df dir, RayIntersectionResult results);

	boolean getIntersection(C3DContext ctx, float[] coords, IntersectionMode mode,
			Collection<IC3DIntersectableObject> result);

	/**
	 * Unless overridden, this reports no intersection and adds nothing to result.
	 */
	default boolean getIntersection(C3DIntersectionRaster isecRaster, IntersectionMode mode,
			Collection<IC3DIntersectableObject> result) {
		return false;
	}
}
