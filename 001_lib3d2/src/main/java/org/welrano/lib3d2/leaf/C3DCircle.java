/*
 * Draws a flat disk or ring, centred on a point and facing along a normal, as a filled pass
 * followed by an outline pass. render sets up the model-view transform and blend state, then calls
 * renderInternal once per pass, which hands the current matrices to the quadrics disk call.
 * Position, normal, radius, segment count and colours are plain fields that the setters overwrite
 * and the next render reads.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.math.MathUtilities;
import org.welrano.math.Vector3Df;

public class C3DCircle extends C3DLeaf {

  protected Vector3Df position;

  protected Vector3Df normal;

  /**
   * Outer radius; with radiusInner at zero the disk is solid, and above zero it becomes a ring.
   */
  protected float radius;
  protected float radiusInner = 0.0f;
  protected int numSegs       = 16;

  /**
   * Every constructor ends in the one taking border and fill colours, which overwrites both of
   * these defaults.
   */
  protected C3DColor fillColor = C3DColor.GREY50;
  protected C3DColor lineColor = C3DColor.TRANSPARENT;

  public C3DCircle(String name) {
    // Defaults to the origin, facing +Y, with radius zero.
    this(name, Vector3Df.ZERO, Vector3Df.Y, 0.0f);
  }

  public C3DCircle(String name, Vector3Df p, Vector3Df n, float radius) {
    this(name, p, n, radius, C3DColor.BLACK, C3DColor.GREY40);
  }

  public C3DCircle(String name, Vector3Df p, Vector3Df n, float radius, C3DColor color) {
    this(name, p, n, radius, color, color);
  }

  public C3DCircle(String name, Vector3Df p, Vector3Df n, float radius, C3DColor border,
    C3DColor fill) {
    super(name);
    position = p;
    normal = n;
    this.radius = radius;
    lineColor = border;
    fillColor = fill;
  }

  public void setColor(C3DColor color) {
    setColor(color, color);
  }

  public void setColor(C3DColor border, C3DColor fill) {
    lineColor = border;
    fillColor = fill;
  }

  public void setFillColor(C3DColor fill) {
    fillColor = fill;
  }

  public void setParams(float radius, Vector3Df p, Vector3Df n) {
    this.radius = radius;
    position = p;
    normal = n;
  }

  public void setNumSegments(int n) {
    numSegs = n;
  }

  public void setInnerRadius(float innerRadius) {
    radiusInner = innerRadius;
  }
  
  @Override
  public C3DBoundingBox getLocalBoundingBox() {
    return null;
  }

  @Override
  protected void disposeInternal(GL4 gl) {
  }

  @Override
  protected void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState state) {
    // Without a normal there is no orientation, so nothing is drawn.
    if (normal == null) {
      return;
    }

    MatricesStack.MatrixStack mvstack = stack.getMv();
    {
      // Pushed here and popped after both passes so the translate and rotate do not carry over to
      // later drawing through this stack.
      mvstack.pushMatrix();

      mvstack.translate(position.c[0], position.c[1], position.c[2]);
      {
        // Rotate the z axis onto the circle normal
        final Vector3Df z = Vector3Df.Z;
        // Axis z x n and angle acos(z . n) turn +Z onto the normal; for the default normal +Y the
        // axis is (-1,0,0) and the angle 90 degrees.
        Vector3Df a = z.cross(normal);
        double cosa = z.dot(normal);
        stack.getMv().rotate(MathUtilities.rad2deg(Math.acos(cosa)), a.c[0], 
            a.c[1], a.c[2]);
      }

      // first stage render fill
      final IRenderer rnd = context.getRenderer();
      IRenderer.IImmutableState state2 = rnd.setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA,
          IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
      // The fill is drawn with source-alpha blending, so a translucent fill colour shows what lies
      // behind it.
      IRenderer.IImmutableState state3 = fillColor.iStateColor4(context.getRenderer(), state2);
      renderInternal(gl, context, false, stack, IRenderer.PolygonMode.FILL, state3);

      // second stage render outline
      IRenderer.IImmutableState state4 = context
          .setThickLinesShader(gl, state3, context.lineWidth, false);
      // The outline pass builds on the fill state, so blending stays on, and uses the context's
      // thick-line shader at its line width.
      IRenderer.IImmutableState state5 = lineColor.iStateColor4(context.getRenderer(), state4);
      renderInternal(gl, context, true, stack, IRenderer.PolygonMode.LINE, state5);

      mvstack.popMatrix();
    }
  }

  protected void renderInternal(GL4 gl, C3DContext context, boolean wireframe,
    MatricesStack stack, IRenderer.PolygonMode mode, IRenderer.IImmutableState state) {
    // One ring of slices between inner and outer radius; numSegs sets the angular subdivision.
    int innerSlices = 1;
    context.getQuadrics().drawCallDisk(gl, context, state, stack.getMvCurrent(null),
        stack.getProjCurrent(null), mode, radiusInner, radius, numSegs, innerSlices);
  }
}
