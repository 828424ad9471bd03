package org.welrano.lib3d2.ui.tools;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.snapper.SnapResults;
import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.lib3d2.snapper.Snapper;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Static helpers that turn a screen point into a world point for tools: snapping first, then
 * terrain or the default plane, then a visibility check.
 */
public final class ToolUtilities
{

	/**
	 * This class is used to store point map from screen to world, and the result of a snapping operation or undefined.
	 */
	public static class WorldPoint
	{
		/**
		 * the map world point
		 */
		public Vector3Df point = null;
		/**
		 * the snapping result, null on no snapping
		 */
		public SnapResults snapResults = null;

		/**
		 * constructor
		 * @param point
		 * @param res
		 */
		public WorldPoint(Vector3Df point, SnapResults res)
		{
			// The point is stored as given, while snap results are set into a fresh SnapResults
			// rather than keeping the snapper's instance.
			this.point = point;
			if(res != null)
			{
				this.snapResults = new SnapResults();
				snapResults.set(res);
			}
		}

		/**
		 * @return true if point has been snapped
		 */
		public boolean pointSnapped()
		{
			// Having snap results is not enough; only a non-null snap position counts as snapped.
			if(snapResults == null || snapResults.getSnapPosition() == null)
			{
				return false;
			}
			else
			{
				return true;
			}
		}
	}

	/**
	 * Check if point is visible in perspective, if affirmative return the world point
	 * 	otherwise new WorldPoint(null, null), that is null the newly created point
	 *
	 * @param renderContext
	 * @param wp
	 * @return
	 */
	public static WorldPoint checkWorldPoint(C3DContext renderContext, WorldPoint wp)
	{
		// A null wp or a wp with a null point passes through unchanged. Only a point outside the
		// view frustum is replaced, and its snap results are dropped with it.
		if (wp != null && wp.point != null && !renderContext.isPointInsideViewFrustrum(wp.point))
		{
			// this point is not visible on perspective
			return new WorldPoint(null, null);
		}
		return wp;
	}

	/**
	 * Leave the current snapping and deactivate the terrain highlight
	 * @param tool the tool which may have snapped
	 * @param context the rendering context
	 */
	public static void unsnap(AbstractToolDispatcher<?> tool, C3DContext context)
	{
		if (tool != null)
		{
			final Snapper snp = tool.getSnapper();
			if (snp != null)
				snp.unsnap(tool);
			tool.getRenderUnit().deactivateTerrainHighlight();
		}
	}

	/**
	 * Snap a given screen point to a snap position, otherwise map it to the terrain or the default plane
	 * @param tool the tool which may want to snap some commands
	 * @param context the rendering context
	 * @param vec the window space point to snap
	 * @param snapTargets the enabled snapping targets
	 * @return the resulting snapping, a new WorldPoint
	 */
	public static WorldPoint screenToWorldPoint(AbstractToolDispatcher<?> tool,
		C3DContext context, UIVector vec,  SnapTargets snapTargets)
	{
		// Snapping is tried first. Terrain or plane mapping below runs only when no snap position
		// comes back.
		final Snapper snp = tool.getSnapper();
		final SnapResults snpRes = snp.snap(context, tool, vec, null, snapTargets);
		
		final Vector3Df snapPosition = snpRes.getSnapPosition();
		if (snapPosition != null)
		{
			// if there is snapping to something valid then we are done
			tool.getRenderUnit().deactivateTerrainHighlight();
			return new WorldPoint(snapPosition.vec(), snpRes);
		}
		// there is no snapping to something then map to terrain if enabled, else to the default plane
		Vector3Df wp_vec = null;
		Vector3Df terrainNormal = null;
		if (snapTargets.isSnappingTypeEnabled(SnapTargets.SnappingType.TERRAIN))
		{
			wp_vec = mapToTerrain(context, vec);
			// This cast requires the render host to be a C3DOnscreen, because the terrain normal
			// is read from it.
			terrainNormal = ((C3DOnscreen)context.renderHost).getTerrainNormal();
		}
		else
		{
			// Without terrain snapping, the ray is cut with a Y-up plane at -calcDefaultHeight(),
			// and its normal is Y_UP.
			wp_vec = context.mapToRenderCoordinatesPlanar(vec, C3DContext.Y_UP, -context.calcDefaultHeight());
			terrainNormal = C3DContext.Y_UP;
		}
		// The highlight is shown only when both a point and a normal were found; otherwise it is
		// cleared so no stale highlight remains.
		if (wp_vec != null && terrainNormal != null)
		{
			tool.getRenderUnit().activateTerrainHighlight(wp_vec, terrainNormal);
		}
		else
		{
			tool.getRenderUnit().deactivateTerrainHighlight();
		}
		return new WorldPoint(wp_vec != null ? wp_vec.vec() : null, null);
	}

	/**
	 * Helper method to provide a point for next tool command.
	 * Snap a given screen point to a snap position, and check if in perspective, invalidate if not visible (see WorldPoint).
	 * @param tool the tool which may want to snap some commands
	 * @param renderContext the rendering context
	 * @return an invalidated point at right, not null, or a valid point
	 */
	public static WorldPoint checkedScreenToWorldPointWithSnap(AbstractToolDispatcher<?> tool,
		C3DContext renderContext, UIVector sp, SnapTargets st)
	{
		WorldPoint wp = screenToWorldPoint(tool, renderContext, sp, st);
		return checkWorldPoint(renderContext, wp);
	}

	/**
	 * Helper method to provide a point for next tool command.
	 * Snap a given screen point to a snap position, and check if in perspective, invalidate if not visible (see WorldPoint).
	 * @param tool the tool which may want to snap some commands
	 * @param renderContext the rendering context
	 * @return the snapping point, null if not a valid point
	 */
	public static Vector3Df checkedScreenToWorldPoint(AbstractToolDispatcher<?> tool,
		C3DContext renderContext, UIVector sp, SnapTargets st)
	{
		WorldPoint wp = checkWorldPoint(renderContext, screenToWorldPoint(tool, renderContext, sp, st));
		if (wp == null)
			return null;
		else
			return wp.point;
	}

	/**
	 * @return the cached last valid terrain mapping
	 */
	public static Vector3Df getLastTerrainMap()
	{
		return lastTerrainMap;
	}
	/**
	 * A single shared instance for all callers. mapToTerrain returns this object itself on
	 * success, so changing the returned vector changes the cache.
	 */
	private static Vector3Df lastTerrainMap = new Vector3Df();

	/**
	 * Map terrain, if fail take the last valid point and project the view ray onto it.
	 * @param context the context board view
	 * @param sp the screen point to project
	 * @return the mapped point, or null if the render host is not onscreen
	 */
	public final static Vector3Df mapToTerrain(C3DContext context, UIVector sp)
	{
		// Only onscreen hosts provide a terrain cursor; any other host maps to null.
		if (!(context.renderHost instanceof C3DOnscreen))
			return null;
		// try to do cursor terrain mapping
		Vector3Df wp_vec = rawMapToTerrain(context, sp);
		// Each successful mapping is kept so that later misses can fall back to it.
		if (wp_vec != null)
		{
			// assign last
			getLastTerrainMap().set(wp_vec);
			// and done
			return getLastTerrainMap();
		}
		// retrieve view ray info
		Vector3Df iray0 = new Vector3Df();
		Vector3Df iray1 = new Vector3Df();
		context.getViewRay(sp, iray0, iray1);
		// point on the view ray closest to the last terrain mapping
		Vector3Df interp = iray0.add(iray1.mul(getLastTerrainMap().sub(iray0).dot(iray1)));
		return interp;
	}

	/**
	 * Basically this will do a raw terrain mapping.
	 * @param context
	 * @param sp the point to map to world inside the context
	 * @return the terrain cursor of the onscreen render host
	 */
	public final static Vector3Df rawMapToTerrain(C3DContext context, UIVector sp)
	{
		// The screen point is not used here; the host's current terrain cursor is returned as is.
		return ((C3DOnscreen)context.renderHost).getTerrainCursor();
	}

}
