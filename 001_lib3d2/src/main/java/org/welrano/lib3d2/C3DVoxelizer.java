/*
 * Builds a solid voxel version of a mesh by casting rays along x, y and z through every column of
 * the grid. Each voxel's alpha byte counts how many casts find it inside the mesh, judged by the
 * parity of ray crossings. voxelize clears the grid, sets the shared scale field that coord reads,
 * and runs the three casts in order with one shared hit buffer. It then keeps only voxels counted
 * by at least two casts. Each cast sorts its hits from high to low coordinate, which matches the
 * order of its index walk.
 */
package org.welrano.lib3d2;

import java.util.Arrays;
import java.util.Comparator;

import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.math.Vector3D;
import org.welrano.video.RGBA8Frame;
import org.eclipse.core.runtime.IProgressMonitor;

public class C3DVoxelizer {

	/**
	 * Sorts hits by descending x, since coord gives decreasing coordinates as the index grows;
	 * Y_CMP and Z_CMP do the same for y and z.
	 */
	private static final Comparator<Vector3D> X_CMP = new Comparator<Vector3D>() {
		@Override
		public int compare(Vector3D o1, Vector3D o2) {
			return o1.c[0] > o2.c[0] ? -1 : o1.c[0] < o2.c[0] ? 1 : 0;
		}
	};

	private static final Comparator<Vector3D> Y_CMP = new Comparator<Vector3D>() {
		@Override
		public int compare(Vector3D o1, Vector3D o2) {
			return o1.c[1] > o2.c[1] ? -1 : o1.c[1] < o2.c[1] ? 1 : 0;
		}
	};

	private static final Comparator<Vector3D> Z_CMP = new Comparator<Vector3D>() {
		@Override
		public int compare(Vector3D o1, Vector3D o2) {
			return o1.c[2] > o2.c[2] ? -1 : o1.c[2] < o2.c[2] ? 1 : 0;
		}
	};

	/**
	 * Set by voxelize and read by coord; on each axis the grid spans +0.5*scale down to
	 * -0.5*scale.
	 */
	private float scale = 1.0f;

	/**
	 * compute solid voxelization via ray intersection tests
	 */
	public void voxelize(C3DMesh mesh, float voxelSize, RGBA8Frame grid, IProgressMonitor monitor) {
		grid.clear();
		// One hit slot per mesh face, reused by every ray of all three casts; only the first num
		// entries of each intersection call are read.
		Vector3D[] isects = new Vector3D[mesh.getNumFaces()];
		// Example: a voxelSize of 0.5 gives a scale of 2, so coordinates run from 1 down to -1;
		// any size below 1e-4 is clamped to 1e-4, which keeps zero from dividing.
		scale = (float) (1.0 / Math.max(1e-4, voxelSize));
		xCast(mesh, grid, isects, monitor);
		yCast(mesh, grid, isects, monitor);
		zCast(mesh, grid, isects, monitor);
		int pos = (int) 0;
		// clear voxels that only one of the three casts marked as inside
		for (int i = 3; i < grid.pixels.capacity(); i += grid.pixelSize) {
			// Starting at offset 3 and stepping by pixelSize reads one byte per voxel, which holds
			// the vote count from 0 to 3; a count of 1 becomes pos, which is 0.
			if (grid.pixels.get(i) == 1) {
				grid.pixels.put(i, (byte) pos);
			}
		}
	}

	private void xCast(C3DMesh mesh, RGBA8Frame grid, Vector3D[] isects, IProgressMonitor monitor) {
		// A ray along +x whose origin is moved for each (j, k) column and starts at x = -100000.
		C3DPickRay ray = new C3DPickRay(0f, 0f, 0f, 1f, 0, 0);
		// jj mirrors j, so the voxel at coordinate row j is stored at jj - j; all three casts
		// mirror j this way, so grid axes i, k and j map to x, y and z throughout.
		for (int j = 0, jj = grid.dimJ - 1; j < grid.dimJ; j++) {
			ray.origin.c[2] = coord(j, grid.dimJ);
			for (int k = 0; k < grid.dimK; k++) {
				ray.origin.c[1] = coord(k, grid.dimK);
				ray.origin.c[0] = -100000;
				int num = C3DIntersection.getIntersections(mesh, ray, isects);
				Arrays.sort(isects, 0, num, X_CMP);
				// pos only moves forward, so each voxel of a column gets at most one vote per
				// cast.
				int pos = 0;
				// Example: with dimI 5 and scale 2 the coordinates are 1, 0.5, 0, -0.5, -1, and
				// the hits sort to 0.7, -0.2. Hit 0 leaves the cell at 1 outside. Hit 1 counts the
				// cells at 0.5 and 0. The cells at -0.5 and -1 stay uncounted.
				for (int i = 0; i < num; i++) {
					while (pos < grid.dimI) {
						final float x = coord(pos, grid.dimI);
						// A cell is inside after an odd number of crossings. The hit test comes
						// first, so the first cell past a hit takes the next hit's parity.
						if (x <= isects[i].c[0]) {
							break;
						}
						incAlpha(grid, pos, jj - j, k, (i & 1) == 1);
						pos++;
					}
				}
				// After an odd number of hits the walk is still inside the mesh, so the rest of
				// the column is counted; after an even number it is left uncounted.
				if ((num & 1) == 1) {
					while (pos < grid.dimI) {
						incAlpha(grid, pos, jj - j, k, true);
						pos++;
					}
				}
				// Reports one unit per voxel of the column, for 3*dimI*dimJ*dimK units over all
				// three casts; a null monitor is skipped.
				if (monitor != null) {
					monitor.worked(grid.dimI);
				}
			}
		}
	}

	private void yCast(C3DMesh mesh, RGBA8Frame grid, Vector3D[] isects, IProgressMonitor monitor) {
		C3DPickRay ray = new C3DPickRay(0f, 0f, 0f, 0, 1f, 0);
		for (int i = 0, jj = grid.dimJ - 1; i < grid.dimI; i++) {
			ray.origin.c[0] = coord(i, grid.dimI);
			for (int j = 0; j < grid.dimJ; j++) {
				ray.origin.c[1] = -100000;
				ray.origin.c[2] = coord(j, grid.dimJ);
				int num = C3DIntersection.getIntersections(mesh, ray, isects);
				Arrays.sort(isects, 0, num, Y_CMP);
				int pos = 0;
				for (int k = 0; k < num; k++) {
					while (pos < grid.dimK) {
						final float z = coord(pos, grid.dimK);
						if (z <= isects[k].c[1]) {
							break;
						}
						incAlpha(grid, i, jj - j, pos, (k & 1) == 1);
						pos++;
					}
				}
				if ((num & 1) == 1) {
					while (pos < grid.dimK) {
						incAlpha(grid, i, jj - j, pos, true);
						pos++;
					}
				}
				if (monitor != null) {
					monitor.worked(grid.dimK);
				}
			}
		}
	}

	private void zCast(C3DMesh mesh, RGBA8Frame grid, Vector3D[] isects, IProgressMonitor monitor) {
		C3DPickRay ray = new C3DPickRay(0f, 0f, 0f, 0, 0, 1f);
		for (int i = 0, jj = grid.dimJ - 1; i < grid.dimI; i++) {
			ray.origin.c[0] = coord(i, grid.dimI);
			for (int k = 0; k < grid.dimK; k++) {
				ray.origin.c[1] = coord(k, grid.dimK);
				ray.origin.c[2] = -100000;
				int num = C3DIntersection.getIntersections(mesh, ray, isects);
				Arrays.sort(isects, 0, num, Z_CMP);
				int pos = 0;
				for (int j = 0; j < num; j++) {
					while (pos < grid.dimJ) {
						final float z = coord(pos, grid.dimJ);
						if (z <= isects[j].c[2]) {
							break;
						}
						incAlpha(grid, i, jj - pos, k, (j & 1) == 1);
						pos++;
					}
				}
				if ((num & 1) == 1) {
					while (pos < grid.dimJ) {
						incAlpha(grid, i, jj - pos, k, true);
						pos++;
					}
				}
				if (monitor != null) {
					monitor.worked(grid.dimJ);
				}
			}
		}
	}

	/**
	 * Maps index p of an axis with d cells linearly from +0.5*scale at p 0 to -0.5*scale at p d-1.
	 */
	private float coord(int p, int d) {
		return scale * (0.5f - (float) p / (d - 1));
	}

	/**
	 * Adds one vote to the voxel's alpha only when cond holds.
	 */
	private static void incAlpha(RGBA8Frame grid, int i, int j, int k, boolean cond) {
		if (cond) {
			grid.setAlpha(i, j, k, grid.getAlpha(i, j, k) + 1);
		}
	}

}
