/*
 * Gives child nodes pixel coordinates over the viewport. preRender pushes and clears the
 * model-view and projection matrices. It then loads an orthographic projection with x running
 * 0..width to the right and y running 0..height downward from the top left. postRender pops both,
 * so the two calls must be paired.
 */
package org.welrano.lib3d2.trans;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.math.Vector2Df;

public class C3DViewportOriented extends C3DINode {

  public C3DViewportOriented(C3DNode... nodes) {
    super("viewportOriented", nodes);
  }

  public C3DViewportOriented(String name, C3DNode... nodes) {
    super(name, nodes);
  }

  public C3DViewportOriented(String name) {
    super(name);
  }

  @Override
  public IRenderer.IImmutableState preRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {

    Vector2Df size = context.getSize().getGL();

    matStack.getMv().pushMatrix();
    matStack.getMv().loadIdentity();

    matStack.getProj().pushMatrix();
    matStack.getProj().loadIdentity();
    // The bottom and top arguments are swapped (height, 0), which flips y; in an 800x600 viewport
    // point (400, 300) is the centre.
    matStack.getProj().ortho(0, size.x(), size.y(), 0, -100f, 100f);

    return null;
  }

  @Override
  public void postRender(GL4 gl, C3DContext context, MatricesStack matStack,
      IRenderer.IImmutableState renderInfoState) {
    // Pops the model-view and projection stacks that preRender pushed.
    matStack.getMv().popMatrix();
    matStack.getProj().popMatrix();
  }

}
