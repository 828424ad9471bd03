/*
 * Keeps scene objects in 32 identity sets indexed by view-flag id. Membership, size and iteration
 * look only at sets whose view flag is currently checked, and, while an isolation set is active,
 * iteration and contains also require the object to be in it. When the context disables view
 * flags, every object goes into set 0, which then counts as always checked. Adds and removes also
 * maintain a set of recently added objects for getAndClearAdded. They raise the changed hint,
 * which callers clear through setChanged.
 */
package org.welrano.lib3d2;

import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;

/**
 * A dynamic data structure with fast(er) add/remove.
 * Acts as set for scene graph nodes.
 *
 */
public final class C3DFlagDependentSet implements Iterable<IC3DObject>
{
	private static final int VIEWFLAGS_DISABLED = 0; /*
													 * if viewflags disabled add
													 * all objects to this viewflag
													 */
	private final static int[] VIEWFLAGS_DISABLEDA = new int[] { VIEWFLAGS_DISABLED };

	private final C3DContext ctx;
	/**
	 * Ids of all registered view flags, captured once in the constructor. Each id must be below 32
	 * to index flag2objects.
	 */
	private final int[] VIEWFLAGS_A;

	Set<IC3DObject>[] flag2objects;
	Set<IC3DObject> added;
	private Set<IC3DObject> isolation; /* a more temporary isolation */
	private boolean changed; /* a more persistent hint for content changes */

	@SuppressWarnings("unchecked")
	public C3DFlagDependentSet(C3DContext ctx)
	{
		this.ctx = ctx;
		// The slot count is fixed at 32, and Iter hard-codes the same bound.
		this.flag2objects = new Set[32];
		for (int i = 0; i < this.flag2objects.length; i++)
		{
			this.flag2objects[i] = new IdentityHashSet<IC3DObject>();
		}

		Set<String> vf = C3DViewFlag.getViewFlagIds();
		VIEWFLAGS_A = new int[vf.size()];
		int i = 0;
		for (String _vf : vf)
		{
			VIEWFLAGS_A[i++] = C3DViewFlag.getIId(_vf);
		}

		added = new IdentityHashSet<IC3DObject>();
	}

	/**
	 * The object enters every set whose flag it depends on; with flags disabled, that is set 0
	 * only.
	 */
	public void add(IC3DObject e)
	{
		for (int vId : getViewFlagIds())
		{
			if (isDependent(vId, e))
			{
				add(e, vId);
			}
		}
	}

	public void remove(IC3DObject e)
	{
		for (int vId : getViewFlagIds())
		{
			if (isDependent(vId, e))
			{
				remove(e, vId);
			}
		}
	}

	public void clear()
	{
		for (int vId = 0; vId < flag2objects.length; vId++)
		{
			flag2objects[vId].clear();
		}
		changed = true;
		isolation = null;
		added.clear();
	}

	public boolean contains(Object e)
	{
		for (int vId : getViewFlagIds())
		{
			if (isViewFlagChecked(vId))
			{
				Set<IC3DObject> ojs = flag2objects[vId];
				if (ojs != null && ojs.contains(e) && filterIsolation(e))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Ignores both checked state and isolation, scanning all 32 sets.
	 */
	public boolean containsNoViewflags(Object e)
	{
		for (final Set<IC3DObject> flaggedObjects : flag2objects)
		{
			if (flaggedObjects.contains(e))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sums the set sizes of checked flags without isolation filtering. An object held under two
	 * checked flags is counted twice.
	 */
	public int size()
	{
		int size = 0;
		for (int vId : getViewFlagIds())
		{
			if (isViewFlagChecked(vId))
			{
				Set<IC3DObject> ojs = flag2objects[vId];
				if (ojs != null)
				{
					size += ojs.size();
				}
			}
		}
		return size;
	}

	public boolean hasChanged()
	{
		return changed;
	}

	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}

	public Set<IC3DObject> getObjects(int viewFlag /* use 0 if viewflags are disabled */)
	{
		// With flags disabled, only id 0 can yield content, since every object lives there. The
		// returned set is the internal set itself.
		if (ctx.viewFlagsEnabled || viewFlag == 0)
		{
			Set<IC3DObject> ojs = flag2objects[viewFlag];
			if (ojs != null && isViewFlagChecked(viewFlag))
			{
				return ojs;
			}
		}
		return Collections.emptySet();
	}

	@Override
	public Iterator<IC3DObject> iterator()
	{
		// Walks the 32 sets in order, skipping empty or unchecked ones, and prefetches the next
		// object that passes isolation; a null next marks the end. An object in several checked
		// sets is returned once per set.
		class Iter implements Iterator<IC3DObject>
		{

			private int outer;
			private Iterator<IC3DObject> inner;
			private IC3DObject next;

			public Iter()
			{
				forward();
			}

			@Override
			public boolean hasNext()
			{
				if (next != null)
				{
					return true;
				}
				return false;
			}

			@Override
			public IC3DObject next()
			{
				IC3DObject _next = next;
				forward();
				return _next;
			}

			@Override
			public void remove()
			{
				throw new UnsupportedOperationException();
			}

			private void forward()
			{
				if (forwardInner())
				{
					return;
				}

				// outer is incremented before the body runs, so outer - 1 is the index of the set
				// being examined.
				while (outer++ < 32)
				{
					Set<IC3DObject> s = flag2objects[outer - 1];
					if (s.isEmpty() || !isViewFlagChecked(outer - 1))
					{
						continue;
					}
					inner = s.iterator();

					if (forwardInner())
					{
						return;
					}
				}
				inner = null;
				next = null;
			}

			private boolean forwardInner()
			{
				while (inner != null && inner.hasNext())
				{
					next = inner.next();
					if (filterIsolation(next))
					{
						return true;
					}
				}
				return false;
			}

		}

		return new Iter();
	}

	public void isolate(Set<IC3DObject> serialIsolation)
	{
		this.isolation = serialIsolation;
		changed = true;
	}

	/**
	 * With no isolation yet, the caller's set itself becomes the isolation, and later calls add
	 * into it in place.
	 */
	public void addToIsolation(Set<IC3DObject> serialIsolation)
	{
		if (isolation == null)
		{
			isolation = serialIsolation;
		}
		else
		{
			isolation.addAll(serialIsolation);
		}
		changed = true;
	}

	public boolean isInIsolation(IC3DObject model)
	{
		if (isolation == null)
		{
			return false;
		}
		return isolation.contains(model);
	}

	/**
	 * Call only while an isolation is set, because Collections.unmodifiableSet throws
	 * NullPointerException for null.
	 */
	public Set<IC3DObject> getIsolation()
	{
		return Collections.unmodifiableSet(isolation);
	}

	private void add(IC3DObject e, int vId)
	{
		flag2objects[vId].add(e);
		added.add(e);
		// changed is raised only for a checked flag, since unchecked sets are invisible to
		// contains, size and iteration.
		changed |= isViewFlagChecked(vId);
	}

	private void remove(IC3DObject e, int vId)
	{
		flag2objects[vId].remove(e);
		added.remove(e);
		changed |= isViewFlagChecked(vId);
	}

	/**
	 * Get recently added objects.
	 */
	public synchronized Set<IC3DObject> getAndClearAdded()
	{
		Set<IC3DObject> added = this.added;
		this.added = new IdentityHashSet<>();
		return added;
	}

	private int[] getViewFlagIds()
	{
		if (!ctx.viewFlagsEnabled)
		{
			return VIEWFLAGS_DISABLEDA;
		}
		return VIEWFLAGS_A;
	}

	private boolean isDependent(int viewFlagId, IC3DObject object)
	{
		if (!ctx.viewFlagsEnabled)
		{
			assert viewFlagId == VIEWFLAGS_DISABLED;
			return true;
		}
		return C3DViewFlag.isDependent(viewFlagId, object);
	}

	boolean isViewFlagChecked(int viewFlagId)
	{
		if (!ctx.viewFlagsEnabled)
		{
			assert viewFlagId == VIEWFLAGS_DISABLED;
			return true;
		}
		return C3DViewFlag.getViewFlagAction(ctx, viewFlagId).isChecked();
	}

	boolean filterIsolation(Object e)
	{
		// With no isolation, every object passes.
		return isolation == null ? true : isolation.contains(e);
	}

}
