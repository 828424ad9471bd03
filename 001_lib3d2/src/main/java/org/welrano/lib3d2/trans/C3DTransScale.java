/*
 * Node whose transform is a translation followed by a per-axis scale, with no rotation.
 * Single-axis setters and the grouped setScale, setTrans and set methods each write the fields and
 * call resetRenderTrans once.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DTransformationNode;

public class C3DTransScale extends C3DTransformationNode {

  private float tx, ty, tz;

  /**
   * Scale defaults to 1 so the name-only and children-only constructors produce the identity.
   */
  private float sx = 1.0f, sy = 1.0f, sz = 1.0f;

  public C3DTransScale(float tx, float ty, float tz, float sx, float sy, float sz,
      C3DNode... nodes) {
    // Chains to the children-only constructor for the "transScale" name, then overwrites the
    // defaults.
    this(nodes);
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
  }

  public C3DTransScale(String name, C3DNode... nodes) {
    super(name, nodes);
  }

  public C3DTransScale(C3DNode... nodes) {
    this("transScale", nodes);
  }

  @Override
  public void setupMatrix() {
    // Starts from a pure translation and then applies the scale.
    transform.setTranslate(tx, ty, tz);
    transform.scale(sx, sy, sz, tmpm);
  }

  public final float tx() {
    return tx;
  }

  public final float ty() {
    return ty;
  }

  public final float tz() {
    return tz;
  }

  public final void tx(float tx) {
    this.tx = tx;
    resetRenderTrans();
  }

  public final void ty(float ty) {
    this.ty = ty;
    resetRenderTrans();
  }

  public final void tz(float tz) {
    this.tz = tz;
    resetRenderTrans();
  }

  public final float sx() {
    return sx;
  }

  public final float sy() {
    return sy;
  }

  public final float sz() {
    return sz;
  }

  public final void sx(float sx) {
    this.sx = sx;
    resetRenderTrans();
  }

  public final void sy(float sy) {
    this.sy = sy;
    resetRenderTrans();
  }

  public final void sz(float sz) {
    this.sz = sz;
    resetRenderTrans();
  }

  public void setScale(float sx, float sy, float sz) {
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
    resetRenderTrans();
  }

  public void setTrans(float tx, float ty, float tz) {
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    resetRenderTrans();
  }

  /**
   * Sets all six values with one resetRenderTrans call instead of one per field.
   */
  public void set(float tx, float ty, float tz, float sx, float sy, float sz) {
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
    resetRenderTrans();
  }
}
