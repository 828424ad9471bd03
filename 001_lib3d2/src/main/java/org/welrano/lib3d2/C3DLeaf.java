/*
 * Base for scene-graph nodes without children: leaf, no children, zero faces, and a local bounding
 * box that subclasses supply.
 */
package org.welrano.lib3d2;

public abstract class C3DLeaf extends C3DNode implements IC3DObject
{
  public C3DLeaf(String name)
  {
    super(name);
  }

  @Override
  public final boolean isLeaf()
  {
    return true;
  }

  @Override
  public final C3DNode[] getChildren()
  {
    return EMPTY_C3DNODES;
  }

  @Override
  public int getFaceCount()
  {
    return 0;
  }

  public abstract C3DBoundingBox getLocalBoundingBox();

}
