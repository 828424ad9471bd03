package org.welrano.lib3d2;

import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.math.Vector4Df;

/**
 * A helper class for intersection tests of interface {@link
 * IC3DIntersectableObject}, and also for intersections of {@link C3DPickRay}s.
 *
 * @see IC3DIntersectableObject
 * @see C3DPickRay
 */
public class C3DIntersection
{
  /**
   * Shared scratch vectors make rayPolygon and the other helpers non-reentrant. Calls must not
   * overlap across threads.
   */
  private static final Vector3D v0Alloc = new Vector3D();
  private static final Vector3D v1Alloc = new Vector3D();
  private static final Vector3D normalAlloc = new Vector3D();
  private static final Vector3D wkVecAlloc = new Vector3D();

  /**
   * iPoints must have room for every hit. Hits fill it from index 0 and the count is returned. The
   * maxDistance of 0 means no distance limit.
   */
  public static int getIntersections(C3DMesh mesh, C3DPickRay ray, Vector3D[] iPoints)
  {
    int count = 0;
    Vector3D iPoint = new Vector3D();
    for (C3DMesh.Group grp : mesh.getGroups())
    {
      final int n = grp.getLastFace();
      final int m = grp.getFirstFace();
      for (int j = m; j < n; j++)
      {
        if (rayPolygon(ray, 0, mesh, j, iPoint))
        {
          iPoints[count++] = iPoint;
          // A fresh vector per hit keeps the entries from aliasing each other.
          iPoint = new Vector3D(); // force new Vector3D on each intersection
        }
      }
    }
    return count;
  }

  /**
   * The plane comes from the first three face vertices, so a face needs at least three. iPoint is
   * written even when the inside test later returns false.
   */
  public static boolean rayPolygon(C3DPickRay ray, float maxDistance, C3DMesh obj, int faceNr, Vector3D iPoint)
  {

    float[] wkArray = new float[0];

    final Vector3D v0 = v0Alloc;
    final Vector3D v1 = v1Alloc;
    final Vector3D normal = normalAlloc;
    final Vector3D wkVec = wkVecAlloc;
    final int[] faceIndices = obj.getFaceVertices(faceNr);
    final float[] vertices = obj.getVertices();
    final float[][] faceVertices = new float[faceIndices.length][];
    for (int i = 0; i < faceVertices.length; i++)
    {
      int index = faceIndices[i];
      // Vertices are packed as xyz triples. Index 2 reads entries 6, 7 and 8.
      faceVertices[i] = new float[]{vertices[index * 3 + 0], vertices[index * 3 + 1], vertices[index * 3 + 2], 1.0f};
    }

    v0.set(
      faceVertices[1][0] - faceVertices[0][0],
      faceVertices[1][1] - faceVertices[0][1],
      faceVertices[1][2] - faceVertices[0][2]);
    v1.set(
      faceVertices[2][0] - faceVertices[1][0],
      faceVertices[2][1] - faceVertices[1][1],
      faceVertices[2][2] - faceVertices[1][2]);
    v0.cross(v1, normal);

    // cross product vanished => calculate plane not possible
    if (normal.lengthSquared() == 0.0d)
    {
      return false;
    }

    // polygon normal * ray direction yields 0 => parallel ray
    if (normal.dot(ray.direction) == 0.0d)
    {
      return false;
    }

    // calculate plane d value
    wkVec.set(faceVertices[0][0], faceVertices[0][1], faceVertices[0][2]);
    final double pd = normal.dot(wkVec);

    // calculate ray - plane intersection point
    wkVec.set(ray.origin);
    // d is the ray parameter in units of the direction's length. With normal (0,0,1), the face at
    // z=5, the origin at z=0 and direction (0,0,2), d=2.5 and the hit is at z=5.
    final double d = (pd - normal.dot(wkVec)) / normal.dot(ray.direction);

    // plane is behind the ray => no intersection
    if (d < 0.0d)
    {
      return false;
    }

    // calculate ray - plane intersection point
    iPoint.set(
      ray.origin.c[0] + ray.direction.c[0] * d,
      ray.origin.c[1] + ray.direction.c[1] * d,
      ray.origin.c[2] + ray.direction.c[2] * d);

    // Zero disables the distance limit.
    if (maxDistance != 0)
    {
      // point is too far away => no intersection
      if (ray.origin.distance(iPoint) > maxDistance)
      {
        return false;
      }
    }

    // ==================================================================
    // check, if intersection point is inside the polygone
    // ==================================================================

    final double aubx = (normal.c[0] >= 0) ? normal.c[0] : (-normal.c[0]);
    final double auby = (normal.c[1] >= 0) ? normal.c[1] : (-normal.c[1]);
    final double aubz = (normal.c[2] >= 0) ? normal.c[2] : (-normal.c[2]);

    // find largest polygon normal dimension
    int dim;
    // The axis with the largest absolute normal component is dropped. This projects the polygon
    // onto the plane where it keeps the most area. On ties, y beats x, and z wins only when
    // strictly larger.
    if (aubx > auby)
    {
      dim = 0;
    }
    else
    {
      dim = 1;
    }

    if (dim == 0)
    {
      if (aubx < aubz)
      {
        dim = 2;
      }
    }
    else if (auby < aubz)
    {
      dim = 2;
    }

    final int numVertices = faceVertices.length;
    if (wkArray.length < numVertices * 2)
    {
      // allocate memory for vertices, if available space is too small
      wkArray = new float[numVertices * 2];
    }

    // store 2d representation of the polygon => reduce dimension
    // do translation with the intersection point to the origin => copy only two coordinates
    int destinationIndex = numVertices * 2 - 1;
    switch (dim)
    {
      case 0:
        for (int sourceIndex = numVertices; --sourceIndex >= 0;)
        {
          wkArray[destinationIndex--] = faceVertices[sourceIndex][2] - (float) iPoint.c[2];
          wkArray[destinationIndex--] = faceVertices[sourceIndex][1] - (float) iPoint.c[1];
        }
        break;
      case 1:
        for (int sourceIndex = numVertices; --sourceIndex >= 0;)
        {
          wkArray[destinationIndex--] = faceVertices[sourceIndex][2] - (float) iPoint.c[2];
          wkArray[destinationIndex--] = faceVertices[sourceIndex][0] - (float) iPoint.c[0];
        }
        break;
      case 2:
        for (int sourceIndex = numVertices; --sourceIndex >= 0;)
        {
          wkArray[destinationIndex--] = faceVertices[sourceIndex][1] - (float) iPoint.c[1];
          wkArray[destinationIndex--] = faceVertices[sourceIndex][0] - (float) iPoint.c[0];
        }
        break;
    }

    // do intersection test
    int numIntersections = 0;

    float t1;
    // A v of exactly 0 counts as positive. A vertex lying on the axis then belongs to one side
    // only, so it is not counted twice.
    if (wkArray[1] < 0)
    {
      t1 = -1;
    }
    else
    {
      t1 = 1;
    }

    float x;
    for (int i = 0; i < faceVertices.length; i++)
    {
      // do intersection test with x axis by examining x axis intersection of current polygon edge
      final int k = (i + 1) % faceVertices.length;

      // if edge is crossing x axis
      float t2;
      if (wkArray[k * 2 + 1] < 0)
      {
        t2 = -1;
      }
      else
      {
        t2 = 1;
      }

      // Crossings of the positive u half-axis are counted, and an odd count means the point is
      // inside.
      if (t1 != t2)
      {
        // edge is crossing x axis
        if (wkArray[i * 2] > 0)
        {
          if (wkArray[k * 2] > 0)
          {
            // both vertices are on the right side of the axis => crossing
            numIntersections++;
          }
          else
          {
            // one vertex is on the right side of the axis => examine x intersection of polygon edge
            x = wkArray[i * 2] - wkArray[i * 2 + 1] * (wkArray[k * 2] - wkArray[i * 2]) / (wkArray[k * 2 + 1] - wkArray[i * 2 + 1]);
            if (x > 0)
            {
              // x axis intersection point is on the right side of the ray
              numIntersections++;
            }
          }
        }
        else if (wkArray[k * 2] > 0)
        {
          // one vertex is on the right side of the axis => examine x intersection of polygon edge
          x = wkArray[i * 2] - wkArray[i * 2 + 1] * (wkArray[k * 2] - wkArray[i * 2]) / (wkArray[k * 2 + 1] - wkArray[i * 2 + 1]);
          if (x > 0)
          {
            // x axis intersection point is on the right side of the ray
            numIntersections++;
          }
        }
        t1 = t2;
      }
    }

    // if number of intersections is odd, ray intersects the polygon
    return (numIntersections & 1) == 1;

  }

  private static final Vector3Df tmpOrigin = new Vector3Df();
  private static final Vector3Df tmpDirection = new Vector3Df();

  public static IntersectionUtilities.RayPlane3DResult rayPlane(final C3DPickRay ray, final Vector3Df planeNormal, float planeD, final IntersectionUtilities.RayPlane3DResult out)
  {
    tmpOrigin.set(ray._getOrigin());
    tmpDirection.set(ray._getDirection());
    return IntersectionUtilities.rayPlane(tmpOrigin, tmpDirection, planeNormal, planeD, out);
  }

  private static final Vector3Df tmpPlaneNormal = new Vector3Df();

  public static IntersectionUtilities.RayPlane3DResult rayPlane(final C3DPickRay ray, final Vector4Df plane, final IntersectionUtilities.RayPlane3DResult out)
  {
    // The plane is given as (nx, ny, nz, d).
    tmpPlaneNormal.set(plane.c[0], plane.c[1], plane.c[2]);
    return rayPlane(ray, tmpPlaneNormal, plane.c[3], out);
  }

  private static final IntersectionUtilities.RayTriangle3DResult tmpIsect = new IntersectionUtilities.RayTriangle3DResult();

  /**
   * Simple test for intersection of a Ray with a Bounding Box. This should be
   * used only for intersection tests with a specific mesh bounding box.
   *
   * @param ro the object recorded in the result
   * @param bbox the bounding box to test
   * @param rl the ray origin
   * @param rd the ray direction
   * @param eyeDistance not used
   * @param out receives the nearest hit
   * @return true if the ray hits the box in front of its origin
   */
  public static boolean getRayBBoxIntersection(
    final IC3DIntersectableObject ro, final C3DBoundingBox bbox, final Vector3Df rl,
    final Vector3Df rd, final float eyeDistance, final IC3DIntersectableObject.RayIntersectionResult out)
  {
    if (bbox == null || !bbox.isValid())
    {
      return false;
    }
    final Vector3Df[] bboxVertices = bbox.getVertices();
    final int[][] bboxFaceIndices = C3DBoundingBox.getFaceIndices();

    int numHitsFound = 0;
    float tMin = Float.MAX_VALUE;

    // A straight line meets a convex box in at most two faces, so the search stops after two hits.
    for (int i = 0; i < bboxFaceIndices.length && numHitsFound < 2; i++)
    {
      if (IntersectionUtilities.rayTriangle3D(
        rl, rd, bboxVertices[bboxFaceIndices[i][0]],
        bboxVertices[bboxFaceIndices[i][1]], bboxVertices[bboxFaceIndices[i][2]], tmpIsect).type == IntersectionUtilities.RayTriangle3DResult.Type.INTERSECTING)
      {

        numHitsFound++;
        // Hits behind the origin count toward the two-hit limit but never set tMin. An origin
        // inside the box therefore reports the exit point.
        if (tmpIsect.tuv[0] >= 0 && tMin > tmpIsect.tuv[0])
        {
          tMin = tmpIsect.tuv[0];
        }
      }
      else if (IntersectionUtilities.rayTriangle3D(
        rl, rd, bboxVertices[bboxFaceIndices[i][0]],
        bboxVertices[bboxFaceIndices[i][2]], bboxVertices[bboxFaceIndices[i][3]], tmpIsect).type == IntersectionUtilities.RayTriangle3DResult.Type.INTERSECTING)
      {

        numHitsFound++;
        if (tmpIsect.tuv[0] >= 0 && tMin > tmpIsect.tuv[0])
        {
          tMin = tmpIsect.tuv[0];
        }
      }
    }

    if (numHitsFound > 0 && tMin != Float.MAX_VALUE)
    {
      // The hit point is origin + direction * tMin.
      final Vector3Df pNear = rd.mul(tMin);
      rl.add(pNear, pNear);
      out.add(ro, tMin, pNear);
      return true;
    }

    return false;
  }

  private static final IntersectionUtilities.RayMesh3DResult tmpIsect2 = new IntersectionUtilities.RayMesh3DResult();

  public static boolean intersectsRayBBox(final C3DBoundingBox bbox, final Vector3Df rl, final Vector3Df rd)
  {
    return IntersectionUtilities.rayMesh3D(bbox.getVertices(), C3DBoundingBox.getFaceIndices(), rl, rd, true, tmpIsect2).type == IntersectionUtilities.RayMesh3DResult.Type.INTERSECTING;
  }

  /**
   * The component mode collapses to the whole-object mode. Every other value passes through
   * unchanged.
   */
  public static IC3DIntersectableObject.IntersectionMode removeComponentMode(IC3DIntersectableObject.IntersectionMode type)
  {
    IC3DIntersectableObject.IntersectionMode t = type;
    if (t == IC3DIntersectableObject.IntersectionMode.CONTAINS_COMPONENTS)
    {
      t = IC3DIntersectableObject.IntersectionMode.CONTAINS_OBJECT;
    }
    return t;
  }

  public static IC3DIntersectableObject.IntersectionModeRay removeComponentMode(IC3DIntersectableObject.IntersectionModeRay type)
  {
    IC3DIntersectableObject.IntersectionModeRay t = type;
    if (t == IC3DIntersectableObject.IntersectionModeRay.COMPONENTS)
    {
      t = IC3DIntersectableObject.IntersectionModeRay.OBJECT;
    }
    return t;
  }
}
