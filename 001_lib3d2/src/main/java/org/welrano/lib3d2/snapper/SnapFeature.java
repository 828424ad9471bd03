package org.welrano.lib3d2.snapper;

import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.math.Vector3Df;

/**
 * A snap candidate: the object, up to two supporting positions, the feature type, and the snapping
 * type it serves. Only snappingType is final; the other fields are public and can be reassigned.
 */
public final class SnapFeature
{
	/** <p>snap object</p>*/
	public IC3DIntersectableObject obj;
	/** <p>first supporting position</p>*/
	public Vector3Df sourceObjPos1;
	/** <p>second supporting position</p>*/
	public Vector3Df sourceObjPos2;
	/** <p>enum describing the feature type</p>*/
	public SnapFeatureType snapFeatureType;
    /** <p>the type of snapping, this feature can be used for</p>*/
    public final SnapTargets.SnappingType snappingType;
	/** <p>additional feature data</p>*/
	public Object data;

	public SnapFeature(IC3DIntersectableObject obj, Vector3Df sourceObjPos1,
			Vector3Df sourceObjPos2, SnapFeatureType snapFeatureType, SnapTargets.SnappingType sType, Object data) {
		this.obj	            =	obj;
		this.sourceObjPos1      = 	sourceObjPos1;
		this.sourceObjPos2      =	sourceObjPos2;
		this.snapFeatureType   	=	snapFeatureType;
        this.snappingType       = sType;
		this.data               =   data;
	}

	/**
	 * <p>Types of snap features: vertex, orthogonal, parallel, line extension etc.</p>
	 */
	public enum SnapFeatureType {
		VERTEX,
		NINETY_DEGREE,
		PARALLEL,
		LINE_EXTENSION,
        GUIDE_LINE_EXTENSION,
		GLOBAL_AXIS,
		NINETY_DEGREE_TANGENT,
		PARALLEL_TANGENT,
		PROJECTION_ON_LINES,
		START_LINE_PERPENDICULAR,
		EDGE_CENTER,
		STREET_PROLONGATION,
        STREET_ORTHO
	}
}
