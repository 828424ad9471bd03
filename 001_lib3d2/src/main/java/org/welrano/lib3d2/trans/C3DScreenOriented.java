/*
 * Gives child nodes a camera-independent, screen-fixed coordinate system. preRender pushes and
 * clears the model-view and projection matrices, then loads an orthographic projection that spans
 * -1..1 horizontally and ±height/width vertically. When scaleToScreenPixels is set, it adds a
 * model-view translate and scale. postRender pops both matrices, so each preRender must be matched
 * by a postRender on the same stack.
 */
package org.welrano.lib3d2.trans;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.math.Vector2Df;

public class C3DScreenOriented extends C3DINode {

  private boolean scaleToScreenPixels;

  public C3DScreenOriented(boolean scaleToScreenPixels, C3DNode... nodes) {
    super("screenOriented", nodes);
    this.scaleToScreenPixels = scaleToScreenPixels;
  }

  public C3DScreenOriented(String name, boolean scaleToScreenPixels, C3DNode... nodes) {
    super(name, nodes);
    this.scaleToScreenPixels = scaleToScreenPixels;
  }

  public C3DScreenOriented(boolean scaleToScreenPixels, String name) {
    super(name);
    this.scaleToScreenPixels = scaleToScreenPixels;
  }

  @Override
  public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {
    matStack.getMv().pushMatrix();
    matStack.getMv().loadIdentity();

    Vector2Df size = context.getSize().getGL();
    float width = size.x();
    // Scaling the vertical range by height/width keeps units square; for an 800x600 surface aspect
    // is 0.75, so y spans -0.75..0.75.
    float aspect = size.y() / width;
    matStack.getProj().pushMatrix();
    matStack.getProj().loadIdentity();
    matStack.getProj().ortho(-1.0f, 1.0f, -aspect, aspect, -100f, 100f);

    if (scaleToScreenPixels) {
      // map one unit to one screen pixel, origin at the top left corner, y pointing down
      matStack.getMv().translate(-1, aspect, 0);
      // For width 800 the factor is 0.0025, so pixel (800, 600) maps to x = -1 + 2 = 1 and y =
      // 0.75 - 1.5 = -0.75, the bottom right corner.
      matStack.getMv().scale(2f / width, -2f / width, 1f);
    }

    return null;
  }

  @Override
  public void postRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {
    // Restores the projection and model-view pushed in preRender.
    matStack.getProj().popMatrix();
    matStack.getMv().popMatrix();
  }

}
