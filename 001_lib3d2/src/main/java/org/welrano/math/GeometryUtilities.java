package org.welrano.math;

import java.util.List;

/**
 * Static geometry helpers: areas, normals, centroids and distances to points, lines and planes.
 */
public class GeometryUtilities {

	/**
	 * Area of a planar polygon, half the length of its Newell normal. The polygon is closed
	 * implicitly; fewer than three corners give 0.
	 */
	public static double areaPolygon3D(final List<Vector3Df> polygon) {
		final double[] n = newell(polygon);
		return 0.5 * Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
	}

	/**
	 * Area of the triangle abc. With a normal the area is signed: positive when abc winds
	 * counter-clockwise seen from the normal's side (the normal should be of unit length). With a
	 * null normal it is the unsigned area.
	 */
	public static float areaTriangle(final Vector3Df a, final Vector3Df b, final Vector3Df c, final Vector3Df normal) {
		final float ux = b.c[0] - a.c[0], uy = b.c[1] - a.c[1], uz = b.c[2] - a.c[2];
		final float vx = c.c[0] - a.c[0], vy = c.c[1] - a.c[1], vz = c.c[2] - a.c[2];
		final float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
		if (normal == null)
			return 0.5f * (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
		return 0.5f * (nx * normal.c[0] + ny * normal.c[1] + nz * normal.c[2]);
	}

	/**
	 * Unit normal of a polygon by Newell's method, oriented by the right-hand rule over the
	 * corner order. A degenerate polygon gives the zero vector.
	 */
	public static Vector3Df calculateNormal(final List<Vector3Df> polygon) {
		final double[] n = newell(polygon);
		final double len = Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
		if (len == 0)
			return new Vector3Df();
		return new Vector3Df((float) (n[0] / len), (float) (n[1] / len), (float) (n[2] / len));
	}

	/**
	 * Writes the average of the xyz triples in vertices[from, to) (float indices) to out[0..2].
	 * An empty range leaves out unchanged.
	 */
	public static void centroid3D(final float[] vertices, final int from, final int to, final float[] out) {
		final int count = (to - from) / 3;
		if (count == 0)
			return;
		double x = 0, y = 0, z = 0;
		for (int i = from; i + 2 < to; i += 3) {
			x += vertices[i];
			y += vertices[i + 1];
			z += vertices[i + 2];
		}
		out[0] = (float) (x / count);
		out[1] = (float) (y / count);
		out[2] = (float) (z / count);
	}

	/**
	 * Distance between (x0, y0, z0) and (x1, y1, z1); the coordinates come axis by axis.
	 */
	public static float distance3D(final float x0, final float x1, final float y0, final float y1, final float z0,
			final float z1) {
		final float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Signed distance n·v - d of v from the plane of unit normal n at distance d from the origin,
	 * positive on the side the normal points to.
	 */
	public static float distanceToPlane(final Vector3Df normal, final float distance, final Vector3Df v) {
		return normal.c[0] * v.c[0] + normal.c[1] * v.c[1] + normal.c[2] * v.c[2] - distance;
	}

	/**
	 * Squared distance of v from the infinite line through point along direction (any non-zero
	 * length).
	 */
	public static float squaredDistanceToLine(final Vector3Df point, final Vector3Df direction, final Vector3Df v) {
		final float[] d = direction.c;
		final float wx = v.c[0] - point.c[0], wy = v.c[1] - point.c[1], wz = v.c[2] - point.c[2];
		final float cx = wy * d[2] - wz * d[1], cy = wz * d[0] - wx * d[2], cz = wx * d[1] - wy * d[0];
		return (cx * cx + cy * cy + cz * cz) / (d[0] * d[0] + d[1] * d[1] + d[2] * d[2]);
	}

	/** Newell's sum: twice the vector area of the closed polygon. */
	private static double[] newell(final List<Vector3Df> polygon) {
		final double[] n = new double[3];
		final int count = polygon.size();
		for (int i = 0; i < count; i++) {
			final float[] p = polygon.get(i).c, q = polygon.get((i + 1) % count).c;
			n[0] += (double) (p[1] - q[1]) * (p[2] + q[2]);
			n[1] += (double) (p[2] - q[2]) * (p[0] + q[0]);
			n[2] += (double) (p[0] - q[0]) * (p[1] + q[1]);
		}
		return n;
	}
}
