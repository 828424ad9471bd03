/*
 * Abstract base for nodes driven by one x, y, z triple, which subclasses turn into a matrix in
 * setupMatrix. Every mutator, including the one the value constructors call, writes the fields and
 * then calls resetRenderTrans. The copyTo methods write the triple into caller storage.
 */
package org.welrano.lib3d2.trans;

import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DTransformationNode;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;

public abstract class C3DTransform extends C3DTransformationNode {

  protected float x, y, z;

  public C3DTransform(String name) {
    super(name);
  }

  public C3DTransform(String name, float x, float y, float z) {
    super(name);
    set(x, y, z);
  }

  /**
   * Children are attached before set(x, y, z) runs, so the reset also happens during construction.
   */
  public C3DTransform(String name, float x, float y, float z, C3DNode... nodes) {
    super(name, nodes);
    set(x, y, z);
  }

  /**
   * Copies the name and triple through the constructor without children, so the source's child
   * nodes are not carried over.
   */
  public C3DTransform(C3DTransform eulerTransform) {
    this(eulerTransform.getName(), eulerTransform.x, eulerTransform.y, eulerTransform.z);
  }

  public void set(Vector3D p) {
    // Narrows double components to float, losing precision beyond float range.
    x = (float) p.c[0];
    y = (float) p.c[1];
    z = (float) p.c[2];
    resetRenderTrans();
  }

  public void set(C3DTransform p) {
    x = p.x;
    y = p.y;
    z = p.z;
    resetRenderTrans();
  }

  @Override
  public String toString() {
    // Appends "(x,y,z)" to the base class text, for example "(1.0,0.0,2.0)".
    return new StringBuilder(super.toString()).append('(').append(x).append(",").append(y)
        .append(",").append(z).append(")").toString();
  }

  public void set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
    resetRenderTrans();
  }

  /**
   * Reads indices 0 to 2; a shorter array throws ArrayIndexOutOfBoundsException and extra elements
   * are ignored.
   */
  public void set(float xyz[]) {
    this.x = xyz[0];
    this.y = xyz[1];
    this.z = xyz[2];
    resetRenderTrans();
  }

  public void copyTo(float xyz[]) {
    xyz[0] = x;
    xyz[1] = y;
    xyz[2] = z;
  }

  /**
   * Fills the given vector and returns that same instance, so nothing is allocated.
   */
  public Vector3Df copyTo(Vector3Df libterrainctrl3d) {
    libterrainctrl3d.set(x, y, z);
    return libterrainctrl3d;
  }

  public final float x() {
    return x;
  }

  public final float y() {
    return y;
  }

  public final float z() {
    return z;
  }

  public final void x(float x) {
    this.x = x;
    resetRenderTrans();
  }

  public final void y(float y) {
    this.y = y;
    resetRenderTrans();
  }

  public final void z(float z) {
    this.z = z;
    resetRenderTrans();
  }
}
