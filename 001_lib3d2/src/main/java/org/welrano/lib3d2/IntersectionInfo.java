/*
 * Holds one hit result: the object, its distance, and the hit position and normal. reset()
 * restores the empty state, where distance is Float.MAX_VALUE, so any finite distance is smaller.
 */
package org.welrano.lib3d2;

import org.welrano.math.Vector3Df;

public final class IntersectionInfo {

  public Vector3Df pos = null;

  public Vector3Df normal = null;

  public IC3DIntersectableObject object = null;

  public float distance = Float.MAX_VALUE;

  public IntersectionInfo() {

  }

  public IntersectionInfo(IC3DIntersectableObject _object, float _distance, Vector3Df _pos, Vector3Df _normal) {
    object = _object;
    distance = _distance;
    pos = _pos;
    normal = _normal;
  }

  /**
   * Copies references only, so the position and normal vectors stay shared with inter.
   */
  public void updateFrom(IntersectionInfo inter) {
    object = inter.object;
    distance = inter.distance;
    pos = inter.pos;
    normal = inter.normal;
  }

  public void reset() {
    pos = null;
    normal = null;
    object = null;
    distance = Float.MAX_VALUE;
  }
}
