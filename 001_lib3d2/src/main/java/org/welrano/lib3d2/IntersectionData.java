/*
 * Gathers the picking inputs that a C3DContext derives from one screen position: a square pick
 * rectangle, its frustum and pick matrix, and the view ray's origin and direction.
 */
package org.welrano.lib3d2;

import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIRectangle;
import org.welrano.ui.hid.UIVector;

public final class IntersectionData {

  public float[] frustumMat;

  public float[][] frustum;

  public final Vector3Df rayOrig = new Vector3Df();

  public final Vector3Df rayDir = new Vector3Df();

  public UIVector pos2D;

  public IntersectionData(C3DContext context, UIVector pos2d, int pickArea) {
    UIVector pickSize = UIVector.fromSWT(pickArea, pickArea);
    // Subtracting half the size centres the rectangle on pos2d; a pickArea of 10 gives a 10x10
    // rectangle starting at pos2d minus (5,5).
    UIRectangle pr = new UIRectangle(pos2d.sub(pickSize.mul(0.5f)), pickSize);
    frustum = context.getPickFrustum(pr);
    frustumMat = context.getPickMatrix(pr);
    context.getViewRay(pos2d, rayOrig, rayDir);
    this.pos2D = pos2d;
  }

}
