package org.welrano.math;

import java.util.ArrayList;
import java.util.List;

/**
 * Static ray, line and segment intersection routines. Each fills a result object that the caller
 * passes in and may reuse; the result's type tells a hit from a miss.
 */
public class IntersectionUtilities {

	/**
	 * Result of {@link IntersectionUtilities#lineLine2D}.
	 */
	public static class LineLine2DResult {
		public static enum Type {
			INTERSECTING, NOT_INTERSECTING
		}

		public Type type = Type.NOT_INTERSECTING;
	}

	/**
	 * Result of {@link IntersectionUtilities#lineLine3D}: the closest points of two lines.
	 */
	public static class LineLine3DResult {
		/** Parameter of the closest point on the first line, origin + t0 * direction. */
		public float t0;
		/** Closest point on the second line. */
		public Vector3Df p1 = new Vector3Df();
	}

	/**
	 * Result of {@link IntersectionUtilities#rayMesh3D}.
	 */
	public static class RayMesh3DResult {
		public static enum Type {
			INTERSECTING, NOT_INTERSECTING
		}

		public Type type = Type.NOT_INTERSECTING;
	}

	/**
	 * Result of {@link IntersectionUtilities#rayPlane}. BACK means the line meets the plane behind
	 * the ray origin; point then holds that point.
	 */
	public static class RayPlane3DResult {
		public static enum Type {
			INTERSECTING, BACK, NOT_INTERSECTING
		}

		public Type type = Type.NOT_INTERSECTING;
		public Vector3Df point = new Vector3Df();
	}

	/**
	 * Result of {@link IntersectionUtilities#raySphere3D}: the hits in front of the ray origin,
	 * nearest first.
	 */
	public static class RaySphere3DResult {
		public static enum Type {
			INTERSECTING, NOT_INTERSECTING
		}

		public Type type = Type.NOT_INTERSECTING;
		public List<Vector3Df> intersections = new ArrayList<Vector3Df>();
	}

	/**
	 * Result of {@link IntersectionUtilities#rayTriangle3D}: tuv holds the ray parameter t (in
	 * direction lengths, negative behind the origin) and the barycentric u and v, so the hit is a
	 * + u * (b - a) + v * (c - a).
	 */
	public static class RayTriangle3DResult {
		public static enum Type {
			INTERSECTING, NOT_INTERSECTING
		}

		public Type type = Type.NOT_INTERSECTING;
		public float[] tuv = new float[3];
	}

	/**
	 * Result of {@link IntersectionUtilities#segmentSegment3D}: the closest points of two
	 * segments. Segments closer than 1e-4 count as intersecting.
	 */
	public static class SegmentSegment3DResult {
		static final float THRESHOLD = 1e-4f;

		final Vector3Df p0 = new Vector3Df();
		final Vector3Df p1 = new Vector3Df();
		float distance = Float.MAX_VALUE;
		/** True when an end point of either segment lies at the closest points. */
		boolean atEndPoint;

		/**
		 * Midpoint of the two closest points, written to dst (or a new vector when null).
		 */
		public Vector3Df getMidPoint(Vector3Df dst) {
			if (dst == null)
				dst = new Vector3Df();
			dst.set((p0.c[0] + p1.c[0]) * 0.5f, (p0.c[1] + p1.c[1]) * 0.5f, (p0.c[2] + p1.c[2]) * 0.5f);
			return dst;
		}

		public boolean isBelowTreshhold() {
			return distance < THRESHOLD;
		}

		/**
		 * Like isBelowTreshhold, but a contact at an end point of either segment (a T vertex, where
		 * one segment ends on the other) does not count.
		 */
		public boolean isIntersectingIgnoreSharedTvert() {
			return isBelowTreshhold() && !atEndPoint;
		}
	}

	/**
	 * Intersects the segments a0-a1 and b0-b1. Segments whose directions differ by a sine below
	 * parallelEpsilon count as parallel and do not intersect. The crossing must lie within the
	 * segments, each parameter widened by tolerance on both ends.
	 */
	public static void lineLine2D(final Vector2D a0, final Vector2D a1, final Vector2D b0, final Vector2D b1,
			final LineLine2DResult result, final float parallelEpsilon, final float tolerance) {
		final double d1x = a1.c[0] - a0.c[0], d1y = a1.c[1] - a0.c[1];
		final double d2x = b1.c[0] - b0.c[0], d2y = b1.c[1] - b0.c[1];
		final double wx = b0.c[0] - a0.c[0], wy = b0.c[1] - a0.c[1];
		final double denom = d1x * d2y - d1y * d2x;
		result.type = LineLine2DResult.Type.NOT_INTERSECTING;
		if (Math.abs(denom) <= parallelEpsilon * Math.hypot(d1x, d1y) * Math.hypot(d2x, d2y))
			return;
		final double s = (wx * d2y - wy * d2x) / denom;
		final double t = (wx * d1y - wy * d1x) / denom;
		if (s >= -tolerance && s <= 1 + tolerance && t >= -tolerance && t <= 1 + tolerance)
			result.type = LineLine2DResult.Type.INTERSECTING;
	}

	/**
	 * Closest points of the lines o0 + t0 * d0 and o1 + t1 * d1. For parallel lines t0 is 0 and p1
	 * the point of the second line nearest o0.
	 */
	public static void lineLine3D(final Vector3Df o0, final Vector3Df d0, final Vector3Df o1, final Vector3Df d1,
			final LineLine3DResult result) {
		final float[] u = d0.c, v = d1.c;
		final double wx = o0.c[0] - o1.c[0], wy = o0.c[1] - o1.c[1], wz = o0.c[2] - o1.c[2];
		final double a = dot(u, u), b = dot(u, v), c = dot(v, v);
		final double d = u[0] * wx + u[1] * wy + u[2] * wz, e = v[0] * wx + v[1] * wy + v[2] * wz;
		final double den = a * c - b * b;
		final double t0, t1;
		if (den <= 1e-12 * a * c) {
			t0 = 0;
			t1 = e / c;
		} else {
			t0 = (b * e - c * d) / den;
			t1 = (a * e - b * d) / den;
		}
		result.t0 = (float) t0;
		result.p1.set((float) (o1.c[0] + t1 * v[0]), (float) (o1.c[1] + t1 * v[1]), (float) (o1.c[2] + t1 * v[2]));
	}

	/**
	 * Tests the ray against the polygon faces of a mesh (each face a list of vertex indices, split
	 * into a triangle fan). With forwardOnly only hits in front of the origin count; otherwise the
	 * whole line is tested. A null result is created.
	 */
	public static RayMesh3DResult rayMesh3D(final Vector3Df[] vertices, final int[][] faces, final Vector3Df origin,
			final Vector3Df direction, final boolean forwardOnly, RayMesh3DResult result) {
		if (result == null)
			result = new RayMesh3DResult();
		result.type = RayMesh3DResult.Type.NOT_INTERSECTING;
		final RayTriangle3DResult tri = new RayTriangle3DResult();
		for (final int[] face : faces)
			for (int i = 1; i + 1 < face.length; i++)
				if (rayTriangle3D(origin, direction, vertices[face[0]], vertices[face[i]], vertices[face[i + 1]],
						tri).type == RayTriangle3DResult.Type.INTERSECTING && (!forwardOnly || tri.tuv[0] >= 0)) {
					result.type = RayMesh3DResult.Type.INTERSECTING;
					return result;
				}
		return result;
	}

	/**
	 * Intersects the line origin + t * direction with the plane n·x + d = 0. t >= 0 gives
	 * INTERSECTING, t < 0 gives BACK, and a direction parallel to the plane NOT_INTERSECTING. A
	 * null result is created.
	 */
	public static RayPlane3DResult rayPlane(final Vector3Df origin, final Vector3Df direction, final Vector3Df normal,
			final float d, RayPlane3DResult result) {
		if (result == null)
			result = new RayPlane3DResult();
		final float denom = dot(normal.c, direction.c);
		if (denom == 0) {
			result.type = RayPlane3DResult.Type.NOT_INTERSECTING;
			return result;
		}
		final float t = -(dot(normal.c, origin.c) + d) / denom;
		result.point.set(origin.c[0] + t * direction.c[0], origin.c[1] + t * direction.c[1],
				origin.c[2] + t * direction.c[2]);
		result.type = t >= 0 ? RayPlane3DResult.Type.INTERSECTING : RayPlane3DResult.Type.BACK;
		return result;
	}

	/**
	 * Intersects the ray with the sphere. Only points in front of the origin are listed, nearest
	 * first; a tangent ray gives one point. Without any the type is NOT_INTERSECTING.
	 */
	public static void raySphere3D(final Vector3Df origin, final Vector3Df direction, final Vector3Df center,
			final float radius, final RaySphere3DResult result) {
		result.intersections.clear();
		result.type = RaySphere3DResult.Type.NOT_INTERSECTING;
		final float[] o = origin.c, d = direction.c;
		final double wx = o[0] - center.c[0], wy = o[1] - center.c[1], wz = o[2] - center.c[2];
		final double a = dot(d, d), b = 2 * (d[0] * wx + d[1] * wy + d[2] * wz);
		final double disc = b * b - 4 * a * (wx * wx + wy * wy + wz * wz - (double) radius * radius);
		if (disc < 0 || a == 0)
			return;
		final double sq = Math.sqrt(disc);
		for (final double t : sq == 0 ? new double[] { -b / (2 * a) }
				: new double[] { (-b - sq) / (2 * a), (-b + sq) / (2 * a) })
			if (t >= 0)
				result.intersections.add(new Vector3Df((float) (o[0] + t * d[0]), (float) (o[1] + t * d[1]),
						(float) (o[2] + t * d[2])));
		if (!result.intersections.isEmpty())
			result.type = RaySphere3DResult.Type.INTERSECTING;
	}

	/**
	 * Intersects the line origin + t * direction with triangle abc (hits behind the origin count
	 * too, with negative t). A null result is created.
	 */
	public static RayTriangle3DResult rayTriangle3D(final Vector3Df origin, final Vector3Df direction,
			final Vector3Df a, final Vector3Df b, final Vector3Df c, final RayTriangle3DResult result) {
		return rayTriangle3D(origin, direction, a, b, c, 0f, result);
	}

	/**
	 * As above, but the barycentric bounds are widened by tolerance, so hits just outside the
	 * edges (u or v down to -tolerance, u + v up to 1 + tolerance) still count.
	 */
	public static RayTriangle3DResult rayTriangle3D(final Vector3Df origin, final Vector3Df direction,
			final Vector3Df a, final Vector3Df b, final Vector3Df c, final float tolerance, RayTriangle3DResult result) {
		if (result == null)
			result = new RayTriangle3DResult();
		result.type = RayTriangle3DResult.Type.NOT_INTERSECTING;
		final float[] d = direction.c;
		final float e1x = b.c[0] - a.c[0], e1y = b.c[1] - a.c[1], e1z = b.c[2] - a.c[2];
		final float e2x = c.c[0] - a.c[0], e2y = c.c[1] - a.c[1], e2z = c.c[2] - a.c[2];
		final float px = d[1] * e2z - d[2] * e2y, py = d[2] * e2x - d[0] * e2z, pz = d[0] * e2y - d[1] * e2x;
		final float det = e1x * px + e1y * py + e1z * pz;
		if (Math.abs(det) < 1e-12f)
			return result;
		final float inv = 1f / det;
		final float sx = origin.c[0] - a.c[0], sy = origin.c[1] - a.c[1], sz = origin.c[2] - a.c[2];
		final float u = (sx * px + sy * py + sz * pz) * inv;
		if (u < -tolerance || u > 1 + tolerance)
			return result;
		final float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
		final float v = (d[0] * qx + d[1] * qy + d[2] * qz) * inv;
		if (v < -tolerance || u + v > 1 + tolerance)
			return result;
		result.tuv[0] = (e2x * qx + e2y * qy + e2z * qz) * inv;
		result.tuv[1] = u;
		result.tuv[2] = v;
		result.type = RayTriangle3DResult.Type.INTERSECTING;
		return result;
	}

	/**
	 * Closest points of the segments p0-p1 and q0-q1.
	 */
	public static void segmentSegment3D(final Vector3Df p0, final Vector3Df p1, final Vector3Df q0, final Vector3Df q1,
			final SegmentSegment3DResult result) {
		final double[] d1 = new double[3], d2 = new double[3], r = new double[3];
		for (int i = 0; i < 3; i++) {
			d1[i] = p1.c[i] - p0.c[i];
			d2[i] = q1.c[i] - q0.c[i];
			r[i] = p0.c[i] - q0.c[i];
		}
		final double a = dot(d1, d1), e = dot(d2, d2), f = dot(d2, r), eps = 1e-12;
		double s, t;
		if (a <= eps && e <= eps) {
			s = t = 0;
		} else if (a <= eps) {
			s = 0;
			t = clamp01(f / e);
		} else {
			final double c = dot(d1, r);
			if (e <= eps) {
				t = 0;
				s = clamp01(-c / a);
			} else {
				final double b = dot(d1, d2), denom = a * e - b * b;
				s = denom > 0 ? clamp01((b * f - c * e) / denom) : 0;
				t = (b * s + f) / e;
				if (t < 0) {
					t = 0;
					s = clamp01(-c / a);
				} else if (t > 1) {
					t = 1;
					s = clamp01((b - c) / a);
				}
			}
		}
		for (int i = 0; i < 3; i++) {
			result.p0.c[i] = (float) (p0.c[i] + s * d1[i]);
			result.p1.c[i] = (float) (q0.c[i] + t * d2[i]);
		}
		result.distance = distance(result.p0.c, result.p1.c);
		result.atEndPoint = false;
		for (final Vector3Df end : new Vector3Df[] { p0, p1, q0, q1 })
			result.atEndPoint |= distance(end.c, result.p0.c) < SegmentSegment3DResult.THRESHOLD
					|| distance(end.c, result.p1.c) < SegmentSegment3DResult.THRESHOLD;
	}

	private static float dot(final float[] a, final float[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double dot(final double[] a, final double[] b) {
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double clamp01(final double x) {
		return x < 0 ? 0 : x > 1 ? 1 : x;
	}

	private static float distance(final float[] a, final float[] b) {
		final float dx = a[0] - b[0], dy = a[1] - b[1], dz = a[2] - b[2];
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}
}
