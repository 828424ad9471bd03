/*
 * Adds a pivot point to the translate, rotate, scale node. setupMatrix repeats the parent's chain
 * and then appends a translation by the negated pivot as its last step. Pivot setters follow the
 * parent's pattern of writing the field and then calling resetRenderTrans.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;
import org.welrano.math.Vector3Df;

public class C3DTransRotXYZScalePivot extends C3DTransRotXYZScale {

  /**
   * Pivot coordinates default to 0. Then the appended translation is the identity and the matrix
   * equals the parent's.
   */
  protected float px, py, pz;

  public C3DTransRotXYZScalePivot(float tx, float ty, float tz, float rx, float ry, float rz,
      float sx, float sy, float sz, float px, float py, float pz, C3DNode... nodes) {
    super(tx, ty, tz, rx, ry, rz, sx, sy, sz, nodes);
    this.px = px;
    this.py = py;
    this.pz = pz;
  }

  public C3DTransRotXYZScalePivot(String name, C3DNode... nodes) {
    super(name, nodes);
  }

  /**
   * Uses the parent's named constructor, so this node is called "transRotScalePivot" rather than
   * "transRotScale".
   */
  public C3DTransRotXYZScalePivot(C3DNode... nodes) {
    super("transRotScalePivot", nodes);
  }

  @Override
  public void setupMatrix() {
    transform.setTranslate(tx, ty, tz);
    transform.rotate(Math.PI * rx / 180d, 1, 0, 0, tmpm);
    transform.rotate(Math.PI * ry / 180d, 0, 1, 0, tmpm);
    transform.rotate(Math.PI * rz / 180d, 0, 0, 1, tmpm);
    transform.scale(sx, sy, sz, tmpm);
    // Appended after the scale; the parent's steps above must stay in the same order to keep the
    // pivot's effect.
    transform.translate(-px, -py, -pz, tmpm);
  }

  @Override
  public String toString() {
    // The pivot is printed negated as a trailing t[...], for example p = (1, 2, 3) appends
    // ",t[-1.0,-2.0,-3.0]".
    return new StringBuilder(super.toString()).append(",t[").append(-px).append(",").append(-py)
        .append(",").append(-pz).append("]").toString();
  }

  public final float px() {
    return px;
  }

  public final float py() {
    return py;
  }

  public final float pz() {
    return pz;
  }

  /**
   * Returns a new vector, so edits to it do not reach the node.
   */
  public final Vector3Df p() {
    return new Vector3Df(px, py, pz);
  }

  public final void px(float px) {
    this.px = px;
    resetRenderTrans();
  }

  public final void py(float py) {
    this.py = py;
    resetRenderTrans();
  }

  public final void pz(float pz) {
    this.pz = pz;
    resetRenderTrans();
  }

  public final void p(float px, float py, float pz) {
    this.px = px;
    this.py = py;
    this.pz = pz;
    resetRenderTrans();
  }

  public final void p(Vector3Df v) {
    this.px = v.c[0];
    this.py = v.c[1];
    this.pz = v.c[2];
    resetRenderTrans();
  }
}
