/*
 * Keeps a scene root as the only child of an internal render root, and draws that tree once per
 * render content the core asks for, changing renderer state to suit each pass. It also walks the
 * tree to cache, per node, a matrix from node coordinates to render coordinates. That matrix is
 * the product of every transformation node on the path from the render root.
 * resetRenderMatrixCache only raises a flag; the cache is rebuilt at the next
 * getRenderCoordinateBoundingBox call, and toRenderCoordinates reads whatever is cached then.
 */
package org.welrano.lib3d2.units;

import com.esri.renderer.IRenderer;
import com.esri.renderer.RendererHelper;
import com.esri.renderer.tools.MatricesStack;

import java.util.EnumSet;
import java.util.WeakHashMap;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.trans.IC3DTransformation;
import org.welrano.math.Matrix4x4f;
import org.welrano.util.TextUtilities;

public class C3DSceneGraphContentUnit extends C3DAbstractContentUnit {

  /**
   * The render root is created here, so setSceneRoot can add to it from the constructor; the scene
   * root starts null.
   */
  private C3DINode sceneRoot, renderRoot = new C3DINode("renderRoot");
  /**
   * Shared start matrix for the walk and fallback for uncached nodes; the walk copies before
   * multiplying, so this instance is never changed by it.
   */
  private final Matrix4x4f identity = Matrix4x4f.identity();

  public C3DSceneGraphContentUnit(C3DRenderCore renderCore, C3DINode sceneRoot) {
    this("SceneGraphUnit()", renderCore, sceneRoot,
      RenderContent.OPAQUE, RenderContent.WIREFRAME, RenderContent.TRANSPARENT, RenderContent.ATTRIBUTES, RenderContent.OVERLAY, RenderContent.BOUNDING_BOXES);
  }
  
  public C3DSceneGraphContentUnit(String label, C3DRenderCore renderCore, C3DINode sceneRoot, RenderContent content0, RenderContent ... moreRenderContents) {
    super(renderCore, label, content0, moreRenderContents);
    // Because the field is still null, passing a null root here does nothing and the label stays
    // as given.
    setSceneRoot(sceneRoot);
  }

  @Override
  public void dispose() {
    setRenderRoot(null);
  }

  private String getLabelFromSceneRoot() {
    return new StringBuilder("SceneGraphUnit(").append((sceneRoot != null) ? sceneRoot.getName() : "").append(")").toString();
  }

  public void removeSceneRoot() {
    // Detaches without disposing; the label then becomes "SceneGraphUnit()".
    renderRoot.remove(sceneRoot);
    sceneRoot = null;
    setLabel(getLabelFromSceneRoot());
  }

  public void setSceneRoot(C3DINode sceneRoot) {
    // Compares by reference, so setting the same root again keeps it and its children undisposed.
    if (this.sceneRoot != sceneRoot) {
      // Disposes the previous scene root and any other render-root children before attaching the
      // new one.
      renderRoot.disposeAllChildren();
      this.sceneRoot = sceneRoot;
      renderRoot.add(sceneRoot);
      renderRoot.setUnit(this);
      setLabel(getLabelFromSceneRoot());
    }
  }

  @Override
  public void renderContent(RenderContent content, GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState state) {
    IRenderer.Mode uiMode = context.getRenderer().getUiMode(state);
    switch (content) {
      case OPAQUE:
        // Not rendering scene root nodes in wireframe mode, all scene shapes are rendered in wireframe.
        if (uiMode == IRenderer.Mode.M_WIREFRAME) return;
        state = setupMode(gl, context, uiMode, state);
        renderRoot.renderNode(gl, context, matricesStack, state);
        break;

      case WIREFRAME:
        // Drawn when the UI is in wireframe mode or when wireframe is overlaid on shaded output;
        // the state is forced to wireframe either way.
        if (uiMode != IRenderer.Mode.M_WIREFRAME && !context.hasWireframeOnShaded()) return;
        state = setupMode(gl, context, IRenderer.Mode.M_WIREFRAME, state);
        renderRoot.renderNode(gl, context, matricesStack, state);
        break;

      case TRANSPARENT:
        state = setupMode(gl, context, uiMode, state);
        renderRoot.renderNode(gl, context, matricesStack, state);
        break;

      case ATTRIBUTES:
        C3DRenderCore core = context.getRenderCore();
        // Attribute rendering is skipped while the shadow-mapping effect unit is current.
        if (core.getCurrentRenderEffectUnit() instanceof C3DShadowMappingEffectUnit) return;
        
        RendererHelper.ParameterHelper params = new RendererHelper.ParameterHelper();
        // -1 disables the opacity map lookup, and white diffuse leaves attribute colours
        // unchanged.
        params.uniform1i("opacityMapUV", -1);
        params.uniform4f("diffuseMat", 1.0f, 1.0f, 1.0f, 1.0f);
        state = context.getRenderer().setUniforms(state, params);
        
        renderRoot.renderNode(gl, context, matricesStack, state);
        break;

      case BOUNDING_BOXES:
        renderBoundingBoxes(renderRoot, gl, context, matricesStack, state);
        break;

      case OVERLAY:
        // ALWAYS makes overlay content pass the depth test, so it appears in front of the scene.
        state = context.getRenderer().setDepthFunc(state, IRenderer.DepthFunc.ALWAYS);
        renderRoot.renderNode(gl, context, matricesStack, state);
        break;

      default:
      // NOP for all others
    }
  }

  /**
   * Sets the UI mode only when it differs, then applies line shader and wireframe colour, or
   * object colour for shaded and textured; other modes only get the mode change.
   */
  public static IRenderer.IImmutableState setupMode(GL4 gl, C3DContext context, IRenderer.Mode mode, IRenderer.IImmutableState state) {
    if (context.getRenderer().getUiMode(state) != mode) {
      state = context.getRenderer().setUiMode(state, mode);
    }

    switch (mode) {
      case M_WIREFRAME:
        state = context.setThickLinesShader(gl, state, context.lineWidth, false);
        state = context.wireframeColor.iStateColor3(context.getRenderer(), state);
        break;

      case M_SHADED:
        state = context.objectColor.iStateColor3(context.getRenderer(), state);
        break;

      case M_TEXTURED:
        state = context.objectColor.iStateColor3(context.getRenderer(), state);
        break;
    }
    return state;
  }

  private static void renderBoundingBoxes(C3DINode node, GL4 gl, C3DContext context, MatricesStack matricesStack, IRenderer.IImmutableState state) {
    // preRender and postRender bracket the children so each node's state, such as a transform,
    // applies to the boxes below it.
    node.preRender(gl, context, matricesStack, state);
    for (C3DNode x : node.getChildren()) {
      if (x.isLeaf()) {
        assert x instanceof C3DLeaf;
        C3DLeaf leaf = (C3DLeaf) x;
        C3DBoundingBox box = leaf.getLocalBoundingBox();
        if (box != null) {
          // The box node is built, drawn and disposed on every call, so no box geometry outlives
          // the frame.
          C3DNode bbNode = box.getC3DNode();
          bbNode.renderNode(gl, context, matricesStack, state);
          box.disposeC3DNode();
        }
      } else {
        assert x instanceof C3DINode;
        C3DINode c3dNode = (C3DINode) x;
        renderBoundingBoxes(c3dNode, gl, context, matricesStack, state);
      }
    }
    node.postRender(gl, context, matricesStack, state);
  }

  public C3DINode getSceneRoot() {
    return sceneRoot;
  }
  /**
   * Weak keys let nodes removed from the tree be collected without clearing the cache.
   */
  private WeakHashMap<C3DNode, Matrix4x4f> node2render = new WeakHashMap<>();
  /**
   * False at start, so until a reset is requested the map stays empty and every lookup yields
   * identity.
   */
  private boolean resetNode2render;

  private final void recalcRenderCoordinateMatrices() {
    node2render = new WeakHashMap<>();
    recalcRenderCoordinateMatrices(getRenderRoot(), identity);
  }

  public final void resetRenderMatrixCache() {
    resetNode2render = true;
  }

  private final void recalcRenderCoordinateMatrices(C3DNode node, Matrix4x4f pfm) {
    if (node == null) {
      return;
    }
    // Only transformation nodes get a new matrix; other nodes share their parent's instance.
    // Example: root gives I, transform node T gives T, its leaf child T, and a nested transform U
    // gives T·U.
    if (node instanceof IC3DTransformation) {
      pfm = pfm.copy();
      IC3DTransformation trans = (IC3DTransformation) node;
      trans.setupMatrix();
      pfm.multiply(trans.getTransform());
    }
    node2render.put(node, pfm);
    C3DNode[] children = node.getChildren();
    for (C3DNode child : children) {
      recalcRenderCoordinateMatrices(child, pfm);
    }
  }

  private Matrix4x4f getRenderCoordinateTransMatrix(C3DNode node) {
    // Nodes never walked, or added after the last rebuild, fall back to identity.
    Matrix4x4f fm = node2render.get(node);
    if (fm == null) {
      fm = identity;
    }
    return fm;
  }

  public void toRenderCoordinates(C3DNode nodeThatKnowsItsCoordinates, final float[] sceneIn, final float[] resultOut) {
    Matrix4x4f fm = getRenderCoordinateTransMatrix(nodeThatKnowsItsCoordinates);
    fm.multiply3(sceneIn, resultOut);
  }

  public C3DBoundingBox getRenderCoordinateBoundingBox(C3DNode node) {
    // Checked on each recursive call, but cleared after the first, so the tree is walked once per
    // reset.
    if (resetNode2render) {
      recalcRenderCoordinateMatrices();
      resetNode2render = false;
    }
    C3DBoundingBox box = new C3DBoundingBox();
    // A null node yields an empty box rather than failing.
    if (node == null) {
      return box;
    }

    if (!node.isLeaf()) {
      assert node instanceof C3DINode;
      // An inner node's box is the union of its children's boxes, already in render coordinates.
      for (C3DNode childNode : node.getChildren()) {
        box.add(getRenderCoordinateBoundingBox(childNode));
      }
    } else {
      assert node instanceof C3DLeaf;
      C3DLeaf leaf = (C3DLeaf) node;
      C3DBoundingBox leafBox = leaf.getLocalBoundingBox();
      // A missing or invalid leaf box leaves the result empty, so it does not widen the parent's
      // union.
      if (leafBox != null && leafBox.isValid()) {
        box.set(leafBox);
        box.multiply(getRenderCoordinateTransMatrix(node));
      }
    }
    return box;
  }

  public void setRenderRoot(C3DINode newRoot) {
    if (renderRoot != null) {
      // The old root is disposed before the new one is stored.
      renderRoot.dispose();
    }
    if (newRoot != null) {
      newRoot.setUnit(this);
    }
    renderRoot = newRoot;
  }

  public C3DINode getRenderRoot() {
    return renderRoot;
  }

  @Override
  public int getFaceCount() {
    // TODO: we must scan the tree.
    return 0;
  }

  @Override
  public int getSelectedFaceCount() {
    // TODO: we must scan the tree.
    return 0;
  }

  public C3DRenderCore getRenderCore() {
    return core;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(getClass().getName());
    dumpSceneGraph(sb, renderRoot, "");
    return sb.toString();
  }

  /**
   * Writes one line per node, indented by one space per depth; any exception is appended as text
   * so toString still returns.
   */
  private void dumpSceneGraph(StringBuilder sb, C3DNode node, String indent) {
    try {
      sb.append('\n');
      sb.append(indent);
      sb.append(node.getName());
      if (!node.isLeaf()) {
        indent += " ";
        for (C3DNode n : node.getChildren()) {
          dumpSceneGraph(sb, n, indent);
        }
      }
    } catch (Throwable ex) {
      sb.append(TextUtilities.toString(ex));
    }
  }

  public void setSupportedContent(RenderContent content0, RenderContent... moreRenderContents) {
    // Replaces the whole set of supported contents rather than adding to it.
    this.supportedRenderContents = EnumSet.of(content0, moreRenderContents);
  }
}
