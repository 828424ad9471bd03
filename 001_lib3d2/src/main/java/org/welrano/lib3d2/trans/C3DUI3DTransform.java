package org.welrano.lib3d2.trans;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.awt.geom.NoninvertibleTransformException;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;

/**
 * Places its children in render space using origin and basis. User translation, rotation in
 * degrees about x, y and z, and scale are kept on top of that. The derived matrices are cached and
 * rebuilt only when update is set.
 */
public final class C3DUI3DTransform extends C3DINode {

  private Vector3Df origin = new Vector3Df();

  private Matrix4x4f basis = Matrix4x4f.identity();

  private Matrix4x4f inverseBasis = Matrix4x4f.identity();

  private Matrix4x4f tL2RSpace = new Matrix4x4f();

  private Matrix4x4f tR2LSpace = new Matrix4x4f();

  private Matrix4x4f tElement = new Matrix4x4f();

  private Vector3Df trn = new Vector3Df();

  private Vector3Df rot = new Vector3Df();

  private Vector3Df scl = new Vector3Df(1f, 1f, 1f);

  private float[] tLocalSpaceA = new float[16];

  /**
   * Starts true so the first read builds the matrices. Every setter sets it again.
   */
  private boolean update = true;

  private Matrix4x4f tmpMatrix = new Matrix4x4f();

  public C3DUI3DTransform(C3DNode... nodes) {
    super("UI3DTransform", nodes);
  }

  @Override
  public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {

    matStack.getMv().pushMatrix();

    setupMatrices();

    // Only the origin and basis reach the modelview here; t, r and s are used only in the derived
    // matrices.
    matStack.getMv().multMatrix(tLocalSpaceA);

    return null;
  }

  @Override
  public void postRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {
    matStack.getMv().popMatrix();
  }

  /**
   * Set origin from local to render space.
   * 
   * @param origin
   *          the new origin
   */
  public void setOrigin(Vector3Df origin) {
    this.origin.set(origin);
    update = true;
  }

  /**
   * Set orientation and scale from local to render space.
   * 
   * @param basis
   *          the new basis
   * @throws NoninvertibleTransformException
   *           if the basis cannot be inverted
   */
  public void setBasis(Matrix4x4f basis) throws NoninvertibleTransformException {
    // The inverse is computed once here, so setupMatrices never has to invert.
    Matrix4x4f newInverse = new Matrix4x4f();
    basis.createInverse(newInverse);
    this.basis.set(basis);
    inverseBasis.set(newInverse);
    update = true;
  }

  /**
   * Translation in element space (world space)
   */
  public void t(Vector3Df t) {
    trn.set(t);
    update = true;
  }

  /**
   * Rotation in element space (world space)
   */
  public void r(Vector3Df r) {
    rot.set(r);
    update = true;
  }

  /**
   * Scale in element space (world space)
   */
  public void s(Vector3Df s) {
    scl.set(s);
    update = true;
  }

  /**
   * Origin (pivot point) of node
   */
  public Vector3Df getOrigin() {
    // Returns the live vector. Changing it directly does not set update, so the cached matrices
    // keep their old values.
    return origin;
  }

  public Vector3Df getOriginInRenderSpace() {
    return getLocalToRenderSpaceTransform().getRowVec(3);
  }

  public Vector3Df getOriginWithTr() {
    setupMatrices();

    Vector3Df tmp = new Vector3Df();

    for (int i = 0; i < 3; i++) {
      // Carries trn into render space through the basis columns. With an identity basis, origin
      // (1,2,3) and trn (1,0,0), the result is (2,2,3).
      tmp.c[i] = tL2RSpace.getColumnVec(i).dot(trn);
    }

    return tL2RSpace.getRowVec(3).add(tmp);
  }

  /**
   * Get user set basis transformation. All transformations are on top.
   */
  public Matrix4x4f getBasis() {
    return basis;
  }

  /**
   * Inverse of the basis.
   */
  public Matrix4x4f getInverseBasis() {
    return inverseBasis;
  }

  /**
   * Returns the transformation from local to render space (origin and basis).
   */
  public Matrix4x4f getLocalToRenderSpaceTransform() {
    setupMatrices();

    return tL2RSpace;
  }

  public Matrix4x4f getRenderToLocalSpaceTransform() {
    setupMatrices();

    return tR2LSpace;
  }

  /**
   * Returns the element (user) transformation on top of the local to render space.
   */
  public Matrix4x4f getElementTransform() {
    setupMatrices();

    return tElement;
  }

  public Matrix4x4f getElementTransformOnlyRotate() {
    setupMatrices();

    // Local-to-render, then rotation, then render-to-local, so the rotation is expressed in render
    // space without translation or scale. A new matrix is returned on every call.
    Matrix4x4f rTrans = new Matrix4x4f(tL2RSpace);
    rTrans.rotate(Math.PI * rot.c[0] / 180d, 1, 0, 0, tmpMatrix);
    rTrans.rotate(Math.PI * rot.c[1] / 180d, 0, 1, 0, tmpMatrix);
    rTrans.rotate(Math.PI * rot.c[2] / 180d, 0, 0, 1, tmpMatrix);

    rTrans.multiply(tR2LSpace);

    return rTrans;
  }

  /**
   * Translation in element space (world space)
   */
  public Vector3Df t() {
    return trn;
  }

  /**
   * Rotation in element space (world space)
   */
  public Vector3Df r() {
    return rot;
  }

  /**
   * Scale in element space (world space)
   */
  public Vector3Df s() {
    return scl;
  }

  private void setupMatrices() {
    if (update) {
      // Cleared first, so the getters called below do not rebuild again.
      update = false;

      // Translation to origin multiplied by basis, flattened column first for the modelview stack.
      tL2RSpace.setTranslate(origin.c[0], origin.c[1], origin.c[2]);
      tL2RSpace.multiply(basis);
      tL2RSpace.toArrayColumnFirst(tLocalSpaceA);

      // Inverse basis times translation by -origin, the exact inverse of tL2RSpace.
      tR2LSpace.set(inverseBasis);
      tR2LSpace.translate(-origin.c[0], -origin.c[1], -origin.c[2], tmpMatrix);

      // Applies translation, rotation and scale in local space, then maps back, so tElement acts
      // on render-space coordinates.
      tElement.set(tL2RSpace);
      tElement.translate(trn.c[0], trn.c[1], trn.c[2], tmpMatrix);
      tElement.rotate(Math.PI * rot.c[0] / 180d, 1, 0, 0, tmpMatrix);
      tElement.rotate(Math.PI * rot.c[1] / 180d, 0, 1, 0, tmpMatrix);
      tElement.rotate(Math.PI * rot.c[2] / 180d, 0, 0, 1, tmpMatrix);
      tElement.scale(scl.c[0], scl.c[1], scl.c[2], tmpMatrix);
      tElement.multiply(tR2LSpace);
    }
  }
}
