/*
 * Builds an axis-aligned box as a six-face mesh from a minimum and a maximum corner, and answers
 * ray picking by testing the ray against the box's bounding box. The geometry goes through
 * C3DDLGeometry, which turns the mesh into vertex buffers. set replaces the mesh, so constructing
 * a cube discards the mesh the parent constructor made.
 */
package org.welrano.lib3d2.leaf;

import java.util.Collection;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.math.Vector3Df;

public class C3DCube extends C3DDLGeometry implements IC3DIntersectableObject {

  /**
   * With MAX this gives the default unit cube centred on the origin, each side 1 long.
   */
  private static final float[] MIN = { -0.5f, -0.5f, -0.5f };

  private static final float[] MAX = { 0.5f, 0.5f, 0.5f };
   
  float[] tmp = {0.0f, 0.0f, 0.0f, 1.0f};

  public C3DCube() {
    this(MIN, MAX);
  }

  public C3DCube(float[] min, float[] max) {
    super("cube");
    set(min, max);
  }

  /**
   * Returns a fresh array on every call, so each addVertex receives its own coordinate array.
   */
  private float[] trans(float x, float y, float z) {
    float[] pos = { x, y , z};
    return (pos);
  }

  private void set(float[] min, float[] max) {
    // Starts from an empty mesh and requests a VBO rebuild, so the faces added below replace any
    // earlier ones.
    clear();

    int face;
    
    {
      // F R O N T
      face = mesh.newFace();
      mesh.addNormal(1, 0, 0);
      // Each face takes four corners; x, y and z pick min or max per axis, e.g. this face keeps z
      // at max[2] and walks the four x/y combinations.
      mesh.addVertex(face, trans(min[0], max[1], max[2]));
      mesh.addVertex(face, trans(max[0], max[1], max[2]));
      mesh.addVertex(face, trans(max[0], min[1], max[2]));
      mesh.addVertex(face, trans(min[0], min[1], max[2]));
    }
    
    {
      // R I G H T
      face = mesh.newFace();
      mesh.addVertex(face, trans(max[0], min[1], max[2]));
      mesh.addVertex(face, trans(max[0], max[1], max[2]));
      mesh.addVertex(face, trans(max[0], max[1], min[2]));
      mesh.addVertex(face, trans(max[0], min[1], min[2]));
    }

    {
      // B A C K
      face = mesh.newFace();
      mesh.addVertex(face, trans(min[0], max[1], min[2]));
      mesh.addVertex(face, trans(max[0], max[1], min[2]));
      mesh.addVertex(face, trans(max[0], min[1], min[2]));
      mesh.addVertex(face, trans(min[0], min[1], min[2]));
    }

    {
      // L E F T
      face = mesh.newFace();
      mesh.addVertex(face, trans(min[0], min[1], max[2]));
      mesh.addVertex(face, trans(min[0], max[1], max[2]));
      mesh.addVertex(face, trans(min[0], max[1], min[2]));
      mesh.addVertex(face, trans(min[0], min[1], min[2]));
    }

    {
      // T O P
      face = mesh.newFace();
      // Top and bottom fix y at max[1] and min[1]; left and right fix x at min[0] and max[0].
      mesh.addVertex(face, trans(min[0], max[1], max[2]));
      mesh.addVertex(face, trans(max[0], max[1], max[2]));
      mesh.addVertex(face, trans(max[0], max[1], min[2]));
      mesh.addVertex(face, trans(min[0], max[1], min[2]));
    }

    {
      // B O T T O M
      face = mesh.newFace();
      mesh.addVertex(face, trans(min[0], min[1], max[2]));
      mesh.addVertex(face, trans(max[0], min[1], max[2]));
      mesh.addVertex(face, trans(max[0], min[1], min[2]));
      mesh.addVertex(face, trans(min[0], min[1], min[2]));
    }
  }

  @Override
  public boolean getIntersection(C3DContext context, float[] params, IntersectionMode mode,
      Collection<IC3DIntersectableObject> outHits) {
    return false;
  }

  @Override
  public boolean getRayIntersection(C3DContext context, float[] params, IntersectionModeRay mode,
      Vector3Df originW, Vector3Df directionW, RayIntersectionResult intersectionResultOut) {
    // The hit is computed against getBoundingBox rather than the six faces, and the result is
    // written into intersectionResultOut.
    return C3DIntersection.getRayBBoxIntersection(this, getBoundingBox(), originW, directionW,
      0.0f, intersectionResultOut);
  }

  @Override
  public boolean intersectsRay(Vector3Df rayOriginW, Vector3Df direction) {
    // Tests the world-space ray against getBoundingBox, as getRayIntersection does.
    return C3DIntersection.intersectsRayBBox(getBoundingBox(),
      rayOriginW, direction);
  }
}
