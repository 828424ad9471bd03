package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.attrib.C3DTexture;
import org.welrano.lib3d2.misc.C3DAssets;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.C3DRotateXYZ;
import org.welrano.math.Vector2Df;

/**
 * HUD compass drawn in the lower right corner as a textured quad that turns with the camera.
 */
public class C3DCompass extends C3DLeaf {

  /**
   * Compresses the pitch: angle = -((pitch + 90) * 0.75 - 90). Pitch 0 gives 22.5 degrees; pitch
   * -90 gives 90.
   */
  private static final float SCALE_FACTOR = 0.75f;

  private static final int COMPASS_SIZE = 64 * C3DText.getFontSizeFactor();

  private C3DTexture texture = null;

  public C3DCompass() {
    super("compass");
  }

  @Override
  protected void render(GL4 gl, C3DContext context, MatricesStack stack, IRenderer.IImmutableState iState) {
    C3DCameras.Camera cam = context.getCamera();

    // Hide the compass when the camera pitch exceeds the limit
    if (cam.getRotate().x() > 30.000004f) {
      return;
    }

    // Lazy init of the compass texture
    if (texture == null) {
      // Built on the first visible frame; disposeInternal sets it back to null so it is rebuilt
      // afterwards.
      texture = new C3DTexture("compass", C3DAssets.Frames.COMPASS.getGLTexture());
      C3DQuad quad = new C3DQuad(new float[][] { { -1.0f, 0.0f, +1.0f }, { +1.0f, 0.0f, +1.0f },
          { +1.0f, 0.0f, -1.0f }, { -1.0f, 0.0f, -1.0f }, }, false);
      quad.setBlendingOverride(true);
      texture.add(quad);
    }

    // Stuff for positioning
    Vector2Df screenSize = context.getSize().getGL();
    // Despite its name this holds the screen width; pixel sizes are divided by it.
    final float reciprocalWidth = screenSize.x();
    final float aspect = screenSize.y() / reciprocalWidth;
    // Compass size as a fraction of the width, e.g. 64 / 800 = 0.08 with a font factor of 1.
    float wx = (float) COMPASS_SIZE / reciprocalWidth;

    // Camera rotation angles
    C3DRotateXYZ rotate = context.getCamera().getRotate();

    // Disable depth test and set UI mode
    IRenderer.IImmutableState ims = context.getRenderer().setUiMode(iState, IRenderer.Mode.M_TEXTURED);
    // With depth testing off, the compass draws over the scene.
    ims = context.getRenderer().setUnitOff(ims, IRenderer.UnitOff.DEPTH_TEST);

    // Recolor with white
    final C3DColor reco = new C3DColor(C3DColor.WHITE, 1.0f);
    // Child 0 is the quad added during lazy init.
    C3DQuad iquad = (C3DQuad) texture.getChild(0);
    iquad.setColor(reco);

    // Move to the lower right corner
    stack.getMv().translate(1.0f - 1.2f * wx - (2.0f * C3DHeadup.MARGIN / reciprocalWidth),
        -aspect + 1.2f * wx + 2.0f * C3DHeadup.MARGIN / reciprocalWidth, 10.0f);

    // If we have an InfoDisplay we have to shift up enough space to make room for it
    if (cam.showInfoDisplay()) {
      stack.getMv().translate(0.0f, 2 * C3DHeadup.LINE_HEIGHT / reciprocalWidth, 0.0f);
    }

    // Scale to the compass size
    stack.getMv().scale(1.2f * wx, 1.2f * wx, 1.2f * wx);

    // Rotate into the current map plane using the SCALE_FACTOR to compensate for the pitch
    stack.getMv().rotate(-((rotate.x() + 90) * SCALE_FACTOR - 90), 1, 0, 0);

    // Rotate into the current map heading
    stack.getMv().rotate(-rotate.y(), 0, 1, 0);

    // Apply the camera roll
    stack.getMv().rotate(-rotate.z(), 0, 0, 1);

    texture.renderNode(gl, context, stack, ims);
  }

  @Override
  public C3DBoundingBox getLocalBoundingBox() {
    return null;
  }

  @Override
  protected void disposeInternal(GL4 gl) {
    if (texture != null) texture.dispose(gl);
    // Reset so a later render rebuilds the texture.
    texture = null;
  }
}
