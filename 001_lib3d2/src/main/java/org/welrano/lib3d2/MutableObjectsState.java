/*
 * Undoable transform operation that snapshots the vertices and handles of a set of mutable objects
 * into flat float arrays. undo writes the start snapshot back into the objects, and dodo writes
 * the current arrays. init flattens the objects after dropping sub objects of composites, and
 * records where each object's vertices and each handle object's handles begin. Callers edit the
 * current arrays, then run dodo. relocateInner shifts both vertex snapshots together, and
 * per-object centroids come from the start snapshot.
 */
package org.welrano.lib3d2;

import java.util.Collection;

import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DCenterOfMassProvider;
import org.welrano.math.GeometryUtilities;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.operations.OperationManager;
import org.welrano.util.ArrayUtilities;

public class MutableObjectsState extends ShapeOperation {

  private IC3DMutableObject[] boundObjects;

  /**
   * Prefix sums of float counts: offsets[i] is where object i starts in the vertex arrays, and
   * offsets[i+1] is where it ends. For example, a 2-vertex and a 3-vertex object give {0, 6, 15}.
   */
  private int[] offsets;

  private float[] startVertices;

  private float[] currentVertices;

  /**
   * Start index in the handle arrays for each bound IC3DHandleObject, in bound order; other
   * objects get no entry.
   */
  private int[] handleOffsets;

  private float[] startHandles;

  private float[] currentHandles;

  private Vector3Df fallbackOrigin;

  public MutableObjectsState(Collection<? extends IC3DMutableObject> _objects) {
    super(null, I18N.TRANSFORM.value());
    init(_objects, false);
  }

  /**
   * @effects initialized this object by gathering all relevant data from the supplied input objects
   * @param _objects
   *        the objects to bind; sub objects of composites are removed from it
   * @param _skip_start_VX_copy
   *        if true, the start vertices and handles are left unchanged
   */
  public void init(final Collection<? extends IC3DMutableObject> _objects, final boolean _skip_start_VX_copy) {
    boundObjects = _objects.toArray(new IC3DMutableObject[_objects.size()]);
    // Sized before sub objects are removed, so it may be longer than the final object array. Entry
    // 0 stays 0, and only entries up to the final object count are filled.
    offsets = new int[boundObjects.length + 1];
    boolean recollect = false;
    // Removes, recursively, every composite's sub objects from the caller's collection, which is
    // mutated. If anything was removed, the array is rebuilt from the smaller collection.
    for (IC3DMutableObject o : boundObjects) {
      recollect |= removeSubObjects(o, _objects);
    }
    if (recollect) {
      boundObjects = _objects.toArray(new IC3DMutableObject[_objects.size()]);
    }
    int numVX = 0;
    for (IC3DMutableObject o : boundObjects) {
      numVX += o.getVertexCount();
    }
    currentVertices = new float[numVX * 3];
    int vxc = 0;
    int offIdx = 0;
    // Copies each object's vertices back to back. vxc advances 3 floats per vertex, and its value
    // after each object becomes that object's end offset.
    for (IC3DMutableObject object : boundObjects) {
      object.copyVertices(currentVertices, vxc);
      vxc += object.getVertexCount() * 3;
      offsets[++offIdx] = vxc;
    }
    // The origin comes from the first bound object, and its offset is written into the inherited
    // offset field.
    origin = getObjectsOrigin();
    if (origin != null) {
      origin.getOffset(offset);
    }

    // When skipping, startVertices keeps its earlier contents, which line up with the offsets only
    // if the vertex layout is unchanged.
    if (!_skip_start_VX_copy) {
      startVertices = currentVertices.clone();
    }
    // The first pass counts handle objects and total handle floats to size the arrays. The second
    // pass fills them, flattening each object's handles in order.
    int numHandles = 0;
    int hndVX = 0;
    for (IC3DMutableObject o : boundObjects) {
      if (o instanceof IC3DHandleObject) {
        float[][] hand = ((IC3DHandleObject) o).getHandles();
        numHandles++;
        for (float[] h : hand) {
          hndVX += h.length;
        }
      }
    }
    currentHandles = new float[hndVX];
    handleOffsets = new int[numHandles];
    hndVX = 0;
    int offIdy = 0;
    for (IC3DMutableObject o : boundObjects) {
      if (o instanceof IC3DHandleObject) {
        handleOffsets[offIdy] = hndVX;
        final float[][] hand = ((IC3DHandleObject) o).getHandles();
        for (float[] h : hand) {
          for (int i = 0; i < h.length; i++, hndVX++) {
            currentHandles[hndVX] = h[i];
          }
        }
        offIdy++;
      }
    }
    if (!_skip_start_VX_copy) {
      startHandles = currentHandles.clone();
    }
  }

  public IC3DMutableObject[] getBoundObjects() {
    return boundObjects;
  }

  public float[] getStartVertices() {
    return startVertices;
  }

  public float[] getCurrentVertices() {
    return currentVertices;
  }

  /**
   * Writes each object's slice back at its recorded offset. The handle index advances only on
   * handle objects, matching the order init used.
   */
  private void updateObjects(float[] vertices, float[] handles) {
    int offIdx = 0;
    int offIdy = 0;
    for (IC3DMutableObject object : boundObjects) {
      object.updateVertices(vertices, offsets[offIdx++]);
      if (object instanceof IC3DHandleObject) {
        ((IC3DHandleObject) object).updateHandles(handles, handleOffsets[offIdy]);
        offIdy++;
      }
    }
  }

  /**
   * Null when no objects are bound or the first is null.
   */
  private C3DOrigin<?> getObjectsOrigin() {
    return boundObjects == null ? null : boundObjects.length == 0 ? null : boundObjects[0] == null ? null : boundObjects[0]
        .getOrigin();
  }

  public static void relocateMutables(Collection<? extends IC3DMutableObject> _objects, double ox, double oy, double oz) {
    for (IC3DMutableObject o : _objects) {
      o.relocate(ox, oy, oz);
    }
  }

  /**
   * Walks sub objects from the last index down, recursing so descendants of nested composites are
   * removed too. Returns true if anything was removed.
   */
  private boolean removeSubObjects(IC3DMutableObject o, final Collection<? extends IC3DMutableObject> _objects) {
    boolean recollect = false;
    if (o instanceof IC3DCompositeObject) {
      IC3DCompositeObject c = (IC3DCompositeObject) o;
      int count = c.getSubObjectCount();
      while (--count >= 0) {
        IC3DMutableObject s = c.getSubObject(count);
        recollect |= _objects.remove(s);
        recollect |= removeSubObjects(s, _objects);
      }
    }
    return recollect;
  }

  /**
   * Adds the shift to each x, y, z triple in place, after narrowing it to float. For example,
   * {1,2,3} shifted by (1,1,1) becomes {2,3,4}. The length must be a multiple of 3.
   */
  public static void relocateVertices(final float[] _vertices, final double _x, final double _y, final double _z) {
    float dx = (float) _x;
    float dy = (float) _y;
    float dz = (float) _z;
    for (int i = 0; i < _vertices.length; i++) {
      _vertices[i++] += dx;
      _vertices[i++] += dy;
      _vertices[i] += dz;
    }
  }

  @Override
  public void dodo() {
    updateObjects(currentVertices, currentHandles);
  }

  @Override
  public void undo() {
    updateObjects(startVertices, startHandles);
  }

  /**
   * Shifts both vertex snapshots by the same amount, so undo and redo stay consistent after
   * relocation.
   */
  @Override
  protected void relocateInner(OperationManager.OP _op, double _x, double _y, double _z) {
    relocateVertices(startVertices, _x, _y, _z);
    relocateVertices(currentVertices, _x, _y, _z);
  }

  public float[] getStartHandles() {
    return startHandles;
  }

  public float[] getCurrentHandles() {
    return currentHandles;
  }

  /**
   * Prefers the object's own centre of mass. Otherwise a bound object uses its start-snapshot
   * slice. An unbound object has its current vertices copied fresh and averaged.
   */
  public Vector3Df getCentroid(IC3DMutableObject o) {
    if (o instanceof IC3DCenterOfMassProvider) {
      return ((Vector3D) ((IC3DCenterOfMassProvider) o).getCenterOfMassAndArea().left).toVector3Df();
    }
    int pos = ArrayUtilities.firstIndexOf(getBoundObjects(), o);
    if (pos >= 0) {
      return getCentroid(pos);
    }
    Vector3Df cent = new Vector3Df();
    float[] vx = new float[o.getVertexCount() * 3];
    o.copyVertices(vx, 0);
    GeometryUtilities.centroid3D(vx, 0, vx.length, cent.c);
    return cent;
  }

  /**
   * Reads the slice from offsets[objIdx] to offsets[objIdx+1] of the start vertices, so the result
   * reflects positions before the current edit.
   */
  public Vector3Df getCentroid(int objIdx) {
    if (boundObjects[objIdx] instanceof IC3DCenterOfMassProvider) {
      return ((Vector3D) ((IC3DCenterOfMassProvider) boundObjects[objIdx]).getCenterOfMassAndArea().left).toVector3Df();
    }
    Vector3Df cent = new Vector3Df();
    GeometryUtilities.centroid3D(startVertices, offsets[objIdx], offsets[objIdx + 1], cent.c);
    return cent;
  }

  /**
   * Unweighted mean of the per-object centroids; centroids (0,0,0) and (2,0,0) give (1,0,0)
   * whatever their vertex counts. With no bound objects, the fresh vector is returned unchanged.
   */
  public Vector3Df getCentroid() {
    Vector3Df cent = new Vector3Df();
    int size = getBoundObjects().length;
    if (size < 1) {
      return cent;
    }
    for (int i = 0; i < size; i++) {
      Vector3Df _cent = getCentroid(i);
      cent.addEq(_cent);
    }
    cent.divEq(size);
    return cent;
  }

  public void setFallbackOrigin(Vector3Df _fallbackOrigin) {
    this.fallbackOrigin = _fallbackOrigin;
  }

  public Vector3Df getFallbackOrigin() {
    return this.fallbackOrigin;
  }
}
