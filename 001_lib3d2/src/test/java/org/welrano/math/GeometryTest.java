package org.welrano.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.welrano.math.IntersectionUtilities.RayPlane3DResult;
import org.welrano.math.IntersectionUtilities.RaySphere3DResult;
import org.welrano.math.IntersectionUtilities.RayTriangle3DResult;

/**
 * Intersections, overlaps, bases and the sun position.
 */
public class GeometryTest {

	private static Vector3Df v(final float x, final float y, final float z) {
		return new Vector3Df(x, y, z);
	}

	private static void assertVec(final float x, final float y, final float z, final Vector3Df actual) {
		assertEquals(x, actual.c[0], 1e-4f);
		assertEquals(y, actual.c[1], 1e-4f);
		assertEquals(z, actual.c[2], 1e-4f);
	}

	@Test
	public void rayTriangleGivesDistanceAndBarycentrics() {
		final Vector3Df a = v(0, 0, 0), b = v(2, 0, 0), c = v(0, 2, 0);
		final RayTriangle3DResult r = IntersectionUtilities.rayTriangle3D(v(0.5f, 1, 5), v(0, 0, -1), a, b, c, null);
		assertEquals(RayTriangle3DResult.Type.INTERSECTING, r.type);
		assertEquals(5, r.tuv[0], 1e-5f);
		assertEquals(0.25f, r.tuv[1], 1e-5f);
		assertEquals(0.5f, r.tuv[2], 1e-5f);
		// a hit behind the origin still counts, with negative t
		IntersectionUtilities.rayTriangle3D(v(0.5f, 1, -3), v(0, 0, -1), a, b, c, r);
		assertEquals(-3, r.tuv[0], 1e-5f);
		// just outside the hypotenuse: a miss, unless the tolerance covers it
		assertEquals(RayTriangle3DResult.Type.NOT_INTERSECTING,
				IntersectionUtilities.rayTriangle3D(v(1.01f, 1.01f, 1), v(0, 0, -1), a, b, c, r).type);
		assertEquals(RayTriangle3DResult.Type.INTERSECTING,
				IntersectionUtilities.rayTriangle3D(v(1.01f, 1.01f, 1), v(0, 0, -1), a, b, c, 0.05f, r).type);
		// parallel to the triangle
		assertEquals(RayTriangle3DResult.Type.NOT_INTERSECTING,
				IntersectionUtilities.rayTriangle3D(v(0, 0, 1), v(1, 0, 0), a, b, c, r).type);
	}

	@Test
	public void rayPlaneFrontBackAndParallel() {
		// plane y = 2, written n·x + d = 0 with d = -2
		final RayPlane3DResult r = IntersectionUtilities.rayPlane(v(1, 0, 1), v(0, 1, 0), Vector3Df.Y, -2, null);
		assertEquals(RayPlane3DResult.Type.INTERSECTING, r.type);
		assertVec(1, 2, 1, r.point);
		IntersectionUtilities.rayPlane(v(1, 5, 1), v(0, 1, 0), Vector3Df.Y, -2, r);
		assertEquals(RayPlane3DResult.Type.BACK, r.type);
		assertVec(1, 2, 1, r.point);
		assertEquals(RayPlane3DResult.Type.NOT_INTERSECTING,
				IntersectionUtilities.rayPlane(v(1, 5, 1), v(1, 0, 0), Vector3Df.Y, -2, r).type);
	}

	@Test
	public void raySphereListsHitsInFrontNearestFirst() {
		final RaySphere3DResult r = new RaySphere3DResult();
		IntersectionUtilities.raySphere3D(v(-5, 0, 0), v(1, 0, 0), v(0, 0, 0), 1, r);
		assertEquals(RaySphere3DResult.Type.INTERSECTING, r.type);
		assertEquals(2, r.intersections.size());
		assertVec(-1, 0, 0, r.intersections.get(0));
		// from inside only the exit point lies ahead
		IntersectionUtilities.raySphere3D(v(0, 0, 0), v(1, 0, 0), v(0, 0, 0), 1, r);
		assertEquals(1, r.intersections.size());
		assertVec(1, 0, 0, r.intersections.get(0));
		IntersectionUtilities.raySphere3D(v(-5, 2, 0), v(1, 0, 0), v(0, 0, 0), 1, r);
		assertEquals(RaySphere3DResult.Type.NOT_INTERSECTING, r.type);
		IntersectionUtilities.raySphere3D(v(5, 0, 0), v(1, 0, 0), v(0, 0, 0), 1, r);
		assertEquals(RaySphere3DResult.Type.NOT_INTERSECTING, r.type);
	}

	@Test
	public void closestPointsOfLinesAndSegments() {
		final IntersectionUtilities.LineLine3DResult l = new IntersectionUtilities.LineLine3DResult();
		// x axis against the line through (3, 2, 1) along z
		IntersectionUtilities.lineLine3D(v(0, 0, 0), v(2, 0, 0), v(3, 2, 1), v(0, 0, 1), l);
		assertEquals(1.5f, l.t0, 1e-5f);
		assertVec(3, 2, 0, l.p1);

		final IntersectionUtilities.SegmentSegment3DResult s = new IntersectionUtilities.SegmentSegment3DResult();
		// crossing segments
		IntersectionUtilities.segmentSegment3D(v(0, 0, 0), v(2, 0, 0), v(1, 0, -1), v(1, 0, 1), s);
		assertTrue(s.isIntersectingIgnoreSharedTvert());
		assertVec(1, 0, 0, s.getMidPoint(null));
		// the second segment ends on the first: a T vertex
		IntersectionUtilities.segmentSegment3D(v(0, 0, 0), v(2, 0, 0), v(1, 0, 0), v(1, 0, 1), s);
		assertTrue(s.isBelowTreshhold());
		assertFalse(s.isIntersectingIgnoreSharedTvert());
		// the lines cross, but not within the segments
		IntersectionUtilities.segmentSegment3D(v(0, 0, 0), v(2, 0, 0), v(3, 0, -1), v(3, 0, 1), s);
		assertFalse(s.isBelowTreshhold());

		final IntersectionUtilities.LineLine2DResult r = new IntersectionUtilities.LineLine2DResult();
		IntersectionUtilities.lineLine2D(new Vector2D(0, 0), new Vector2D(2, 2), new Vector2D(0, 2), new Vector2D(2, 0),
				r, 1e-6f, 1e-4f);
		assertEquals(IntersectionUtilities.LineLine2DResult.Type.INTERSECTING, r.type);
		IntersectionUtilities.lineLine2D(new Vector2D(0, 0), new Vector2D(2, 2), new Vector2D(3, 0), new Vector2D(5, -2),
				r, 1e-6f, 1e-4f);
		assertEquals(IntersectionUtilities.LineLine2DResult.Type.NOT_INTERSECTING, r.type);
	}

	@Test
	public void basesAndPlaneTransformations() {
		final Vector3Df dir = v(0, 0, 2), normal = v(1, 1, 0);
		final Matrix4x4f basis = BasisUtilities.createBasis(dir, normal);
		// x along dir, y toward the normal, z = x × y
		assertVec(0, 0, 1, basis.multiply3v(v(1, 0, 0), new Vector3Df()));
		final float h = (float) Math.sqrt(0.5);
		assertVec(h, h, 0, basis.multiply3v(v(0, 1, 0), new Vector3Df()));
		assertVec(-h, h, 0, basis.multiply3v(v(0, 0, 1), new Vector3Df()));
		assertVec(0, 0, 1, BasisUtilities.createBasisZUp(v(0, 0, 3)).multiply3v(v(0, 0, 1), new Vector3Df()));
		assertVec(1, 0, 0, BasisUtilities.createBasisZUp(v(1, 0, 0)).multiply3v(v(0, 0, 1), new Vector3Df()));

		// the plane through (1, 2, 3) with normal (1, 1, 0) becomes y = 0
		final Matrix4x4f plane = BasisUtilities.createPlaneTransformation(normal, v(1, 2, 3));
		assertVec(0, 0, 0, plane.multiply4v(v(1, 2, 3), new Vector3Df()));
		assertVec(0, 2 * h, 0, plane.multiply4v(v(2, 3, 3), new Vector3Df()));
		assertEquals(0, plane.multiply4v(v(0, 3, 7), new Vector3Df()).c[1], 1e-5f);
		final Matrix4x4 planeD = BasisUtilities.createPlaneTransformationD(new Vector3D(0, 1, 0), new Vector3D(0, 5, 0));
		final Vector3Df p = new Vector3Df();
		planeD.multiply4v(v(3, 7, -4), p);
		assertVec(3, 2, -4, p);
	}

	@Test
	public void boxAndPolygonOverlaps() {
		final float[] center = { 0, 0, 0 }, half = { 1, 1, 1 };
		assertTrue(OverlapUtilities.pointBox3D(center, half, new float[] { -1, 0.5f, 1 }));
		assertFalse(OverlapUtilities.pointBox3D(center, half, new float[] { 0, 1.1f, 0 }));
		// both ends outside, the segment passes through
		assertTrue(OverlapUtilities.lineBox3D(center, half, new float[] { -3, 0, 0 }, new float[] { 3, 0.5f, 0 }));
		assertFalse(OverlapUtilities.lineBox3D(center, half, new float[] { -3, 0, 0 }, new float[] { -2, 0, 0 }));
		// the same direction as a ray reaches the box
		assertTrue(OverlapUtilities.rayBox3D(center, half, new float[] { -3, 0, 0 }, new float[] { -2, 0, 0 }));
		assertFalse(OverlapUtilities.rayBox3D(center, half, new float[] { -2, 0, 0 }, new float[] { -3, 0, 0 }));
		// a large triangle with all corners outside but cutting the box, and one passing a corner
		assertTrue(OverlapUtilities.triBox3D(0, 0, 0, half, new float[] { -5, -5, 0 }, new float[] { 5, -5, 0 },
				new float[] { 0, 5, 0 }));
		assertFalse(OverlapUtilities.triBox3D(0, 0, 0, half, new float[] { 1.5f, 0, 2 }, new float[] { 0, 1.5f, 2 },
				new float[] { 2, 2, -2 }));
		// frustum of the cube -1..1 scaled on the far side
		final float[][] frustum = { { -1, -1, -1 }, { 1, -1, -1 }, { 1, 1, -1 }, { -1, 1, -1 }, { -2, -2, -3 },
				{ 2, -2, -3 }, { 2, 2, -3 }, { -2, 2, -3 } };
		assertTrue(OverlapUtilities.sphereFrustum3D(0, 0, -2, 1e-5f, frustum));
		assertFalse(OverlapUtilities.sphereFrustum3D(0, 0, 0, 0.5f, frustum));
		assertTrue(OverlapUtilities.sphereFrustum3D(0, 0, 0, 1.5f, frustum));

		final Matrix4x4 id = Matrix4x4.identity();
		final OverlapUtilities.Polygon2D square = OverlapUtilities.convert3Dto2DPolygon(
				Arrays.asList(v(0, 0, 0), v(4, 0, 0), v(4, 0, 4), v(0, 0, 4)), id);
		final OverlapUtilities.Polygon2D inner = OverlapUtilities.convert3Dto2DPolygon(
				Arrays.asList(v(1, 0, 1), v(2, 0, 1), v(2, 0, 2)), id);
		final OverlapUtilities.Polygon2D crossing = OverlapUtilities.convert3Dto2DPolygon(
				Arrays.asList(v(3, 0, -1), v(5, 0, -1), v(5, 0, 2)), id);
		final OverlapUtilities.Polygon2D apart = OverlapUtilities.convert3Dto2DPolygon(
				Arrays.asList(v(5, 0, 5), v(6, 0, 5), v(6, 0, 6)), id);
		assertTrue(OverlapUtilities.polygonPolygon2D(square, inner));
		assertTrue(OverlapUtilities.polygonPolygon2D(inner, square));
		assertTrue(OverlapUtilities.polygonPolygon2D(square, crossing));
		assertFalse(OverlapUtilities.polygonPolygon2D(square, apart));
		// inside the square and within 0.1 of its plane
		assertTrue(OverlapUtilities.pointPolygon3D(square, id, v(1, 0.05f, 3), 0.1f));
		assertFalse(OverlapUtilities.pointPolygon3D(square, id, v(1, 0.5f, 3), 0.1f));
		assertFalse(OverlapUtilities.pointPolygon3D(square, id, v(5, 0, 3), 0.1f));
	}

	@Test
	public void perspectiveMatrixIsDividedByW() {
		// column-first matrix with w = -z, as a perspective projection has
		final float[] m = { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, -1, 0, 0, 0, 0 };
		final float[] p = { 2, 4, -2 };
		Utilities3D.applyMatrix(m, p, 0, p);
		assertEquals(1, p[0], 1e-6f);
		assertEquals(2, p[1], 1e-6f);
		assertEquals(-1, p[2], 1e-6f);
	}

	@Test
	public void cleanupDropsUnusedVerticesAndRenumbers() {
		final float[] vertices = { 0, 0, 0, 1, 1, 1, 2, 2, Float.NaN, 3, 3, 3 };
		final int[] indices = { 3, 2, 3 };
		final float[] result = Utilities3D.cleanup(vertices, indices);
		assertTrue(Arrays.equals(new float[] { 2, 2, 0, 3, 3, 3 }, result));
		assertTrue(Arrays.equals(new int[] { 1, 0, 1 }, indices));
	}

	@Test
	public void areasAndNormals() {
		final java.util.List<Vector3Df> square = Arrays.asList(v(0, 0, 0), v(2, 0, 0), v(2, 2, 0), v(0, 2, 0));
		assertEquals(4, GeometryUtilities.areaPolygon3D(square), 1e-6);
		assertVec(0, 0, 1, GeometryUtilities.calculateNormal(square));
		// signed by the normal, so a point outside the edge bc gets a negative weight
		assertEquals(-1, GeometryUtilities.areaTriangle(v(3, 0, 0), v(2, 0, 0), v(2, 2, 0), Vector3Df.Z), 1e-6f);
		assertEquals(1, GeometryUtilities.areaTriangle(v(3, 0, 0), v(2, 0, 0), v(2, 2, 0), null), 1e-6f);
		assertEquals(1, GeometryUtilities.distanceToPlane(Vector3Df.Y, 2, v(5, 3, 5)), 1e-6f);
		assertEquals(4, GeometryUtilities.squaredDistanceToLine(v(0, 0, 0), v(0, 0, 3), v(0, 2, 7)), 1e-6f);
	}

	@Test
	public void tabulatedFunctionInterpolatesBilinearly() {
		final TabulatedFunction2D f = new TabulatedFunction2D(0, 4, 0, 2, 3) {
			@Override
			public double getValue(final double x, final double y) {
				return x * y;
			}
		};
		f.init();
		// grid points at x 0, 2, 4 and y 0, 1, 2; x*y is bilinear inside each cell
		assertEquals(3 * 1.5, f.getInterpolatedValue(3, 1.5), 1e-9);
		// outside the range the border value is used
		assertEquals(8, f.getInterpolatedValue(10, 5), 1e-9);
	}

	private static double[] sun(final int month, final int day, final int hour, final int minute,
			final double latitude, final double longitude) {
		final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		calendar.clear();
		calendar.set(2015, month - 1, day, hour, minute);
		return SunCalc.getPosition(calendar.getTime(), latitude, longitude);
	}

	@Test
	public void sunPosition() {
		// summer solstice, solar noon at 47°N on the Greenwich meridian: 90 - 47 + 23.44, due south
		double[] p = sun(6, 21, 12, 2, 47, 0);
		assertEquals(66.44, p[1], 1);
		assertEquals(0, p[0], 3);
		// equinox at 30°S: the noon sun stands 60° high in the north
		p = sun(3, 20, 12, 7, -30, 0);
		assertEquals(60, p[1], 1);
		assertEquals(180, Math.abs(p[0]), 3);
		// equinox sunrise at 90°E comes at 00:07 UT, the sun then being in the east (azimuth -90)
		p = sun(3, 20, 0, 7, 47, 90);
		assertEquals(0, p[1], 1.5);
		assertEquals(-90, p[0], 3);
	}
}
