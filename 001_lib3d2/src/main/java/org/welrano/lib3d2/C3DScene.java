/*
 * Builds the render core's units for a scene and then exposes their roots and routes buffer
 * refreshes to them. The units are a scene-graph unit for opaque content, alpha and overlay units,
 * a terrain unit, one buffer unit per BufferUpdateType and a series of effect units. Buffer
 * objects are sorted into STATIC or DYNAMIC through two maps. bufferObjToType holds each object's
 * assigned type, and bufferObjToMove holds pending reassignments, which take precedence when a
 * type is queried. createUnits creates the units and both maps, so it has to run before the scene
 * and buffer accessors.
 */
package org.welrano.lib3d2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.welrano.lib3d2.buffers.IC3DBufferObject;
import org.welrano.lib3d2.buffers.IC3DBufferObjectProvider;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.lib3d2.units.C3DAmbientOcclusionEffectUnit;
import org.welrano.lib3d2.units.C3DAttributeEffectUnit;
import org.welrano.lib3d2.units.C3DBufferContentUnit;
import org.welrano.lib3d2.units.C3DLaserLinesEffectUnit;
import org.welrano.lib3d2.units.C3DRenderCore;
import org.welrano.lib3d2.units.C3DSceneGraphContentUnit;
import org.welrano.lib3d2.units.C3DShadowMappingEffectUnit;
import org.welrano.lib3d2.units.C3DTerrainContentUnit;
import org.welrano.lib3d2.units.IC3DRenderContentUnit;
import org.welrano.lib3d2.units.ViewshedColoringEffectUnit;
import org.welrano.lib3d2.units.ViewshedCoverageOverlayEffectUnit;
import org.welrano.lib3d2.units.ViewshedStatsEffectUnit;

public class C3DScene extends C3DRenderCore
{
	private C3DSceneGraphContentUnit scene;
	private C3DSceneGraphContentUnit alpha;
	private C3DSceneGraphContentUnit overlay;
	private C3DTerrainContentUnit terrain;

	public enum BufferUpdateType
	{
		STATIC, DYNAMIC
	}

	/**
	 * The array is indexed by BufferUpdateType ordinal, which is how refreshBuffers and
	 * updateBuffers pick the unit for a type.
	 */
	protected C3DBufferContentUnit[] buffers = new C3DBufferContentUnit[BufferUpdateType.values().length];
	private IC3DBufferObjectProvider bufObjProvider;
	/**
	 * An object absent from this map counts as STATIC.
	 */
	protected HashMap<IC3DBufferObject, BufferUpdateType> bufferObjToType;
	/**
	 * Holds pending reassignments; an entry here overrides bufferObjToType in getBufferUpdateType.
	 */
	protected HashMap<IC3DBufferObject, BufferUpdateType> bufferObjToMove;
	protected boolean hasDynamicStreets = false;

	public C3DScene(C3DContext.Flag... flags)
	{
		super(flags);
	}

	public C3DScene(IC3DOriginProvider originProvider, C3DContext.Flag... flags)
	{
		super(originProvider, flags);
	}

	@Override
	public C3DRenderCore createUnits()
	{
		super.createUnits();

		scene = new C3DSceneGraphContentUnit(this, new C3DINode("root"));
		alpha = new C3DSceneGraphContentUnit(this, new C3DINode("alpha"));
		overlay = new C3DSceneGraphContentUnit(this, new C3DINode("overlay"));

		bufferObjToType = new HashMap<>();
		bufferObjToMove = new HashMap<>();

		// The root unit takes opaque, wireframe, attribute and bounding-box content, while
		// transparent and overlay content go to the alpha and overlay units.
		scene.setSupportedContent(IC3DRenderContentUnit.RenderContent.OPAQUE, IC3DRenderContentUnit.RenderContent.WIREFRAME, IC3DRenderContentUnit.RenderContent.ATTRIBUTES, IC3DRenderContentUnit.RenderContent.BOUNDING_BOXES);
		alpha.setSupportedContent(IC3DRenderContentUnit.RenderContent.TRANSPARENT);
		overlay.setSupportedContent(IC3DRenderContentUnit.RenderContent.OVERLAY);
		terrain = new C3DTerrainContentUnit(this);

		// Units are inserted in this order: scene and terrain first, then the buffer units and the
		// effect units, and the alpha and overlay units last.
		insert(scene);
		insert(terrain);

		// Creating buffers[i] from values()[i] puts each unit at its type's ordinal.
		for (int i = 0; i < BufferUpdateType.values().length; i++)
		{
			BufferUpdateType t = BufferUpdateType.values()[i];
			buffers[i] = new C3DBufferContentUnit(this, t);
			insert(buffers[i]);
		}

		insert(createTransparencyEffectUnit());
		insert(new C3DAttributeEffectUnit(this));
		insert(new C3DAmbientOcclusionEffectUnit(this));
		insert(new C3DShadowMappingEffectUnit(this));
		insert(new ViewshedColoringEffectUnit(this));
		insert(new ViewshedStatsEffectUnit(this));
		insert(new C3DLaserLinesEffectUnit(this));
		insert(new ViewshedCoverageOverlayEffectUnit(this));

		insert(alpha);
		insert(overlay);

		return this;
	}

	@Override
	public void dispose()
	{
		// After dispose, moveAllDynamicBufferObjectsToStatic and hasDynamicBufferObjects find
		// bufferObjToType null and return early.
		scene = null;
		for (int i = 0; i < BufferUpdateType.values().length; i++)
			buffers[i] = null;
		alpha = null;
		overlay = null;
		terrain = null;
		bufObjProvider = null;
		bufferObjToType = null;
		bufferObjToMove = null;

		super.dispose();
	}

	public final C3DINode getSceneRoot()
	{
		return scene.getSceneRoot();
	}

	public final void setSceneRoot(C3DINode sceneRoot)
	{
		scene.setSceneRoot(sceneRoot);
	}

	public final C3DINode getAlphaRoot()
	{
		return alpha.getRenderRoot();
	}

	public final C3DINode getOverlay()
	{
		return overlay.getRenderRoot();
	}

	public final C3DSceneGraphContentUnit getSceneGraphUnit()
	{
		return scene;
	}

	public final C3DTerrainContentUnit getTerrainUnit()
	{
		return terrain;
	}

	public final void setBufferObjectProvider(IC3DBufferObjectProvider bufObjProvider)
	{
		this.bufObjProvider = bufObjProvider;
	}

	public final void refreshAllBuffers()
	{
		for (C3DBufferContentUnit b : buffers)
			b.refreshBuffers(null);
	}

	protected final void refreshBuffers(BufferUpdateType type, Collection<IC3DBufferObject> buffers)
	{
		this.buffers[type.ordinal()].refreshBuffers(buffers);
	}

	protected final void updateBuffers(BufferUpdateType type, Collection<IC3DBufferObject> buffers)
	{
		this.buffers[type.ordinal()].updateBuffers(buffers);
	}

	/**
	 * An object typed DYNAMIC with a pending STATIC move reports STATIC, and an object found in
	 * neither map also reports STATIC.
	 */
	public final BufferUpdateType getBufferUpdateType(IC3DBufferObject bufferObj)
	{
		if (bufferObjToMove.containsKey(bufferObj))
			return bufferObjToMove.get(bufferObj);
		return bufferObjToType.getOrDefault(bufferObj, BufferUpdateType.STATIC);
	}

	/**
	 * Filters only by assigned type and ignores pending moves; a STATIC request also collects
	 * objects that have no entry. With no provider set, the collection is left untouched.
	 */
	public final void getBufferObjects(BufferUpdateType type, Collection<IC3DBufferObject> buffers)
	{
		if (bufObjProvider == null)
			return;
		ArrayList<IC3DBufferObject> bufferObjects = new ArrayList<>();
		bufObjProvider.getBufferObjects(bufferObjects);
		for (IC3DBufferObject i : bufferObjects)
		{
			BufferUpdateType keyValue = bufferObjToType.get(i);
			if (type == keyValue || (type == BufferUpdateType.STATIC && keyValue == null))
				buffers.add(i);
		}
	}

	/**
	 * Reads only the assigned types, not the pending moves.
	 */
	public final void getDynamicBufferObjects(Collection<IC3DBufferObject> buffers)
	{
		for (Map.Entry<IC3DBufferObject, BufferUpdateType> e : bufferObjToType.entrySet())
		{
			if (e.getValue() == BufferUpdateType.DYNAMIC)
				buffers.add(e.getKey());
		}
	}

	public final void moveBufferObjectToDynamic(IC3DBufferObject bufferObj)
	{
		bufferObjToMove.put(bufferObj, BufferUpdateType.DYNAMIC);
	}

	/**
	 * First, every object typed DYNAMIC is queued for STATIC; then queued moves to DYNAMIC are
	 * dropped, so afterwards no pending move is DYNAMIC. bufferObjToType itself is not changed.
	 */
	public final void moveAllDynamicBufferObjectsToStatic()
	{
		if (bufferObjToType == null)
			return;
		for (Map.Entry<IC3DBufferObject, BufferUpdateType> entry : bufferObjToType.entrySet())
		{
			if (entry.getValue() == BufferUpdateType.DYNAMIC)
				bufferObjToMove.put(entry.getKey(), BufferUpdateType.STATIC);
		}
		// The keys are collected first, because removing entries while iterating entrySet would
		// throw ConcurrentModificationException.
		HashSet<IC3DBufferObject> toRemove = new HashSet<>();
		for (Map.Entry<IC3DBufferObject, BufferUpdateType> entry : bufferObjToMove.entrySet())
		{
			if (entry.getValue() == BufferUpdateType.DYNAMIC)
				toRemove.add(entry.getKey());
		}
		for (IC3DBufferObject image : toRemove)
			bufferObjToMove.remove(image);
		hasDynamicStreets = false;
	}

	public final boolean hasDynamicBufferObjects()
	{
		if (bufferObjToType == null)
			return false;
		// Returns true if a move to DYNAMIC is pending, or if an object typed DYNAMIC has no
		// pending move back to STATIC; an object typed DYNAMIC with a pending STATIC move does not
		// count.
		for (Map.Entry<IC3DBufferObject, BufferUpdateType> entry : bufferObjToMove.entrySet())
		{
			if (entry.getValue() == BufferUpdateType.DYNAMIC)
				return true;
		}
		for (Map.Entry<IC3DBufferObject, BufferUpdateType> entry : bufferObjToType.entrySet())
		{
			if (entry.getValue() == BufferUpdateType.DYNAMIC && bufferObjToMove.getOrDefault(entry.getKey(), BufferUpdateType.DYNAMIC) != BufferUpdateType.STATIC)
				return true;
		}
		return false;
	}
}
