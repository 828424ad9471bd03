/*
 * Builds one transform from five three-element arrays. It translates by p, rotates by o in degrees
 * about Z, then Y, then X, translates by t, rotates by r in the same axis order, and scales by s.
 * Two intermediate snapshots are copied out along the way. The arrays are stored, not copied, so
 * later writes into them show up the next time setupMatrix runs.
 */
package org.welrano.lib3d2.trans;

import java.util.Arrays;

import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DTransformationNode;
import org.welrano.math.Matrix4x4f;

public class C3DTransRotTransRotScale extends C3DTransformationNode {

  private float[] p, o, t, r, s;

  private Matrix4x4f trafoPOTS, trafoPOT;

  public C3DTransRotTransRotScale(float[] p, float[] o, float[] t, float[] r, float[] s,
      C3DNode... nodes) {
    super("transrottransrotscale", nodes);
    this.p = p;
    this.o = o;
    this.t = t;
    this.r = r;
    this.s = s;
  }

  @Override
  public void setupMatrix() {
    transform.setTranslate(p[0], p[1], p[2]);
    transform.rotate(Math.PI * o[2] / 180d, 0, 0, 1, tmpm);
    transform.rotate(Math.PI * o[1] / 180d, 0, 1, 0, tmpm);
    transform.rotate(Math.PI * o[0] / 180d, 1, 0, 0, tmpm);

    // Snapshot taken after the orientation, then moved only half of t, for example t = (4, 0, 0)
    // gives an offset of 2.
    trafoPOT = new Matrix4x4f(transform);
    trafoPOT.translate(t[0] / 2f, t[1] / 2f, t[2] / 2f, tmpm);

    transform.translate(t[0], t[1], t[2], tmpm);
    // Snapshot after the full t but before the r rotations, then scaled by s, so it carries no r.
    trafoPOTS = new Matrix4x4f(transform);
    trafoPOTS.scale(s[0], s[1], s[2], tmpm);

    transform.rotate(Math.PI * r[2] / 180d, 0, 0, 1, tmpm);
    transform.rotate(Math.PI * r[1] / 180d, 0, 1, 0, tmpm);
    transform.rotate(Math.PI * r[0] / 180d, 1, 0, 0, tmpm);

    transform.scale(s[0], s[1], s[2], tmpm);
  }

  @Override
  public String toString() {
    return new StringBuilder(" p").append(Arrays.toString(p)).append(", o")
        .append(Arrays.toString(o)).append(", t").append(Arrays.toString(t)).append(", r")
        .append(Arrays.toString(r)).append(", s").append(Arrays.toString(s)).toString();
  }
}
