/*
 * Records which render hosts share with a reference host. Every registered host is a key in an
 * identity map. A null value means the host stands alone; otherwise the value is the
 * SharingHostSet that groups it with its reference host. Every method synchronizes on the class,
 * so registration, removal and the queries all see one consistent map.
 */
package org.welrano.lib3d2;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public final class C3DRenderHostRegistry
{
	/**
	 * The map is keyed by identity, so two distinct hosts that compare equal are still tracked
	 * separately.
	 */
	private static final Map<IC3DRenderHost, SharingHostSet> sharingMap = new IdentityHashMap<>();

	private static final class SharingHostSet
	{
		private final IC3DRenderHost refRenderHost;
		private final List<IC3DRenderHost> renderHosts = new ArrayList<>();

		private SharingHostSet(IC3DRenderHost refRenderHost)
		{
			this.refRenderHost = refRenderHost;
			renderHosts.add(refRenderHost);
		}

		public void add(IC3DRenderHost host)
		{
			renderHosts.add(host);
		}

		public boolean remove(IC3DRenderHost host)
		{
			return renderHosts.remove(host);
		}
	}

	public static synchronized void registerHost(IC3DRenderHost host, IC3DRenderHost refRenderHost)
	{
		if (host == null)
		{
			Activator.getDefault().log.severe("Error: Render host is null");
			return;
		}
		if (sharingMap.containsKey(host))
		{
			Activator.getDefault().log.severe("Error: Render host is already registered");
			return;
		}
		// A host with no reference, or whose reference is itself, is registered as standalone.
		if (refRenderHost == null || refRenderHost == host)
		{
			sharingMap.put(host, null);
			return;
		}
		// An unregistered reference is only logged; the code below still adds it as the key of a
		// new set.
		if (!sharingMap.containsKey(refRenderHost))
			Activator.getDefault().log.severe("Error: Master render host was not registered");
		SharingHostSet set = sharingMap.get(refRenderHost);
		// The set is created when the first host shares with the reference, which turns the
		// reference's entry from null into that set.
		if (set == null)
		{
			set = new SharingHostSet(refRenderHost);
			sharingMap.put(refRenderHost, set);
		}
		set.add(host);
		sharingMap.put(host, set);
	}

	public static synchronized void unregisterHost(IC3DRenderHost host)
	{
		if (!sharingMap.containsKey(host))
		{
			Activator.getDefault().log.severe("Error: Render host was not registered");
			return;
		}
		SharingHostSet set = sharingMap.remove(host);
		if (set != null && !set.remove(host))
			Activator.getDefault().log.severe("Error: Render host was not inside the share set");
	}

	public static synchronized boolean isHostSharing(IC3DRenderHost host)
	{
		SharingHostSet set = sharingMap.get(host);
		// The reference host is itself a member of its set, so sharing needs at least one other
		// member.
		if (set == null || set.renderHosts.size() <= 1)
			return false;
		return true;
	}

	public static synchronized IC3DRenderHost getReferenceHostOf(IC3DRenderHost host)
	{
		SharingHostSet set = sharingMap.get(host);
		return set == null ? host : set.refRenderHost;
	}
}
