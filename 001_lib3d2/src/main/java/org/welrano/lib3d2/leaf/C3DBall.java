/*
 * Fills the mesh with points on the unit sphere, arranged in rings of constant X around the X
 * axis, with fewer points on rings nearer the poles.
 */
package org.welrano.lib3d2.leaf;

/**
 * A unit ball
 */
public class C3DBall extends C3DDLGeometry {

	public C3DBall(int stacks) {
		super("ball");
		int SUBD = stacks;
		for (int i = 0; i < SUBD; i++) {
			double lat0 = Math.PI * i / SUBD;
			// With stacks = 4 the rings get 0, 2, 4 and 2 slices. Each slice adds a point and its
			// opposite on the ring, so each ring has twice as many points as slices.
			int slices = (int) (SUBD * Math.sin(lat0));
			for (int j = 0; j < slices; j++) {
				double long0 = Math.PI * j / slices;
				{
					float x0 = (float) Math.cos(lat0);
					float y0 = (float) (Math.sin(lat0) * Math.cos(long0));
					float z0 = (float) (Math.sin(lat0) * Math.sin(long0));
					mesh.newPoint(x0, y0, z0);

					x0 = (float) Math.cos(lat0);
					y0 = (float) (Math.sin(lat0) * Math.cos(long0 + Math.PI));
					z0 = (float) (Math.sin(lat0) * Math.sin(long0 + Math.PI));
					mesh.newPoint(x0, y0, z0);
				}
			}
		}
	}
}
