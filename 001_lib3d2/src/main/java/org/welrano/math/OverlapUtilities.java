package org.welrano.math;

import java.util.List;

/**
 * Static overlap tests. Boxes are given by center and half sizes, so center ZERO with half sizes
 * ONE is the cube -1..1 of normalized device coordinates.
 */
public class OverlapUtilities {

	/**
	 * A polygon in the xz plane of some plane transformation, corners in order.
	 */
	public static class Polygon2D {
		final double[] xs;
		final double[] zs;

		Polygon2D(final double[] xs, final double[] zs) {
			this.xs = xs;
			this.zs = zs;
		}
	}

	/**
	 * Transforms the corners with toPlane and keeps their x and z.
	 */
	public static Polygon2D convert3Dto2DPolygon(final List<Vector3Df> polygon, final Matrix4x4 toPlane) {
		final int n = polygon.size();
		final Polygon2D result = new Polygon2D(new double[n], new double[n]);
		final Vector3Df tmp = new Vector3Df();
		for (int i = 0; i < n; i++) {
			toPlane.multiply4v(polygon.get(i), tmp);
			result.xs[i] = tmp.c[0];
			result.zs[i] = tmp.c[2];
		}
		return result;
	}

	/**
	 * Whether the segment p0-p1 overlaps the box (center, half sizes).
	 */
	public static boolean lineBox3D(final float[] center, final float[] half, final float[] p0, final float[] p1) {
		return clipLine(center, half, p0, p1, 1.0);
	}

	/**
	 * Whether p lies in the box (center, half sizes), borders included.
	 */
	public static boolean pointBox3D(final float[] center, final float[] half, final float[] p) {
		for (int i = 0; i < 3; i++)
			if (Math.abs(p[i] - center[i]) > half[i])
				return false;
		return true;
	}

	/**
	 * Even-odd test of the point (x, z) against the polygon of the first n corners.
	 */
	public static boolean pointPolygon2D(final double[] xs, final double[] zs, final float x, final float z, final int n) {
		boolean inside = false;
		for (int i = 0, j = n - 1; i < n; j = i++)
			if ((zs[i] > z) != (zs[j] > z) && x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i])
				inside = !inside;
		return inside;
	}

	/**
	 * Whether p, taken into the plane by toPlane, lies inside the polygon (given in the same plane)
	 * and at most maxPlaneDistance off the plane.
	 */
	public static boolean pointPolygon3D(final Polygon2D polygon, final Matrix4x4 toPlane, final Vector3Df p,
			final float maxPlaneDistance) {
		final Vector3Df q = new Vector3Df();
		toPlane.multiply4v(p, q);
		return Math.abs(q.c[1]) <= maxPlaneDistance
				&& pointPolygon2D(polygon.xs, polygon.zs, q.c[0], q.c[2], polygon.xs.length);
	}

	/**
	 * Whether two polygons overlap: some edges cross or one polygon holds a corner of the other.
	 * Polygons that only touch may count either way.
	 */
	public static boolean polygonPolygon2D(final Polygon2D a, final Polygon2D b) {
		final int na = a.xs.length, nb = b.xs.length;
		if (na == 0 || nb == 0)
			return false;
		for (int i = 0; i < na; i++)
			for (int j = 0; j < nb; j++)
				if (segmentsCross(a.xs[i], a.zs[i], a.xs[(i + 1) % na], a.zs[(i + 1) % na], b.xs[j], b.zs[j],
						b.xs[(j + 1) % nb], b.zs[(j + 1) % nb]))
					return true;
		return cornerInside(a, b) || cornerInside(b, a);
	}

	private static boolean cornerInside(final Polygon2D p, final Polygon2D polygon) {
		for (int i = 0; i < p.xs.length; i++)
			if (pointPolygon2D(polygon.xs, polygon.zs, (float) p.xs[i], (float) p.zs[i], polygon.xs.length))
				return true;
		return false;
	}

	/**
	 * Whether the ray from p0 through p1 (and beyond) hits the box (center, half sizes).
	 */
	public static boolean rayBox3D(final float[] center, final float[] half, final float[] p0, final float[] p1) {
		return clipLine(center, half, p0, p1, Double.POSITIVE_INFINITY);
	}

	/**
	 * Whether the sphere overlaps the frustum given by its eight corners: 0-3 on the near plane and
	 * 4-7 on the far plane, in the same order around. A sphere is out only when it lies wholly
	 * outside one of the six face planes.
	 */
	public static boolean sphereFrustum3D(final float x, final float y, final float z, final float radius,
			final float[][] frustum) {
		final double[] mid = new double[3];
		for (final float[] p : frustum)
			for (int i = 0; i < 3; i++)
				mid[i] += p[i] / 8.0;
		for (final int[] face : FRUSTUM_FACES) {
			final float[] a = frustum[face[0]], b = frustum[face[1]], c = frustum[face[2]];
			final double ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
			final double vx = c[0] - a[0], vy = c[1] - a[1], vz = c[2] - a[2];
			double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
			final double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
			if (len == 0)
				continue;
			// orient the normal toward the inside
			final double side = nx * (mid[0] - a[0]) + ny * (mid[1] - a[1]) + nz * (mid[2] - a[2]);
			final double s = side < 0 ? -1 / len : 1 / len;
			if ((nx * (x - a[0]) + ny * (y - a[1]) + nz * (z - a[2])) * s < -radius)
				return false;
		}
		return true;
	}

	private static final int[][] FRUSTUM_FACES = { { 0, 1, 2 }, { 4, 5, 6 }, { 0, 1, 5 }, { 1, 2, 6 }, { 2, 3, 7 },
			{ 3, 0, 4 } };

	/**
	 * Separating axis test of triangle v0 v1 v2 against the box with center (cx, cy, cz) and half
	 * sizes half.
	 */
	public static boolean triBox3D(final float cx, final float cy, final float cz, final float[] half,
			final float[] v0, final float[] v1, final float[] v2) {
		final double[][] v = new double[3][3];
		final double[] center = { cx, cy, cz };
		for (int i = 0; i < 3; i++) {
			v[0][i] = v0[i] - center[i];
			v[1][i] = v1[i] - center[i];
			v[2][i] = v2[i] - center[i];
		}
		final double[][] edges = new double[3][3];
		for (int i = 0; i < 3; i++)
			for (int k = 0; k < 3; k++)
				edges[i][k] = v[(i + 1) % 3][k] - v[i][k];
		// box face normals
		for (int k = 0; k < 3; k++)
			if (Math.min(v[0][k], Math.min(v[1][k], v[2][k])) > half[k]
					|| Math.max(v[0][k], Math.max(v[1][k], v[2][k])) < -half[k])
				return false;
		// triangle normal, then the nine edge-axis cross products
		if (separates(cross(edges[0], edges[1]), v, half))
			return false;
		final double[] axis = new double[3];
		for (int k = 0; k < 3; k++)
			for (final double[] e : edges) {
				axis[k] = 0;
				axis[(k + 1) % 3] = -e[(k + 2) % 3];
				axis[(k + 2) % 3] = e[(k + 1) % 3];
				if (separates(axis, v, half))
					return false;
			}
		return true;
	}

	private static boolean separates(final double[] axis, final double[][] v, final float[] half) {
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (final double[] p : v) {
			final double d = axis[0] * p[0] + axis[1] * p[1] + axis[2] * p[2];
			min = Math.min(min, d);
			max = Math.max(max, d);
		}
		final double r = half[0] * Math.abs(axis[0]) + half[1] * Math.abs(axis[1]) + half[2] * Math.abs(axis[2]);
		return min > r || max < -r;
	}

	private static double[] cross(final double[] a, final double[] b) {
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	/** Slab test of p0 + t * (p1 - p0), 0 <= t <= tMax, against the box. */
	private static boolean clipLine(final float[] center, final float[] half, final float[] p0, final float[] p1,
			final double tMax) {
		double t0 = 0, t1 = tMax;
		for (int i = 0; i < 3; i++) {
			final double d = p1[i] - p0[i], lo = center[i] - half[i] - p0[i], hi = center[i] + half[i] - p0[i];
			if (d == 0) {
				if (lo > 0 || hi < 0)
					return false;
			} else {
				final double a = lo / d, b = hi / d;
				t0 = Math.max(t0, Math.min(a, b));
				t1 = Math.min(t1, Math.max(a, b));
				if (t0 > t1)
					return false;
			}
		}
		return true;
	}

	private static boolean segmentsCross(final double ax, final double az, final double bx, final double bz,
			final double cx, final double cz, final double dx, final double dz) {
		final double d1 = orient(cx, cz, dx, dz, ax, az), d2 = orient(cx, cz, dx, dz, bx, bz);
		final double d3 = orient(ax, az, bx, bz, cx, cz), d4 = orient(ax, az, bx, bz, dx, dz);
		return (d1 > 0) != (d2 > 0) && (d3 > 0) != (d4 > 0) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0;
	}

	private static double orient(final double ax, final double az, final double bx, final double bz, final double px,
			final double pz) {
		return (bx - ax) * (pz - az) - (bz - az) * (px - ax);
	}
}
