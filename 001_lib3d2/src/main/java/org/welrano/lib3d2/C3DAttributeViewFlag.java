package org.welrano.lib3d2;

/**
 * View flag "ATTRIBUTE": the terrains of a scene. C3DContext.getTerrainObjects takes the objects of
 * this flag, so every object it holds is an {@link IC3DTerrain}.
 */
public class C3DAttributeViewFlag extends C3DViewFlag {

	@Override
	public boolean isDependent(IC3DObject node) {
		return node instanceof IC3DTerrain;
	}
}
