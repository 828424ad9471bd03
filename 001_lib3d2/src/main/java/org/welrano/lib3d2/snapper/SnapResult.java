/*
 * Holds one snap hit: the intersected object, how it was hit (vertex, edge, face or terrain), an
 * optional SnapFeature, the snap position and whether the hit passed validation. The object, type
 * and validity are fixed at construction, and only the position has a setter. Each accessor comes
 * in a raw form and a Valid form that returns null when the hit failed validation. The typed
 * accessors return null when the object is not of the requested kind.
 */
package org.welrano.lib3d2.snapper;

import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.buffers.IC3DGeometryContainer;
import org.welrano.math.Vector3Df;

public final class SnapResult
{
	public static enum SnapType
	{
		Vertex,
		Edge,
		Face,
		Terrain
	}

	/** The SnapType */
	private final SnapType snapType;
	/** The intersected Vertex/Edge/Face, valid or not */
	private final IC3DIntersectableObject snapObject;
	/** The SnapFeature */
	private SnapFeature snapFeature = null;
	/** The snapping position */
	private Vector3Df snapPosition = null;
	/** If the snap result satisfies all validation constraints, the result is valid */
	private final boolean valid;

	public SnapResult(IC3DIntersectableObject snapObject, SnapFeature snapFeature, SnapType snapType, boolean valid)
	{
		super();
		this.snapObject = snapObject;
		this.snapFeature = snapFeature;
		this.snapType = snapType;
		this.valid = valid;
	}

	public SnapFeature getSnapFeature()
	{
		return snapFeature;
	}

	public IC3DIntersectableObject getSnapObject()
	{
		return snapObject;
	}

	public IC3DIntersectableObject getValidSnapObject()
	{
		return valid ? snapObject : null;
	}

	public IC3DGeometryContainer getSnappedContainer()
	{
		IC3DIntersectableObject snapped = getValidSnapObject(); 
		// Returns a container only when the hit is valid and its object is a
		// C3DBufferGeometry.Component; any other object, or an invalid hit, yields null.
		return  (snapped instanceof C3DBufferGeometry.Component) ?  ((C3DBufferGeometry.Component)snapped).getContainer() : 
			null;
	}
	
	public Vector3Df getSnapPosition()
	{
		return snapPosition;
	}

	public void setSnapPosition(Vector3Df newSnapPosition)
	{
		// Null clears the position. The first non-null value is stored as a new Vector3Df built
		// from the argument, and later values are written into that same instance, so a vector
		// obtained from getSnapPosition() follows later updates.
		if (newSnapPosition == null)
			snapPosition = null; 
		else if (snapPosition == null)
			snapPosition = new Vector3Df(newSnapPosition);
		else
			snapPosition.set(newSnapPosition);
	}
	
	public IC3DIntersectableObject getSnapVertex()
	{
		// Decided by the recorded SnapType, not by the object's class; getSnapVertexComponent
		// below checks the class instead.
		return (snapType == SnapType.Vertex) ? getSnapObject() : null;
	}

	public IC3DIntersectableObject getValidSnapVertex()
	{
		return valid ? getSnapVertex() : null;
	}
	
	public IC3DIntersectableObject getSnapEdge()
	{
		return (snapType == SnapType.Edge) ? getSnapObject() : null;
	}

	public IC3DIntersectableObject getValidSnapEdge()
	{
		return valid ? getSnapEdge() : null;
	}

	public IC3DIntersectableObject getSnapFace()
	{
		return (snapType == SnapType.Face) ? getSnapObject() : null;
	}

	public IC3DIntersectableObject getValidSnapFace()
	{
		return valid ? getSnapFace() : null;
	}

	public C3DBufferGeometry.Vertex getSnapVertexComponent()
	{
		IC3DIntersectableObject snapObject = getSnapObject();
		return (snapObject instanceof C3DBufferGeometry.Vertex) ? (C3DBufferGeometry.Vertex) snapObject : null;
	}

	public C3DBufferGeometry.Vertex getValidSnapVertexComponent()
	{
		return valid ? getSnapVertexComponent() : null;
	}
	
	public C3DBufferGeometry.Edge getSnapEdgeComponent()
	{
		IC3DIntersectableObject snapObject = getSnapObject();
		return (snapObject instanceof C3DBufferGeometry.Edge) ? (C3DBufferGeometry.Edge) snapObject : null;
	}

	public C3DBufferGeometry.Edge getValidSnapEdgeComponent()
	{
		return valid ? getSnapEdgeComponent() : null;
	}
	
	public C3DBufferGeometry.Face getSnapFaceComponent()
	{
		IC3DIntersectableObject snapObject = getSnapObject();
		return (snapObject instanceof C3DBufferGeometry.Face) ? (C3DBufferGeometry.Face) snapObject : null;
	}

	public C3DBufferGeometry.Face getValidSnapFaceComponent()
	{
		return valid ? getSnapFaceComponent() : null;
	}
}
