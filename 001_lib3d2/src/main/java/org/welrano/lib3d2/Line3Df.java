/*
 * Represents a segment by two copied end points and answers picking queries about it. It tests
 * overlap or containment against a unit box after a transform, tests containment in a raster, and
 * finds ray hits. It also exports its two vertices, either raw or converted to world coordinates
 * through an origin. Intersection work uses static scratch buffers shared by every instance, and
 * each call overwrites them.
 */
package org.welrano.lib3d2;

import java.util.Collection;

import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.OverlapUtilities;
import org.welrano.math.Utilities3D;
import org.welrano.math.Vector3Df;

/**
 * A line segment between two points.
 */
public class Line3Df implements IC3DIntersectableObject, IC3DVertexProvider {

  private final Vector3Df v0 = new Vector3Df();

  private final Vector3Df v1 = new Vector3Df();

  /**
   * Scratch buffer for the transformed v0 (sTp1 holds v1); being static, it is shared and
   * overwritten by every instance and call.
   */
  private static final float[] sTp0 = new float[3];

  private static final float[] sTp1 = new float[3];

  /**
   * Static scratch result for the ray and line closest-point computation, overwritten on each ray
   * query.
   */
  private static final IntersectionUtilities.LineLine3DResult tmpResult = new IntersectionUtilities.LineLine3DResult();

  /**
   * Copies the coordinates, so later changes to the argument vectors do not move the line.
   */
  public Line3Df(final Vector3Df _v0, final Vector3Df _v1) {
    v0.set(_v0);
    v1.set(_v1);
  }

  public Vector3Df getV0() {
    return v0;
  }

  public Vector3Df getV1() {
    return v1;
  }

  public float getLength() {
    return v1.distance(v0);
  }

  /**
   * Midpoint of the end points; for example (0,0,0) and (2,4,6) give (1,2,3).
   */
  public Vector3Df getCenter() {
    return v0.add(v1).mulEq(0.5f);
  }

  /**
   * Direction from v0 toward v1, scaled to unit length.
   */
  public Vector3Df getDir() {
    return v1.sub(v0).normalize();
  }

  @Override
  public C3DBoundingBox getBoundingBox() {
    return null;
  }

  @Override
  public int getFaceCount() {
    return 0;
  }

  /**
   * cube2WorldXF maps the end points into a space where the query region is the box from ZERO to
   * ONE. INTERSECTS_OBJECT succeeds when the mapped segment touches that box; if it does not,
   * control falls through to the end-point test. The containment modes require both mapped end
   * points inside the box, which for a straight segment means the whole segment is inside. Any
   * other mode returns false.
   */
  @Override
  public boolean getIntersection(C3DContext transformer, float[] cube2WorldXF, IC3DIntersectableObject.IntersectionMode mode,
      Collection<IC3DIntersectableObject> result) {
    switch (mode) {
    case CONTAINS_COMPONENTS:
    case CONTAINS_OBJECT:
      break;
    case INTERSECTS_OBJECT:
      Utilities3D.applyMatrix(cube2WorldXF, v0.c, 0, sTp0);
      Utilities3D.applyMatrix(cube2WorldXF, v1.c, 0, sTp1);
      if (OverlapUtilities.lineBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, sTp0, sTp1)) {
        if (result != null) {
          result.add(this);
        }
        return true;
      }
      break;
    default:
      return false;
    }
    // both end points inside the unit box
    Utilities3D.applyMatrix(cube2WorldXF, v0.c, 0, sTp0);
    if (!OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, sTp0)) {
      return false;
    }
    Utilities3D.applyMatrix(cube2WorldXF, v1.c, 0, sTp1);
    if (!OverlapUtilities.pointBox3D(Vector3Df.ZERO.c, Vector3Df.ONE.c, sTp1)) {
      return false;
    }
    if (result != null) {
      result.add(this);
    }
    return true;
  }

  /**
   * Both containment modes delegate to the raster's test for an edge with exactly these end
   * points. INTERSECTS_OBJECT and other modes return false.
   */
  @Override
  public final boolean getIntersection(final C3DIntersectionRaster raster, final IntersectionMode mode,
      final Collection<IC3DIntersectableObject> result) {
    switch (mode) {
    case CONTAINS_COMPONENTS:
    case CONTAINS_OBJECT:
      if (!raster.containsEdgeWithEndPoints(v0, v1)) {
        return false;
      }
      if (result != null) {
        result.add(this);
      }
      return true;
    case INTERSECTS_OBJECT:
      break;
    default:
      break;
    }
    return false;
  }

  /**
   * Gates on the same box-overlap test as INTERSECTS_OBJECT, passing null so nothing is collected.
   * It then computes closest points between the ray and the line through v0 along v1 minus v0. The
   * hit is recorded with tmpResult.t0, a fresh copy of tmpResult.p1, and 0.1f.
   */
  @Override
  public boolean getRayIntersection(C3DContext context, float[] m2wXF, IntersectionModeRay mod, Vector3Df origin,
      Vector3Df dir, RayIntersectionResult res) {
    if (getIntersection(context, m2wXF, IntersectionMode.INTERSECTS_OBJECT, null)) {
      IntersectionUtilities.lineLine3D(origin, dir, v0.vec(), v1.sub(v0), tmpResult);
      res.add(this, tmpResult.t0, new Vector3Df(tmpResult.p1), 0.1f);
      return true;
    }
    return false;
  }

  @Override
  public boolean intersectsRay(Vector3Df origin, Vector3Df dir) {
    return false;
  }

  @Override
  public int getVertexCount() {
    return 2;
  }

  /**
   * Writes six floats from offset, x y z of v0 then of v1, so the array needs at least offset plus
   * 6 slots.
   */
  @Override
  public void copyVertices(float[] vertices, int offset) {
    vertices[offset + 0] = v0.x();
    vertices[offset + 1] = v0.y();
    vertices[offset + 2] = v0.z();
    vertices[offset + 3] = v1.x();
    vertices[offset + 4] = v1.y();
    vertices[offset + 5] = v1.z();
  }

  /**
   * Uses the same six-slot layout, converting each coordinate from render space to world
   * coordinates through origin.
   */
  @Override
  public void copyVertices(double[] vertices, int offset, C3DOrigin<?> origin) {
    vertices[offset + 0] = origin.render2wcX(v0.x());
    vertices[offset + 1] = origin.render2wcY(v0.y());
    vertices[offset + 2] = origin.render2wcZ(v0.z());
    vertices[offset + 3] = origin.render2wcX(v1.x());
    vertices[offset + 4] = origin.render2wcY(v1.y());
    vertices[offset + 5] = origin.render2wcZ(v1.z());
  }

  /**
   * Equal when the end points match within 0.00001 in either order, so a reversed segment counts
   * as the same. For example, (0,0,0)-(1,0,0) equals (1,0,0)-(0,0,0).
   */
  public boolean geomEquals(Line3Df other) {
    if (other == this) {
      return true;
    }
    boolean aaa = v0.distance(other.v0) < 0.00001f;
    boolean bbb = v1.distance(other.v1) < 0.00001f;
    boolean aab = v0.distance(other.v1) < 0.00001f;
    boolean bba = v1.distance(other.v0) < 0.00001f;
    if ((aaa && bbb) || (aab && bba)) {
      return true;
    }
    return false;
  }

  /**
   * False only when both end points coincide exactly; any positive squared distance counts as
   * valid.
   */
  public boolean isValidLine() {
    if (v0.distanceSquared(v1) > 0.0f) {
      return true;
    }
    return false;
  }
}
