/*
 * Draws a graph edge as a polyline at z = 0 and answers selection queries for it. fillBuffers
 * writes each segment as its own vertex pair into the DOUBLELINES vertex buffer, the only buffer
 * markUsedBuffers requests. The view-space getIntersection transforms the points by the modelview
 * matrix and tests them against the box from ZERO to ONE, while the raster variant hands the
 * points to a polyline containment test. The bounding box used for ray tests is built lazily and
 * cached until pointsChanged clears it.
 */
package org.welrano.lib3d2.graph;

import java.util.Collection;

import org.welrano.collections.RefList;
import org.welrano.graph.GVEdge;
import org.welrano.graph.IGMEdge;
import org.welrano.graph.IGraphRenderer;
import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DIntersectionRaster;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.buffers.BuffersToBufferObjectSpan;
import org.welrano.lib3d2.buffers.BuffersToTypesSet;
import org.welrano.lib3d2.buffers.C3DBufferMaterial;
import org.welrano.lib3d2.buffers.C3DBufferObjects;
import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.buffers.IC3DIndexProvider;
import org.welrano.lib3d2.units.C3DBufferContentUnit;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector3Df;

public final class C3DGVEdge extends GVEdge implements IC3DBufferObject, IC3DIndexProvider {
	
	private static final int DOUBLELINES = C3DBufferContentUnit.Buffers.DOUBLELINES.ordinal();

	private C3DBoundingBox bb;
	private int index;
	

	public C3DGVEdge(IGraphRenderer mother, IGMEdge edge, int index) {
		super(mother, edge);
		this.index = index;
	}

	public boolean fillBuffers(C3DContext ctx, C3DBufferObjects[] bufferSet, BuffersToBufferObjectSpan span, BuffersToTypesSet requiredBuffers, RefList<C3DBufferMaterial> lmats, IC3DBufferObject.FillType fillType, BuffersToBufferObjectSpan results) {
		// If a required-buffer set is given and lacks DOUBLELINES vertices, nothing is written and
		// success is still reported; a null set means always fill.
		if (requiredBuffers != null && !requiredBuffers.buffersHaveType(C3DBufferContentUnit.Buffers.DOUBLELINES, C3DBufferObjects.Type.VERTEX)) return true;
		
		C3DBufferObjects doubleLines = bufferSet[DOUBLELINES];
		// There are npoints - 1 segments of two vertices each, so three points need four vertices.
		C3DBufferObjects.C3DBufferObject vertexBuffer = doubleLines.getBufferObject(C3DBufferObjects.Type.VERTEX).growElements(2 * npoints - 2);
		doubleLines.begin(span, DOUBLELINES, fillType);
		C3DBufferObjects.C3DBufferObject selBuffer = doubleLines.getBufferObject(C3DBufferObjects.Type.SEL);
		selBuffer.growElementsAndSeek(2 * npoints - 2);
		
		// A shared point is written twice, as the end of one segment and the start of the next, so
		// the buffer holds separate segment pairs.
		for (int i=1; i<npoints; i++) {
			vertexBuffer.putFloat(renderer.x2render(xpoints[i-1]))
			            .putFloat(renderer.y2render(ypoints[i-1]))
			            .putFloat(0);
			vertexBuffer.putFloat(renderer.x2render(xpoints[i  ]))
			            .putFloat(renderer.y2render(ypoints[i  ]))
			            .putFloat(0);
		}
		
		doubleLines.end(span, DOUBLELINES, fillType);
		return true;
	}


	/**
	 * Mark all required buffers.
	 *
	 * @param bufferUnit - marks the required buffers here.
	 * @param selectable - true if the request requires selectable buffer content
	 */
	public void markUsedBuffers(BuffersToTypesSet bufferUnit, boolean selectable) {
		// Only the vertex type is marked, whether or not selectable content is requested.
		bufferUnit.addTypeToBuffers(C3DBufferContentUnit.Buffers.DOUBLELINES, C3DBufferObjects.Type.VERTEX);
	}

	/**
	 * Replaces the values in the given span of a buffer with a new value,
	 * e.g. to switch between "selected" and "not selected" without refilling the buffers.
	 *
	 * @param bufferSetList - list of buffer objects
	 * @param span - span in the buffer which should be modified with "value"
	 * @param selBuffer - the index of the BufferObject
	 * @param invalidateLevel - the type of the BufferObject
	 * @param value - the new value to put into the span
	 */
	public void updateBufferWithValue(C3DContext context, C3DBufferObjects[] bufferSetList, BuffersToBufferObjectSpan span, int selBuffer, C3DBufferObjects.Type invalidateLevel, float value) {
		// An empty span for this buffer index means this edge has nothing there to overwrite.
		if (span.isSpanEmpty(selBuffer)) return;
		bufferSetList[selBuffer].getBufferObject(invalidateLevel).replace(span, selBuffer, value);
	}

	/**
	 * These scratch arrays are shared by every edge, and only their first two entries are ever
	 * written, so z stays 0; getIntersection relies on calls not overlapping.
	 */
	private static final float[] sp0 = new float[3], sp1 = new float[3], sTp0 = new float[3], sTp1 = new float[3];

	public boolean getIntersection(C3DContext ctx, float[] _modelview, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		// required temporary data in object space:
		float[] tp0 = C3DGVEdge.sTp0;
		float[] tp1 = C3DGVEdge.sTp1;
		float[] p0  = C3DGVEdge.sp0;
		float[] p1  = C3DGVEdge.sp1;

		switch (mode) {
			case INTERSECTS_OBJECT:
				p0[0] = renderer.x2render(xpoints[0]);
				p0[1] = renderer.y2render(ypoints[0]);
				for (int i=1; i<npoints; i++) {
					p1[0] = renderer.x2render(xpoints[i]);
					p1[1] = renderer.y2render(ypoints[i]);
					Utilities3D.applyMatrix(_modelview, p0, 0, tp0);
					Utilities3D.applyMatrix(_modelview, p1, 0, tp1);
					// One segment crossing the box is enough for a hit, and the first one found
					// ends the search.
					if (OverlapUtilities.lineBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, tp0, tp1)) {
						if (result != null) result.add(this);
						return true;
					}
					// copy and set it up for next loop:
					p0[0] = p1[0];
					p0[1] = p1[1];
				}
				break;

			case CONTAINS_OBJECT:
			case CONTAINS_COMPONENTS:
				// Every point must lie inside the box; an edge with no points passes and is
				// reported.
				for (int i=0; i<npoints; i++) {
					p0[0] = renderer.x2render(xpoints[i]);
					p0[1] = renderer.y2render(ypoints[i]);
					Utilities3D.applyMatrix(_modelview, p0, 0, tp0);
					if (!OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, tp0)) return false;
				}
				if (result != null) result.add(this);
				return true;

			default:
				break;
		}
		return false;
	}

	/**
	 * Intersection test against a pixel representation in image-space.
	 */
	public boolean getIntersection(C3DIntersectionRaster intersectionRaster, IC3DIntersectableObject.IntersectionMode mode, Collection<IC3DIntersectableObject> result) {
		switch (mode) {
			case INTERSECTS_OBJECT:
				// Raster tests support only containment, so this mode never reports a hit.
				return false;
			case CONTAINS_OBJECT:
			case CONTAINS_COMPONENTS:
			{
				Vector3Df[] p0 = new Vector3Df[npoints];
				for (int i=0; i<npoints; i++) p0[i] = new Vector3Df(renderer.x2render(xpoints[i]), renderer.y2render(ypoints[i]), 0);
				if (intersectionRaster.containsPolyline(p0, npoints, false)) {
					if (result != null) result.add(this);
					return true;
				}
				break;
			}
			default:
				break;
		}
		return false;
	}

	/**
	 * Closest-point-on-ray intersection calculation.
	 * The clicked object is treated as its bounding box.
	 */
	public boolean getRayIntersection(C3DContext ctx, float[] _modelview, IC3DIntersectableObject.IntersectionModeRay mode, Vector3Df ray0, Vector3Df rayd, IC3DIntersectableObject.RayIntersectionResult intersectionResult) {
		// The segment test against the view box filters first; only then is the ray tested against
		// the bounding box.
		if (getIntersection(ctx, _modelview, IC3DIntersectableObject.IntersectionMode.INTERSECTS_OBJECT, null)) {
			if (C3DIntersection.getRayBBoxIntersection(this, getBoundingBox(), ray0, rayd, .1f, intersectionResult)) return true;
		}
		return false;
	}




	public C3DBoundingBox getBoundingBox() {
		if (bb == null) {
			bb = new C3DBoundingBox();
			for (int i=0; i<npoints; i++) bb.add(renderer.x2render(xpoints[i]), renderer.y2render(ypoints[i]), 0);
			// For a vertical or horizontal edge, the box is widened on both sides by the magnitude
			// of the rendered value of 1; with all points at x 5 and x2render(1) = 0.5, x spans
			// 4.5 to 5.5.
			if (bb.getExtentX() == 0) {
				float abs = Math.abs(renderer.x2render(1f));
				bb.ext[0] -= abs;
				bb.ext[3] += abs;
			}
			if (bb.getExtentY() == 0) {
				float abs = Math.abs(renderer.y2render(1f));
				bb.ext[1] -= abs;
				bb.ext[4] += abs;
			}
		}
		return bb;
	}


	/**
	 * Clearing the cache makes the next getBoundingBox call rebuild the box from the current
	 * points.
	 */
	protected void pointsChanged() {
		bb = null;
	}
	public int getFaceCount() {
		return 0;
	}
	
	/**
	 * Do not change rayVec0 and rayVec1!
	 */
	public boolean intersectsRay(Vector3Df rayVec0, Vector3Df rayVec1) {
		// This tests only the cached bounding box, so it is coarser than the segment-based
		// getIntersection.
		return C3DIntersection.intersectsRayBBox(getBoundingBox(), rayVec0, rayVec1);
	}

	public int getIndex() {
		return index;
	}
	
	
}
