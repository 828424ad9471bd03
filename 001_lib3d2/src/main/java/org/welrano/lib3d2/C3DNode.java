/*
 * Abstract scene-graph node with a name, a render switch, an optional content unit that supplies
 * its bounding box, and a two-stage dispose. Inner nodes and leaves share the recursive leaf
 * search and tree printing, which walk children through getChildren or C3DINode. Rendering goes
 * through renderNode, which skips render when the node is switched off.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.HashMap;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.units.C3DSceneGraphContentUnit;
import org.welrano.rcp.IDisposable;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.model.WorkbenchAdapter;

public abstract class C3DNode implements IC3DDisposable, IDisposable, IAdaptable
{
  /**
   * Lets workbench trees (the OBJ editor's outline) show nodes: children as children, name as label.
   */
  private static final WorkbenchAdapter WORKBENCH_ADAPTER = new WorkbenchAdapter() {
    @Override
    public Object[] getChildren(Object o) { return ((C3DNode) o).getChildren(); }
    @Override
    public String getLabel(Object o) { return ((C3DNode) o).getName(); }
  };

  @Override
  public <T> T getAdapter(Class<T> adapter)
  {
    // Any other adapter type gives null.
    return adapter == IWorkbenchAdapter.class ? adapter.cast(WORKBENCH_ADAPTER) : null;
  }

  protected final static C3DNode[] EMPTY_C3DNODES = new C3DNode[0];

  private boolean disposed;

  private boolean tryDisposed;
  private String name;
  protected boolean enableRender = true;
  private C3DSceneGraphContentUnit unit;

  public final static boolean DBG_LEAKS = false;
  private static HashMap<C3DNode, String> dbgLeaksObject = null;


  protected C3DNode(String name)
  {
    this.name = name;
    registerForLeaks(this);
  }

  public abstract boolean isLeaf();

  public abstract C3DNode[] getChildren();

  /**
   * Detaches the unit and marks the node as disposed before handing it to the utility, so
   * isDisposed is already true then.
   */
  public void dispose()
  {
    unit = null;
    tryDisposed = true;
    C3DUtilities.tryDispose(this);
  }

  @Override
  public final void dispose(final GL4 gl)
  {
    // Guards disposeInternal so it runs at most once, however often this is called.
    if (disposed)
      return;

    disposed = true;
    disposeInternal(gl);
    unregisterForLeaks(this);
  }

  protected abstract void disposeInternal(final GL4 gl);

  public final boolean isDisposed()
  {
    return disposed || tryDisposed;
  }

  public final String getName()
  {
    return name;
  }

  public final void setName(final String name)
  {
    this.name = name;
  }

  public final C3DSceneGraphContentUnit getUnit()
  {
    return unit;
  }

	public void setUnit(C3DSceneGraphContentUnit unit)
	{
		// A null unit leaves the current unit in place.
		if (unit == null)
		{
			return;
		}

		// Clears the unit's render matrix cache before this node is attached to it.
		unit.resetRenderMatrixCache();
		this.unit = unit;
	}


  public final C3DBoundingBox getBoundingBox()
  {
    if (unit == null)
    {
      // With no unit, a new default box is returned on each call.
      return new C3DBoundingBox();
    }
    else
    {
      return unit.getRenderCoordinateBoundingBox(this);
    }
  }

  public final void enableRendering(boolean enable)
  {
    this.enableRender = enable;
  }

  public final void renderNode(final GL4 gl, final C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState renderState)
  {
    if (this.enableRender == true)
    {
      render(gl, ctx, matrices, renderState);
    }
  }

  protected abstract void render(final GL4 gl, final C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState renderState);

  /**
   * Depth-first search that appends the leaves to the given collection and returns that same
   * collection. A leaf must implement IC3DObject for the cast to work.
   */
  public final Collection<IC3DObject> deepFindLeafs(Collection<IC3DObject> list)
  {
    if (!isLeaf())
    {
      for (C3DNode node : getChildren())
      {
        node.deepFindLeafs(list);
      }
    }
    else
    {
      list.add((IC3DObject) this);
    }

    return list;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName() + ":" + name;
  }

  private static void registerForLeaks(final C3DNode node)
  {
  }

  private static void unregisterForLeaks(final C3DNode node)
  {
  }

  public static void dumpLeaksToFile(final Writer writer) throws IOException
  {
  }


  public String treeToString()
  {
    StringBuilder sb = new StringBuilder();
    treeToStringRecr(true, this, sb, "");
    return sb.toString();
  }

  /**
   * Writes one line per node: the prefix, then "+-", then '+' for inner nodes or '-' for leaves,
   * then the name, with "L" after leaves. Children are indented with "  " under a last sibling and
   * "| " otherwise.
   */
  private static void treeToStringRecr( final boolean isLast, final C3DNode node, final StringBuilder sb, final String prefix)
  {
    // add to string
    sb.append(prefix)
      .append("+-")
      .append(node.isLeaf()?'-':'+')
      .append(node.getName());

    if (node.isLeaf())
    {
      sb.append("L");
    }

    sb.append('\n');

    // Only C3DINode children are descended into; any other non-leaf node is printed without its
    // children.
    if ((node instanceof C3DINode) == false)
    {
      return;
    }

    final C3DINode inner = (C3DINode) node;
    // add child branches with new prefix
    final String prefixLong = prefix + (isLast ? "  " : "| ");

    final int numSubDir = inner.getChildrenCount();
    for (int i = 0; i < numSubDir; ++i)
    {
      C3DNode child = inner.getChild(i);
      treeToStringRecr((i == (numSubDir - 1)), child, sb, prefixLong);
    }
  }


}
