/*
 * Draws a bounding box in red, either as its twelve edges or as six solid faces, from the eight
 * corners the box reports. buildVboInternal fills the single vertex buffer and records the
 * matching primitive in drawMode, which renderInternal passes to the draw call, so drawing only
 * makes sense after a build. The wireframe flag is read only during that build.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.misc.C3DDisplayList;
import org.welrano.math.Vector3Df;

public class C3DBoundingBoxNode extends C3DDisplayList {

  /**
   * Sole buffer for both modes; it is released in disposeInternal.
   */
  private C3DVboBuilder vboBuilder = new C3DVboBuilder();
  /**
   * Set by buildVboInternal to GL_LINES or GL_TRIANGLES to match what was written to vboBuilder.
   */
  int drawMode;

  @Override
  protected void renderInternal(GL4 gl4, C3DContext context, MatricesStack stack,
    IRenderer.IImmutableState state) {
    vboBuilder.draw(gl4, context, state, stack, drawMode);
  }

  private C3DBoundingBox bb;
  private boolean wireframe;

  public C3DBoundingBoxNode(C3DBoundingBox bb) {
    super("boundingBox");
    this.bb = bb;
  }

  public C3DBoundingBoxNode(C3DBoundingBox bb, boolean wireframe) {
    super("boundingBox");
    this.bb = bb;
    this.wireframe = wireframe;
  }
  
  @Override
  protected void buildVboInternal() {
    Vector3Df[] v = bb.getVertices();
    // The colour is baked into the builder before the update begins, so every vertex written below
    // takes red.
    C3DColor.RED.bakeColor(vboBuilder);
    if (wireframe) {
      // Twenty-four vertices as twelve pairs: corners 0 to 3 form one loop, 4 to 7 the other, and
      // the last four pairs join corner i to corner i+4.
      vboBuilder.beginUpdate(); {
        vboBuilder.vertex(v[0].c);
        vboBuilder.vertex(v[1].c);

        vboBuilder.vertex(v[1].c);
        vboBuilder.vertex(v[2].c);

        vboBuilder.vertex(v[2].c);
        vboBuilder.vertex(v[3].c);

        vboBuilder.vertex(v[3].c);
        vboBuilder.vertex(v[0].c);

        vboBuilder.vertex(v[4].c);
        vboBuilder.vertex(v[5].c);

        vboBuilder.vertex(v[5].c);
        vboBuilder.vertex(v[6].c);

        vboBuilder.vertex(v[6].c);
        vboBuilder.vertex(v[7].c);

        vboBuilder.vertex(v[7].c);
        vboBuilder.vertex(v[4].c);

        vboBuilder.vertex(v[0].c);
        vboBuilder.vertex(v[4].c);

        vboBuilder.vertex(v[1].c);
        vboBuilder.vertex(v[5].c);

        vboBuilder.vertex(v[2].c);
        vboBuilder.vertex(v[6].c);

        vboBuilder.vertex(v[3].c);
        vboBuilder.vertex(v[7].c);
      } vboBuilder.endUpdate();
      drawMode = GL4.GL_LINES;
    } else {
      vboBuilder.beginUpdate(); {
        // Each run of four vertices is a quad that the builder splits into triangles, giving six
        // faces of two triangles each for GL_TRIANGLES.
        vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
        vboBuilder.vertex(v[0].c);
        vboBuilder.vertex(v[1].c);
        vboBuilder.vertex(v[2].c);
        vboBuilder.vertex(v[3].c);

        vboBuilder.vertex(v[7].c);
        vboBuilder.vertex(v[6].c);
        vboBuilder.vertex(v[5].c);
        vboBuilder.vertex(v[4].c);

        vboBuilder.vertex(v[0].c);
        vboBuilder.vertex(v[3].c);
        vboBuilder.vertex(v[7].c);
        vboBuilder.vertex(v[4].c);

        vboBuilder.vertex(v[1].c);
        vboBuilder.vertex(v[5].c);
        vboBuilder.vertex(v[6].c);
        vboBuilder.vertex(v[2].c);

        vboBuilder.vertex(v[0].c);
        vboBuilder.vertex(v[4].c);
        vboBuilder.vertex(v[5].c);
        vboBuilder.vertex(v[1].c);

        vboBuilder.vertex(v[3].c);
        vboBuilder.vertex(v[2].c);
        vboBuilder.vertex(v[6].c);
        vboBuilder.vertex(v[7].c);
      } vboBuilder.endUpdate();
      drawMode = GL4.GL_TRIANGLES;
    }
  }

  @Override
  public int getFaceCount() {
    // Fixed at six, the box's face count, whichever mode was built.
    return 6;
  }

  @Override
  public C3DBoundingBox getLocalBoundingBox() {
    return bb;
  }

  public void setWireframe() {
    // Only changes what the next buildVboInternal writes; a buffer already built keeps its mode.
    wireframe = true;
  }

  @Override
  protected void disposeInternal(GL4 gl) {
    vboBuilder.dispose(gl);
  }
}
