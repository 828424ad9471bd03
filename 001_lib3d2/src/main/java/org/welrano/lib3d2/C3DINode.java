/*
 * Internal scene graph node that keeps an array of child nodes. It pushes its content unit down to
 * the whole subtree, and it renders the children in array order between the overridable preRender
 * and postRender hooks. It also supports adding, removing and reordering children, and disposing
 * them recursively. Adding and removing assign a new array from ArrayUtilities; moveToBack
 * reorders the existing array in place.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.units.C3DSceneGraphContentUnit;
import org.welrano.util.ArrayUtilities;

/**
 * Scene graph internal node.
 */
public class C3DINode extends C3DNode
{
  /**
   * Set to null only by disposeInternal; removal and moveToBack check for that.
   */
  private C3DNode[] children;

  public C3DINode(String name, final C3DNode... nodes)
  {
    super(name);
    // The caller's varargs array is stored directly, not copied; a null array becomes the shared
    // empty array.
    this.children = nodes != null ? nodes : EMPTY_C3DNODES;
  }

  @Override
  public final void setUnit(C3DSceneGraphContentUnit unit)
  {
    super.setUnit(unit);
    for (C3DNode child : children)
    {
      // Recurses through child internal nodes, so every descendant ends up with this node's unit.
      child.setUnit(getUnit());
    }
  }

  @Override
  public final boolean isLeaf()
  {
    return false;
  }

  @Override
  public final C3DNode[] getChildren()
  {
    return children;
  }

  public final <T extends C3DNode> T add(final T node)
  {
    if (node == null)
    {
      throw new NullPointerException("node == null");
    }
    children = (C3DNode[]) ArrayUtilities.append(children, node);
    // Re-applies the unit to all children, which gives the newly appended node the unit.
    setUnit(getUnit());
    return node;
  }

  public final void add(final C3DNode... nodes)
  {
    // All nodes are checked before any is added, so a null element leaves children unchanged.
    for (C3DNode node : nodes)
    {
      if (node == null)
      {
        throw new NullPointerException("node == null");
      }
    }
    children = (C3DNode[]) ArrayUtilities.cat(children, nodes);
    setUnit(getUnit());
  }

  public final void remove(final C3DNode node)
  {
    if (children != null)
    {
      // The removed node is not disposed and keeps the unit it had.
      children = (C3DNode[]) ArrayUtilities.remove(children, node);
    }
  }

  /**
   * A node that is absent is appended; a node already at the last index is left alone, so it
   * renders last.
   */
  public final void moveToBack(C3DNode node)
  {
    if (children == null)
    {
      add(node);
    }
    else
    {
      final int curIndex = ArrayUtilities.firstIndexOf(children, node);
      if (curIndex < 0)
      {
        add(node);
      }
      else
      {
        if (curIndex != children.length - 1)
        {
          ArrayUtilities.rotateArrayRange(children, curIndex, children.length, 1);
        }
      }
    }
  }

  /**
   * Default hook returning null, which keeps the incoming state; subclasses may return a
   * replacement.
   */
  public IRenderer.IImmutableState preRender(GL4 gl, C3DContext c3dContext, MatricesStack mStack, IRenderer.IImmutableState state)
  {
    return null;
  }

  public void postRender(GL4 gl, C3DContext c3dContext, MatricesStack mStack, IRenderer.IImmutableState state)
  {
  }

  @Override
  protected void render(GL4 gl, C3DContext c3dContext, MatricesStack mStack, IRenderer.IImmutableState state)
  {
    // A non-null state from preRender is used for every child and for postRender.
    IRenderer.IImmutableState preState = preRender(gl, c3dContext, mStack, state);
    if (preState != null)
    {
      state = preState;
    }
    for (C3DNode node : children)
    {
      node.renderNode(gl, c3dContext, mStack, state);
    }
    postRender(gl, c3dContext, mStack, state);
  }

  @Override
  public String toString()
  {
    return getName();
  }

  public final int getChildrenCount()
  {
    return children.length;
  }

  public final C3DNode getChild(int i)
  {
    return children[i];
  }

  @Override
  protected void disposeInternal(GL4 gl)
  {
    // Guard makes a repeated dispose a no-op once children has been nulled.
    if (this.children == null)
    {
      return;
    }

    for (C3DNode node : children)
    {
      node.dispose(gl);
    }
    this.children = null;
  }

  /**
   * This is just like {@link #dispose()} but does <u>not</u> dispose the nodes.
   * Use with care.
   */
  public final void removeAllChildren()
  {
    // Detached children are not disposed and keep their unit.
    children = EMPTY_C3DNODES;
  }

  /**
   * Disposes all children (recursively).
   */
  public final void disposeAllChildren()
  {
    if (isDisposed())
    {
      return;
    }
    // Depth-first: leaves are disposed directly, and internal nodes dispose their own subtree
    // before themselves; the array is emptied afterwards.
    for (C3DNode child : children)
    {
      if (child.isLeaf())
      {
        child.dispose();
      }
      else
      {
        assert child instanceof C3DINode;
        ((C3DINode) child).disposeThisAndAllChildren();
      }
    }
    removeAllChildren();
  }

  /**
   * Disposes this node and all its children (recursively).
   */
  public final void disposeThisAndAllChildren()
  {
    // Children are disposed before this node, and an already disposed node is skipped.
    if (!isDisposed())
    {
      disposeAllChildren();
      dispose();
    }
  }
}
