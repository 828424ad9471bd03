/*
 * Keeps one per-vertex visibility buffer for each render buffer kind and refreshes it from a
 * content unit. The constructor creates nine single-component VIS buffers and a handle for each,
 * stored at the Buffers ordinal. update either rebuilds every buffer from the context's visible
 * objects or grows buffers and writes only the objects queued through updateObjects. Both paths
 * then clear the queue and reset the refresh flag. dispose(GL4) releases the handles and drops the
 * handle array.
 */
package org.welrano.lib3d2.buffers;

import static org.welrano.lib3d2.buffers.C3DBufferObjects.Type.VIS;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.BLOCKS;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.DOUBLELINES;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.LINES;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.MARKERS;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.NODES;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.NV3D;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.TNV3D;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.TV3D;
import static org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers.WIREFRAME;

import java.util.Collection;
import java.util.Set;

import javax.media.opengl.GL4;

import org.welrano.collections.CollectionUtilities;
import org.welrano.collections.IdentityHashSet;
import org.welrano.collections.RefList;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DScene.BufferUpdateType;
import org.welrano.lib3d2.C3DUtilities;
import org.welrano.lib3d2.IC3DDisposable;
import org.welrano.lib3d2.buffers.C3DBufferObjects.C3DBufferObject;
import org.welrano.lib3d2.buffers.C3DBufferObjects.C3DBufferObjectsHandle;
import org.welrano.lib3d2.misc.C3DGLNamedObject;
import org.welrano.lib3d2.units.C3DBufferContentUnit;
import org.welrano.lib3d2.units.C3DBufferContentUnit.Buffers;
import org.welrano.util.TextUtilities;
import org.eclipse.ui.services.IDisposable;

public final class C3DVisibilityBuffers implements IC3DDisposable, IDisposable
{
	/**
	 * Written into the vertices of each object that is written; every other vertex keeps the zero
	 * from fillWithZero.
	 */
	private static final float F_VISIBLE = 1f;
	private final BufferUpdateType bufferUpdateType;
	/**
	 * Both arrays are sized N_BUFFERS and indexed by Buffers.ordinal(), so a buffer kind and its
	 * handle share one slot.
	 */
	private C3DBufferObjects[] bufferObjects = new C3DBufferObjects[C3DBufferContentUnit.N_BUFFERS];
	private C3DBufferObjectsHandle[] bufferHandles = new C3DBufferObjectsHandle[C3DBufferContentUnit.N_BUFFERS];
	/**
	 * Summed only during a full rebuild; the incremental path leaves the previous total in place.
	 */
	private int faceCount = 0;
	/**
	 * Starts true so the first update rebuilds every buffer from scratch.
	 */
	private boolean refreshAll = true;
	/**
	 * Identity set: objects are matched by reference, and an object queued twice is written once.
	 */
	private Set<IC3DBufferObject> updateObjects = new IdentityHashSet<IC3DBufferObject>();
	
	public C3DVisibilityBuffers(BufferUpdateType bufferUpdateType)
	{
		createRenderBuffer(NV3D, new C3DBufferObjects("Vis" + NV3D.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(TV3D, new C3DBufferObjects("Vis" + TV3D.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(TNV3D, new C3DBufferObjects("Vis" + TNV3D.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(WIREFRAME, new C3DBufferObjects("Vis" + WIREFRAME.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(MARKERS, new C3DBufferObjects("Vis" + MARKERS.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(BLOCKS, new C3DBufferObjects("Vis" + BLOCKS.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(LINES, new C3DBufferObjects("Vis" + LINES.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(DOUBLELINES, new C3DBufferObjects("Vis" + DOUBLELINES.name(), new C3DBufferObject(VIS, 1)));
		createRenderBuffer(NODES, new C3DBufferObjects("Vis" + NODES.name(), new C3DBufferObject(VIS, 1)));
		this.bufferUpdateType = bufferUpdateType;
	}

	/**
	 * The handle is taken from the same buffer objects it is stored beside, one per kind.
	 */
	private void createRenderBuffer(Buffers buffer, C3DBufferObjects bufferObjects)
	{
		this.bufferObjects[buffer.ordinal()] = bufferObjects;
		bufferHandles[buffer.ordinal()] = bufferObjects.newHandle();
	}

	public BufferUpdateType getBufferUpdateType()
	{
		return bufferUpdateType;
	}

	public C3DBufferObjectsHandle getBufferHandle(Buffers buffer)
	{
		return bufferHandles[buffer.ordinal()];
	}

	private int getBufferObjectsCount(Buffers buffer)
	{
		return bufferObjects[buffer.ordinal()].getCount();
	}

	/**
	 * Refreshes the visibility buffers from the given content unit.
	 * 
	 * @return True if update, false if no change
	 */
	@SuppressWarnings("boxing")
	public boolean update(C3DBufferContentUnit buffer, C3DContext context)
	{
		Object lastObject = null;
		boolean updated = false;
		// If the number of buffer elements has shrunk, then need a complete
		// refresh
		if (!refreshAll)
		{
			// The incremental path can only grow a buffer, so a shrink forces a rebuild. For
			// example, LINES dropping from 120 to 80 elements would otherwise leave 40 stale
			// entries.
			for (Buffers b : Buffers.valuesro())
			{
				int bufferObjectCountNew = buffer.getBufferObjectsCount(b);
				int bufferObjectCountOld = getBufferObjectsCount(b);
				if (bufferObjectCountNew < bufferObjectCountOld)
				{
					refreshAll = true;
					break;
				}
			}
		}

		if (refreshAll)
		{
			faceCount = 0;

			// The rebuild works from the context's visible objects, not from the queued set.
			RefList<IC3DBufferObject> objects = new C3DBufferObjectIteration(
					context.getVisibleObjects()).toRefList();

			IC3DBufferObject[] array = objects._getArray();
			int to = objects.size();
			for (int i = 0; i < to; i++)
				faceCount += array[i].getFaceCount();

			for (Buffers b : Buffers.valuesro())
			{
				int buffNum = b.ordinal();
				// getBufferObjectsCount gets the new vcount
				int bufferObjectCount = buffer.getBufferObjectsCount(b);
				// Buffers that are empty both in the content unit and here are skipped.
				if (bufferObjectCount != 0 || getBufferObjectsCount(b) != 0)
				{
					// Sizes the buffer to the new count, so 120 becomes 80 in the shrink example,
					// and zeroes it before visible objects write their value.
					bufferObjects[buffNum].fillWithZero(VIS, bufferObjectCount);

					for (int i = 0; i < to; i++)
						updateBufferWithValue(array[i], context, buffer, buffNum, F_VISIBLE);

					// Pushes the VIS data once, after every object of this kind has been written.
					bufferObjects[buffNum].update(VIS);
				}
			}
			updated = true;
		}
		else if (!updateObjects.isEmpty())
		{
			for (Buffers b : Buffers.valuesro())
			{
				int buffNum = b.ordinal();
				// getBufferObjectsCount gets the new vcount
				int vcount = buffer.getBufferObjectsCount(b);

				int currentSize = bufferObjects[buffNum].getCount();
				// Only buffers whose count grew are touched. For example, old 100 and new 130
				// grows the storage and sets the position to 130, so its count matches the content
				// unit. Queued visible objects are then written.
				if (vcount > currentSize)
				{
					bufferObjects[buffNum].growElements(vcount);
					
					bufferObjects[buffNum].setPosition(vcount);

					for (IC3DBufferObject object : updateObjects)
					{
						if(!context.isVisible(object))
							continue;
						updateBufferWithValue(object, context, buffer, buffNum, F_VISIBLE);						
						
					}
					bufferObjects[buffNum].update(VIS);
				}
			}
			// Reported as updated whenever the queue was non-empty, even if no buffer grew.
			updated = true;
		}
		// After either path every buffer count should equal the content unit's count.
		assert sameCounts(buffer);

		// Resetting here makes later calls take the incremental path until refreshAll() or a
		// shrink.
		refreshAll = false;
		updateObjects.clear();
		return updated;
	}

	private void updateBufferWithValue(IC3DBufferObject object, C3DContext context,
			C3DBufferContentUnit buffer, int buffNum, float value)
	{
		// Hidden objects and objects with no span are not written, so their vertices keep whatever
		// value the buffer already holds.
		if (!buffer.isHidden(object))
		{
			BuffersToBufferObjectSpan renderMap = buffer.getBufferSpan(object);
			if (renderMap != null)
				object.updateBufferWithValue(context, bufferObjects, renderMap, buffNum, VIS, value);
		}
	}

	@SuppressWarnings("boxing")
	private boolean sameCounts(C3DBufferContentUnit buffer)
	{
		for (Buffers b : Buffers.valuesro())
		{
			// Fails at the first buffer kind whose two counts differ.
			if (!(buffer.getBufferObjectsCount(b) == getBufferObjectsCount(b)))
				return false;
		}
		return true;
	}

	@Override
	public void dispose()
	{
		// Delegates to C3DUtilities.dispose with this instance.
		C3DUtilities.dispose(this);
	}

	@Override
	public void dispose(GL4 gl)
	{
		// Slots may be null, and those are skipped.
		for (C3DGLNamedObject.C3DGLHandle hnd : bufferHandles)
			if (hnd != null)
				hnd.dispose(gl);
		bufferHandles = null;
	}

	/**
	 * Get face count
	 * 
	 * @return face count
	 */
	public int getFaceCount()
	{
		return faceCount;
	}

	@Override
	public String toString()
	{
		return TextUtilities.toString(bufferHandles);
	}

	/**
	 * Takes effect at the next update, which rebuilds every buffer and recomputes the face count.
	 */
	public void refreshAll()
	{
		refreshAll = true;
	}

	/**
	 * Queued objects wait until the next update, which clears the set on either path.
	 */
	public void updateObjects(Collection<IC3DBufferObject> objects)
	{
		CollectionUtilities.addAll(updateObjects, objects);
	}
}
