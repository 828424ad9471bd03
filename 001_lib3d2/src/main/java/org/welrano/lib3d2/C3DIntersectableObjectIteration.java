/*
 * Iterable view over a collection of scene objects that yields only those implementing
 * IC3DIntersectableObject and skips the others. It also creates RefLists typed to that interface.
 */
package org.welrano.lib3d2;

import java.util.Collection;
import java.util.Iterator;

import org.welrano.collections.RefList;

public final class C3DIntersectableObjectIteration extends AbstractC3DObjectIteration<IC3DIntersectableObject>
{
  /**
   * Iterator will skip all non {@link IC3DIntersectableObject} objects.
   *
   * @param col the objects to iterate over
   */
  public C3DIntersectableObjectIteration(Collection<? extends IC3DObject> col)
  {
    super(col);
  }

  @Override
  public Iterator<IC3DIntersectableObject> iterator()
  {
    return new FilteringIterator<IC3DIntersectableObject>(this.source)
    {
      @Override
      protected final IC3DIntersectableObject findNext()
      {
        // Consumes and discards non-matching objects; returns null once the source is exhausted.
        while (this.source.hasNext())
        {
          Object o = this.source.next();
          if (o instanceof IC3DIntersectableObject)
          {
            return (IC3DIntersectableObject) o;
          }
        }
        return null;
      }
    };
  }

  @Override
  @SuppressWarnings("unchecked")
  public RefList<IC3DIntersectableObject> newRefList(int cap)
  {
    // The RefList receives the element class explicitly because the generic type is not available
    // at runtime.
    return new RefList(IC3DIntersectableObject.class, cap);
  }
}
