/*
 * Node whose transform is a translation, then rotations in degrees about X, Y and Z, then a
 * per-axis scale. The nine values live in fields that subclasses can read. Every setter writes its
 * fields and then calls resetRenderTrans, so position, rotation and scale can be changed one axis
 * at a time or as a group. Getters return plain values or fresh vectors.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DTransformationNode;
import org.welrano.math.Vector3Df;

public class C3DTransRotXYZScale extends C3DTransformationNode {

  protected float tx, ty, tz;

  protected float rx, ry, rz;

  /**
   * Scale defaults to 1 and translation and rotation to 0, so a node built with only a name or
   * children starts as the identity.
   */
  protected float sx = 1.0f, sy = 1.0f, sz = 1.0f;

  public C3DTransRotXYZScale(float tx, float ty, float tz, float rx, float ry, float rz, float sx,
      float sy, float sz, C3DNode... nodes) {
    // Delegates to the children-only constructor, which names the node "transRotScale", then
    // overwrites the defaulted fields.
    this(nodes);
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    this.rx = rx;
    this.ry = ry;
    this.rz = rz;
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
  }

  public C3DTransRotXYZScale(String name, C3DNode... nodes) {
    super(name, nodes);
  }

  public C3DTransRotXYZScale(C3DNode... nodes) {
    this("transRotScale", nodes);
  }

  @Override
  public void setupMatrix() {
    // setTranslate starts from a pure translation, so nothing from a previous build survives.
    // Degrees become radians, for example rx = 90 gives π/2.
    transform.setTranslate(tx, ty, tz);
    transform.rotate(Math.PI * rx / 180d, 1, 0, 0, tmpm);
    transform.rotate(Math.PI * ry / 180d, 0, 1, 0, tmpm);
    transform.rotate(Math.PI * rz / 180d, 0, 0, 1, tmpm);
    transform.scale(sx, sy, sz, tmpm);
  }

  @Override
  public String toString() {
    // Produces text such as "t[1.0,2.0,3.0],r[0.0,90.0,0.0],s[1.0,1.0,1.0]", with rotations in
    // degrees.
    return new StringBuilder("t[").append(tx).append(",").append(ty).append(",").append(tz)
        .append("],r[").append(rx).append(",").append(ry).append(",").append(rz).append("],s[")
        .append(sx).append(",").append(sy).append(",").append(sz).append("]").toString();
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

  /**
   * Allocates a new vector on each call, so changing the result does not move the node; use
   * t(Vector3Df) instead.
   */
  public final Vector3Df t() {
    return new Vector3Df(tx, ty, tz);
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

  public final void t(float tx, float ty, float tz) {
    this.tx = tx;
    this.ty = ty;
    this.tz = tz;
    resetRenderTrans();
  }

  /**
   * Reads components 0 to 2 of the vector's array.
   */
  public final void t(Vector3Df v) {
    this.tx = v.c[0];
    this.ty = v.c[1];
    this.tz = v.c[2];
    resetRenderTrans();
  }

  public final float rx() {
    return rx;
  }

  public final float ry() {
    return ry;
  }

  public final float rz() {
    return rz;
  }

  /**
   * Rotation angles are in degrees, as setupMatrix converts them.
   */
  public final Vector3Df r() {
    return new Vector3Df(rx, ry, rz);
  }

  public final void rx(float rx) {
    this.rx = rx;
    resetRenderTrans();
  }

  public final void ry(float ry) {
    this.ry = ry;
    resetRenderTrans();
  }

  public final void rz(float rz) {
    this.rz = rz;
    resetRenderTrans();
  }

  public final void r(float rx, float ry, float rz) {
    this.rx = rx;
    this.ry = ry;
    this.rz = rz;
    resetRenderTrans();
  }

  public final void r(Vector3Df v) {
    this.rx = v.c[0];
    this.ry = v.c[1];
    this.rz = v.c[2];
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

  public final Vector3Df s() {
    return new Vector3Df(sx, sy, sz);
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

  public final void s(float sx, float sy, float sz) {
    this.sx = sx;
    this.sy = sy;
    this.sz = sz;
    resetRenderTrans();
  }

  /**
   * Uniform scale, so s(2) sets sx, sy and sz all to 2.
   */
  public final void s(float sx) {
    this.sx = this.sy = this.sz = sx;
    resetRenderTrans();
  }

  /**
   * Unlike s(float), takes a separate factor per axis from the vector.
   */
  public final void s(Vector3Df v) {
    this.sx = v.c[0];
    this.sy = v.c[1];
    this.sz = v.c[2];
    resetRenderTrans();
  }
}
