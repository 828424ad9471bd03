/*
 * Keeps a set of intersectable 3D objects in an octree and answers spatial queries over it:
 * frustum picking, raster picking, ray picking and bounding-box overlap. Each frustum query first
 * collects the octree nodes visible in the frustum as a BitSet of node indices. It then copies the
 * eight frustum corners into a static flat array and tests only the objects stored in those nodes,
 * skipping null slots and objects that a non-null filter rejects. The overall bounding box is
 * cached and set to null by any change that may shrink it, then rebuilt from the octree on demand.
 */
package org.welrano.lib3d2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.SortedFloatMultiMap;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.welrano.lib3d2.IC3DIntersectableObject.RayIntersectionResult;
import org.welrano.lib3d2.IC3DIntersectableObject.RayIntersectionResult.Entry;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Vector3Df;

public final class C3DObjectSet {
	
	private C3DObjectOctree octree = new C3DObjectOctree(7, 4096.0f);

	/**
	 * Cached bounds of all objects; null means stale, and getBoundingBox rebuilds it from the
	 * octree.
	 */
	private C3DBoundingBox bb;
	
	public void addAll(Iterable<? extends IC3DIntersectableObject> objects) {
		// Bounds of just the new objects, handed to the octree before any of them is inserted.
		C3DBoundingBox bb = new C3DBoundingBox();
		for (IC3DIntersectableObject object : objects) 
			bb.add(object.getBoundingBox());
	
		// Only a current cache is widened; a null cache stays null and is rebuilt in full later,
		// so it still covers the objects already stored.
		if(this.bb !=null)
			this.bb.add(bb);
		
		// The tree is given the new box before any add, so it can enlarge to cover objects outside
		// its current extent.
		octree.validateGrow(bb);
		for (IC3DIntersectableObject o : objects) 
			octree.add(o);
	}
	
	public void removeAll(Iterable<? extends IC3DIntersectableObject> objects) {
		// Removal can shrink the bounds, so the cache is dropped rather than adjusted.
		bb = null;
		for(IC3DIntersectableObject o : objects) 
			octree.remove(o);
	}
	
	public void removeAll() {
		bb = null;
		octree.removeAll();
	}
	
	/**
	 * Re-inserts the given objects so that ones whose bounds moved are placed by their new bounds;
	 * objects is iterated three times, so it must yield the same objects on each pass.
	 */
	public void updateAll(Iterable<? extends IC3DIntersectableObject> objects) {
		bb = null;
		// remove everything
		for(IC3DIntersectableObject o : objects) 
			octree.remove(o);
		
		C3DBoundingBox bb = new C3DBoundingBox();
		
		for (IC3DIntersectableObject object : objects) 
			bb.add(object.getBoundingBox());
		
		octree.validateGrow(bb);
		
		//add everything
		for (IC3DIntersectableObject o : objects) 
			octree.add(o);
	}
	
	
		
	public void updateAll() {
		// Re-inserts every stored object, taking the array from getAll before any removal.
		C3DObjectSet.this.updateAll(Arrays.asList(octree.getAll()));
	}
	
	public void fit() {
		octree.validateShrink();
	}
	
	public BitSet getVisibleNodes(float[][] frustum) {
		BitSet visNodes = new BitSet();
		octree.findVisibleNodes(frustum, visNodes);	
		return visNodes;
	}
	
	public C3DObjectOctreeNode getNode(int i) {
		return octree.getNode(i);
	}
	
	/**
	 * t holds the eight frustum corners as xyz triples, since setFrustum reads t[0..7][0..2]; each
	 * accepted object adds its own hits to the shared result set through getIntersection.
	 */
	public Collection<IC3DIntersectableObject> getIntersection(C3DContext c, float[][] t, float[] rightTop, IntersectionMode mode, IC3DIntersectionFilter filter) {
		BitSet bitSet = getVisibleNodes(t);
		// Runs before the object tests, so getFlatFrustum returns this query's corners while they
		// run.
		setFrustum(t);
		IdentityHashSet results = new IdentityHashSet();
		
		for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
			IC3DIntersectableObject[] intersectable = octree.getNode(i).getObjects();
			
			//skip empty octant
			if(intersectable==null) continue;
			
			for(IC3DIntersectableObject o : intersectable)
				if(o!=null && (filter==null || filter.include(o)))
					o.getIntersection(c, rightTop, mode, results);
		}
			
		return results;
	}
	
	/**
	 * Same walk as the context overload, but the frustum comes from the raster's bounding box and
	 * each object tests itself against the raster.
	 */
	public Collection<IC3DIntersectableObject> getIntersection(C3DIntersectionRaster raster, IntersectionMode mode, IC3DIntersectionFilter filter) {
		
		float[][] t = raster.getBoundingBoxFrustum();
		BitSet bitSet = getVisibleNodes(t);
		setFrustum(t);
		IdentityHashSet results = new IdentityHashSet();
		
		for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
			IC3DIntersectableObject[] intersectable = octree.getNode(i).getObjects();
			
			//skip empty octant
			if(intersectable==null) continue;
			
			for(IC3DIntersectableObject o : intersectable)
				if(o!=null && (filter==null || filter.include(o)))
					o.getIntersection(raster, mode, results);
		}
			
		return results;
	}
	
	public SortedFloatMultiMap<IntersectionInfo> getRayIntersectionMap(C3DContext c, float[][] t, float[] rightTop, IntersectionModeRay mode, Vector3Df componentsEye, Vector3Df componentsRayDir, IC3DIntersectionFilter filter) {
		return getRayIntersectionMap(c, t, rightTop, mode, componentsEye, componentsRayDir, filter, false, null);
	}
	
	public SortedFloatMultiMap<IntersectionInfo> getRayIntersectionMap(C3DContext c, float[][] t, float[] rightTop, IntersectionModeRay mode, Vector3Df componentsEye, Vector3Df componentsRayDir, IC3DIntersectionFilter filter,  boolean ignoreComponentMode, Set<Object> components) {
		SortedFloatMultiMap<IntersectionInfo> result = new SortedFloatMultiMap<IntersectionInfo>();
		RayIntersectionResult ris = getRayIntersection(c, t, rightTop, mode, componentsEye, componentsRayDir, filter, ignoreComponentMode, components);
		for (Entry entry : ris.data) {
			// Preference is subtracted from the distance so preferred hits sort earlier; a hit at
			// distance 10 with preference 2 is keyed at 8 and stored with 8 as its distance.
			float baseDistance = entry.distance-entry.preference;
			IntersectionInfo value = new IntersectionInfo(entry.object, baseDistance, entry.isect, entry.normal);
			result.put(baseDistance, value);
		}
		return result;
	}	
	
	/**
	 * Collects the ray hits of the objects in visible nodes into one result, then drops hits whose
	 * point lies outside the frustum.
	 */
	public RayIntersectionResult getRayIntersection(C3DContext c, float[][] t, float[] rightTop, IntersectionModeRay mode, Vector3Df componentsEye, Vector3Df componentsRayDir, IC3DIntersectionFilter filter, boolean ignoreComponentMode, Set<Object> components) {
		RayIntersectionResult ris = new RayIntersectionResult();
		BitSet visNodes = getVisibleNodes(t);
		setFrustum(t);
		
		for (int i = visNodes.nextSetBit(0); i >= 0; i = visNodes.nextSetBit(i + 1)) {
			IC3DIntersectableObject[] intersectable = octree.getNode(i).getObjects();
			
			//skip empty octant
			if(intersectable==null) continue;
			
			for(IC3DIntersectableObject o : intersectable) {
				if(o==null || (filter!=null && !filter.include(o))) continue;
				
				IntersectionModeRay localMode = mode;
				// When ignoreComponentMode is true, components must not be null; listed objects
				// are tested in COMPONENTS mode whatever mode was passed.
				if(ignoreComponentMode && components.contains(o))
					localMode = IntersectionModeRay.COMPONENTS;
				
				o.getRayIntersection(c, rightTop, localMode, componentsEye, componentsRayDir, ris);
			}
		}
		
		checkAgainstFrustum(t, ris);
		
		return ris;
	}
	
	/**
	 * Returns the filtered objects of the visible nodes without any per-object test; like the
	 * picking queries, it also updates the shared flat frustum.
	 */
	public Set<IC3DIntersectableObject> getOctreefilteredObjects(float[][] t, float[] rightTop, IntersectionModeRay mode, Vector3Df componentsEye, Vector3Df componentsRayDir, IC3DIntersectionFilter filter) {
		BitSet visNodes = getVisibleNodes(t);
		setFrustum(t);
		
		Set<IC3DIntersectableObject> out = new HashSet<IC3DIntersectableObject>();
		for (int i = visNodes.nextSetBit(0); i >= 0; i = visNodes.nextSetBit(i + 1)) {
			IC3DIntersectableObject[] intersectable = octree.getNode(i).getObjects();
			
			//skip empty octant
			if(intersectable==null) continue;
			
			for(IC3DIntersectableObject o : intersectable) {
				if(o==null || (filter!=null && !filter.include(o))) 
					continue;
				
				out.add(o);
			}
		}
		return out;
	}

	public static void checkAgainstFrustum(float[][] t, RayIntersectionResult ris) {
		Collection<Entry> cut = new ArrayList<Entry>();
		for (Entry entry : ris.data) {
			// A hit survives only if a sphere of radius 1e-5 around its point overlaps the
			// frustum.
			if(!OverlapUtilities.sphereFrustum3D(entry.isect.c[0], entry.isect.c[1], entry.isect.c[2], 1e-5f, t))
				cut.add(entry);
		}
		
		// Removal waits until the loop ends, so ris.data is not changed while it is being
		// iterated.
		ris.data.removeAll(cut);
	}
	
	// returns all objects unfiltered
	public IC3DIntersectableObject[] getAll() {
		return octree.getAll();
	}
	
	public Collection<IC3DIntersectableObject> getPotentialIntersection(C3DBoundingBox bb) {
		BitSet set = new BitSet();
		// Coarse pass over the nodes whose space overlaps bb; the loop below refines it object by
		// object.
		octree.findIntersectingNodes(bb, set);
		
		List<IC3DIntersectableObject> result = new ArrayList<IC3DIntersectableObject>();
		for (int i = set.nextSetBit(0); i >= 0; i = set.nextSetBit(i + 1)) {
			for(IC3DIntersectableObject o : octree.getNode(i).getObjects()) {
				if(o==null) continue;
				
				C3DBoundingBox t = o.getBoundingBox();
				// Objects without a bounding box are kept, since they cannot be ruled out.
				if (t == null || bb.intersects(t))
					result.add(o);
			}
		}
		
		return result;
	}
	
	public C3DBoundingBox getBoundingBox() {		
		// Recomputed only after a change has set the cache to null; otherwise addAll keeps it
		// current.
		if(bb==null)
			bb = octree.compBoundingBox();
			
		return bb;
	}

	public boolean isEmpty() {
		return octree.isEmpty();
	}
	
	/**
	 * Eight corners times xyz; being static, it is shared by every instance and holds the frustum
	 * of the most recent query from any set.
	 */
	private static final float[] flatFrustum = new float[3*8];
	
	public static float[] getFlatFrustum(){
		return flatFrustum;
	}
	
	/**
	 * Flattens t[k][0..2] into flatFrustum[3k..3k+2] for k = 0..7; corner 2, for example, lands in
	 * entries 6 to 8.
	 */
	private static void setFrustum(float[][] t) {
		flatFrustum[0] = t[0][0];
		flatFrustum[1] = t[0][1];
		flatFrustum[2] = t[0][2];
		
		flatFrustum[3] = t[1][0];
		flatFrustum[4] = t[1][1];
		flatFrustum[5] = t[1][2];
		
		flatFrustum[6] = t[2][0];
		flatFrustum[7] = t[2][1];
		flatFrustum[8] = t[2][2];
		
		flatFrustum[9] = t[3][0];
		flatFrustum[10] = t[3][1];
		flatFrustum[11] = t[3][2];
		
		flatFrustum[12] = t[4][0];
		flatFrustum[13] = t[4][1];
		flatFrustum[14] = t[4][2];
		
		flatFrustum[15] = t[5][0];
		flatFrustum[16] = t[5][1];
		flatFrustum[17] = t[5][2];
		
		flatFrustum[18] = t[6][0];
		flatFrustum[19] = t[6][1];
		flatFrustum[20] = t[6][2];
		
		flatFrustum[21] = t[7][0];
		flatFrustum[22] = t[7][1];
		flatFrustum[23] = t[7][2];
	}
	
}
