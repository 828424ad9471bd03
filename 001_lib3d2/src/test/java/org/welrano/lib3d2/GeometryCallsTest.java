/*
 * Drives the library's geometry routines end to end and checks their results: polygon tessellation
 * with holes and texcoords, voxelization of box meshes, rasterization of a triangle onto a height
 * grid, ray and lasso picking over an object set, vertex sharing in GeomCompressor, and OBJ export
 * read back through the parser. Smaller tests cover bounding boxes of quads and squares, face
 * renumbering in hole relations, axis signs, topology copying, cloning, and text glyphs spread
 * over texture mosaics. Helpers build the fixtures: 1-based box meshes, 0-based cubes, a fixed
 * frustum with its unit-cube matrix, and an area check for tessellation results. Each test builds
 * its own objects. The text test is the exception: it uses the default text cache, so the glyphs
 * it caches stay there.
 */
package org.welrano.lib3d2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Font;
import java.awt.Polygon;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionMode;
import org.welrano.lib3d2.IC3DIntersectableObject.IntersectionModeRay;
import org.welrano.lib3d2.buffers.C3DAwtTextCache;
import org.welrano.lib3d2.buffers.C3DGeometry;
import org.welrano.lib3d2.buffers.C3DGeometryData;
import org.welrano.lib3d2.buffers.C3DMaterialUtilities;
import org.welrano.lib3d2.buffers.IC3DGeometryContainerUtils;
import org.welrano.lib3d2.buffers.IC3DMaterial;
import org.welrano.lib3d2.buffers.GeomCompressor;
import org.welrano.lib3d2.leaf.C3DAbstractAxes;
import org.welrano.lib3d2.leaf.C3DAxis;
import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.lib3d2.leaf.C3DQuad;
import org.welrano.lib3d2.leaf.C3DSquare;
import org.welrano.lib3d2.misc.C3DGLTexture;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.lib3d2.obj.C3DOBJParser;
import org.welrano.lib3d2.tesselator.C3DGLUTessellator;
import org.welrano.math.Vector3Df;
import org.welrano.video.RGBA8Frame;

/**
 * The library's geometry calls: tessellate, voxelize, rasterize, pick by ray and lasso, compress.
 */
public class GeometryCallsTest {

	/** Eight corners of the cube [-50,50]^3, near quad first, and the matrix mapping it to [-1,1]^3. */
	private static final float[][] FRUSTUM = { { -50, -50, 50 }, { 50, -50, 50 }, { 50, 50, 50 }, { -50, 50, 50 },
			{ -50, -50, -50 }, { 50, -50, -50 }, { 50, 50, -50 }, { -50, 50, -50 } };
	/**
	 * Diagonal matrix scaling each axis by 0.02, so a frustum corner at ±50 lands on ±1.
	 */
	private static final float[] TO_UNIT = { 0.02f, 0, 0, 0, 0, 0.02f, 0, 0, 0, 0, 0.02f, 0, 0, 0, 0, 1 };

	/** Signed xy areas of the result's triangles; all must share one winding. Returns their sum. */
	private static float area(final C3DGLUTessellator.Result r, final float[] v, final int triangles) {
		// A triangle list holds three indices per triangle.
		assertEquals(3 * triangles, r.indices.length);
		float sum = 0;
		for (int t = 0; t < r.indices.length; t += 3) {
			// Each index is resolved against both the input coordinates and the vertices the
			// tessellator added.
			final float[] a = C3DGLUTessellator.getTessVertex(r.indices[t], v, r.addVertices, null);
			final float[] b = C3DGLUTessellator.getTessVertex(r.indices[t + 1], v, r.addVertices, null);
			final float[] c = C3DGLUTessellator.getTessVertex(r.indices[t + 2], v, r.addVertices, null);
			// Half the z component of (b−a)×(c−a); e.g. a=(0,0), b=(1,0), c=(0,1) gives
			// (1·1−0·0)/2 = 0.5, positive for counter-clockwise.
			final float s = ((b[0] - a[0]) * (c[1] - a[1]) - (c[0] - a[0]) * (b[1] - a[1])) / 2;
			// Fails as soon as a triangle's sign differs from the running sum; zero-area triangles
			// pass.
			assertTrue(sum * s >= 0);
			sum += s;
		}
		// The absolute value lets either winding give a positive area.
		return Math.abs(sum);
	}

	@Test
	public void tessellatesConvexConcaveAndHoledPolygons() {
		final float[] z = { 0, 0, 1 };
		// convex pentagon of area 5 and a concave L of area 3
		final float[] pentagon = { 0, 0, 0, 2, 0, 0, 3, 1, 0, 2, 2, 0, 0, 2, 0 };
		assertEquals(5f, area(C3DGLUTessellator.tessellate(pentagon, z), pentagon, 3), 1e-5f);
		// A 2×2 square minus a 1×1 corner is 3; six corners give four triangles.
		final float[] ell = { 0, 0, 0, 2, 0, 0, 2, 1, 0, 1, 1, 0, 1, 2, 0, 0, 2, 0 };
		assertEquals(3f, area(C3DGLUTessellator.tessellate(ell, z), ell, 4), 1e-5f);

		// 4x4 square with a 2x2 square hole, after two unrelated indices, with texcoords xy/4
		final float[] v = { 0, 0, 0, 4, 0, 0, 4, 4, 0, 0, 4, 0, 1, 1, 0, 3, 1, 0, 3, 3, 0, 1, 3, 0 };
		final float[] tc = new float[16];
		for (int i = 0; i < 8; i++) {
			tc[2 * i] = v[3 * i] / 4;
			tc[2 * i + 1] = v[3 * i + 1] / 4;
		}
		// Positions 2–5 hold the outer square and 6–9 the hole; the leading 7,7 must be skipped.
		final int[] idx = { 7, 7, 0, 1, 2, 3, 4, 5, 6, 7 };
		// The same idx array indexes tc, so every corner's texcoord shares its position index.
		final C3DGLUTessellator.Result r = C3DGLUTessellator.tessellate(v, idx, 2, 6, new int[] { 6, 10 }, tc, idx);
		// 16 − 4 = 12, and a ring of eight corners around one hole needs eight triangles.
		assertEquals(12f, area(r, v, 8), 1e-5f);
		for (int t = 0; t < r.indices.length; t += 3) {
			float cx = 0, cy = 0;
			for (int k = 0; k < 3; k++) {
				final float[] p = C3DGLUTessellator.getTessVertex(r.indices[t + k], v, r.addVertices, null);
				final float[] uv = C3DGLUTessellator.getTessTexCoord(r.indicesTexCoords[t + k], tc, r.addTexCoords, null);
				// Added vertices too must carry texcoords equal to position/4.
				assertArrayEquals(new float[] { p[0] / 4, p[1] / 4 }, uv, 1e-6f);
				cx += p[0] / 3;
				cy += p[1] / 3;
			}
			// no triangle lies in the hole
			assertTrue(cx < 1 || cx > 3 || cy < 1 || cy > 3);
		}
	}

	@Test
	public void degenerateOrFailingPolygonsGiveNoForeignTriangles() {
		// collinear corners enclose nothing
		assertEquals(0, C3DGLUTessellator.tessellate(new float[] { 0, 0, 0, 1, 0, 0, 2, 0, 0, 3, 0, 0 }).indices.length);
		// a failing face (index past the vertices) gives back its own range only
		final float[] tri = { 0, 0, 0, 1, 0, 0, 0, 1, 0 };
		// The second face (positions 3–5) names vertex 9, but there are only three vertices.
		final int[] idx = { 0, 1, 2, 2, 1, 9 };
		assertArrayEquals(new int[] { 2, 1, 9 }, C3DGLUTessellator.tessellate(tri, idx, 3, 6, null).indices);
		// and the shared tessellator still works afterwards
		assertEquals(0.5f, area(C3DGLUTessellator.tessellate(tri, idx, 0, 3, null), tri, 1), 1e-6f);
	}

	/** Box from lo to hi as quads (-x, +x, -y, +y, -z, +z), optionally open: without -x, -y and -z. */
	private static C3DMesh box(final float[] lo, final float[] hi, final boolean open) {
		final C3DMesh m = new C3DMesh("box");
		// Bits 0, 1 and 2 of i pick lo or hi for x, y and z; vertex i is later referred to as i+1.
		for (int i = 0; i < 8; i++)
			m.addVertex((i & 1) == 0 ? lo[0] : hi[0], (i & 2) == 0 ? lo[1] : hi[1], (i & 4) == 0 ? lo[2] : hi[2]);
		// Face indices are 1-based: {1,5,7,3} means vertices 0,4,6,2, all with x = lo, i.e. the −x
		// face.
		final int[][] faces = { { 1, 5, 7, 3 }, { 2, 4, 8, 6 }, { 1, 2, 6, 5 }, { 3, 7, 8, 4 }, { 1, 3, 4, 2 }, { 5, 6, 8, 7 } };
		// When open, starts at 1 and steps by 2, keeping only faces 1, 3 and 5 (+x, +y, +z).
		for (int f = open ? 1 : 0; f < 6; f += open ? 2 : 1) {
			final int id = m.newFace();
			for (final int i : faces[f])
				m.addFaceIndexes(id, new int[] { i });
		}
		return m;
	}

	@Test
	public void voxelizesACube() {
		// off-centre in z (rows are mirrored in j); coords run 0.5, 0.375 .. -0.5
		final float[] lo = { -0.3f, -0.3f, -0.45f }, hi = { 0.3f, 0.3f, -0.05f };
		// The open box keeps only the +x, +y and +z faces, and the same grid is expected as for
		// the closed one.
		for (final boolean open : new boolean[] { false, true }) {
			final RGBA8Frame grid = new RGBA8Frame(9, 9, 9);
			new C3DVoxelizer().voxelize(box(lo, hi, open), 1f, grid, null);
			for (int i = 0; i < 9; i++)
				for (int j = 0; j < 9; j++)
					for (int k = 0; k < 9; k++) {
						// i=0 gives x=0.5 and i=8 gives x=−0.5; j=0 gives z=−0.5. Samples fall on
						// multiples of 0.125, and the box faces at ±0.3, −0.45 and −0.05 lie
						// between them, so no sample sits on a face.
						final float x = 0.5f - i / 8f, y = 0.5f - k / 8f, z = 0.5f - (8 - j) / 8f;
						final boolean inside = x > lo[0] && x < hi[0] && y > lo[1] && y < hi[1] && z > lo[2] && z < hi[2];
						// all three casts find a voxel of the box inside (an odd hit count leaves a
						// ray inside), and fewer than two casts any other
						assertEquals("open " + open + " at " + i + "," + j + "," + k, inside ? 3 : 0, grid.getAlpha(i, j, k));
					}
		}
	}

	@Test
	public void rasterizesATriangleOntoTheHeightGrid() {
		// grid of 5x5 samples over [10,14]x[20,24]; heights x+z-29 on the triangle, lowered by 1
		final Map<Integer, Float> written = new HashMap<>();
		final C3DRasterizer rasterizer = new C3DRasterizer(new C3DRasterizer.IRasterizable() {
			public float getOriginX() { return 10; }
			public float getOriginY() { return 20; }
			public float getWidthX() { return 4; }
			public float getWidthY() { return 4; }
			public int getNumSamplesX() { return 5; }
			public int getNumSamplesY() { return 5; }
		}, (col, row, dest) -> {
			// The callback gets a run of heights starting at col in one row.
			for (int c = 0; c < dest.length; c++)
				written.put(10 * (col + c) + row, dest[c]);
		});
		// Corners (x,y,z) = (10,1,20), (14,5,20), (10,5,24): each height equals x+z−29, e.g.
		// 14+20−29 = 5.
		final float[] v = { 10, 1, 20, 14, 5, 20, 10, 5, 24 };
		RasterizerUtilities.rasterize(v, new int[] { 0, 1, 2 }, new int[] { 3 }, new Vector3Df[] { Vector3Df.Y }, 1,
				rasterizer);
		for (final Map.Entry<Integer, Float> e : written.entrySet()) {
			final int col = e.getKey() / 10, row = e.getKey() % 10;
			// With spacing 1 from origin (10,20), col = x−10 and row = z−20, so the triangle
			// covers col+row ≤ 4 and the lowered height x+z−30 is col+row.
			assertTrue(col + row <= 4);
			assertEquals(col + row, e.getValue(), 1e-5f);
		}
		// (1,1), (1,2) and (2,1) lie strictly inside the triangle, so they must be written.
		for (final int inner : new int[] { 11, 12, 21 })
			assertTrue(written.containsKey(inner));
	}

	/** Axis-aligned cube of half size 1 around (x,y,z), as six quads. */
	private static C3DGeometry cube(final float x, final float y, final float z) {
		final float[] v = new float[24];
		for (int i = 0; i < 8; i++) {
			// Bits of i pick −1 or +1 around the centre; the faces index these corners 0-based,
			// four per quad.
			v[3 * i] = x + ((i & 1) == 0 ? -1 : 1);
			v[3 * i + 1] = y + ((i & 2) == 0 ? -1 : 1);
			v[3 * i + 2] = z + ((i & 4) == 0 ? -1 : 1);
		}
		return new C3DGeometry(v, new int[] { 0, 4, 6, 2, 1, 3, 7, 5, 0, 1, 5, 4, 2, 6, 7, 3, 0, 2, 3, 1, 4, 5, 7, 6 },
				new int[] { 4, 4, 4, 4, 4, 4 });
	}

	@Test
	public void rayPicksTheNearerOfTwoBoxes() {
		final C3DGeometry far = cube(0, 0, -5), near = cube(0, 0, 0);
		final C3DObjectSet set = new C3DObjectSet();
		set.addAll(Arrays.asList(far, near));
		// The ray starts at z=10 and heads down −z; the near cube's face at z=1 is 9 away, the far
		// cube's at z=−4 is 14. Asking for the first key at or after 0 takes the nearest hit.
		final IntersectionInfo hit = set.getRayIntersectionMap(null, FRUSTUM, TO_UNIT, IntersectionModeRay.OBJECT,
				new Vector3Df(0.2f, 0.3f, 10), new Vector3Df(0, 0, -1), null).getEqualOrNextValue(0f);
		assertSame(near, hit.object);
		assertEquals(9f, hit.distance, 1e-4f);
		// a ray past both boxes hits nothing
		assertTrue(set.getRayIntersectionMap(null, FRUSTUM, TO_UNIT, IntersectionModeRay.OBJECT,
				new Vector3Df(3, 0, 10), new Vector3Df(0, 0, -1), null).isEmpty());
	}

	@Test
	public void lassoSelectsTheObjectItEncloses() {
		final C3DGeometry left = cube(-3, 0, 0), right = cube(3, 0, 0);
		final C3DObjectSet set = new C3DObjectSet();
		set.addAll(Arrays.asList(left, right));
		// a lasso around the left cube; a top view of 10 px per unit with (0,0) at pixel (50,50)
		final Polygon lasso = new Polygon(new int[] { 5, 35, 40, 33, 6 }, new int[] { 30, 28, 50, 70, 66 }, 5);
		final C3DIntersectionRaster raster = new C3DIntersectionRaster(null, lasso) {
			@Override
			protected int[] projectVertexToRaster(final Vector3Df p) {
				return new int[] { Math.round(50 + 10 * p.c[0] - getOffsetX()), Math.round(50 - 10 * p.c[1] - getOffsetY()), 1 };
			}

			@Override
			public float[][] getBoundingBoxFrustum() {
				return FRUSTUM;
			}
		};
		assertEquals(Collections.singleton(left), set.getIntersection(raster, IntersectionMode.CONTAINS_OBJECT, null));
	}

	@Test
	public void geomCompressorSharesVerticesAndKeepsUVsInStep() {
		final GeomCompressor gc = new GeomCompressor(0, 4, 8);
		// a face with repeats (0,1,2,1,1,2,0 gives 0,1,2,1,2) and one with rejected infinite/NaN corners
		for (final float[] face : new float[][] { { 0, 1, 2, 1, 1, 2, 0 }, { 0, Float.POSITIVE_INFINITY, 1, 2, Float.NaN } }) {
			for (final float c : face) {
				gc.addPt(0, new float[] { c, c + 1, 0 }, 0);
				gc.addPt(1, new float[] { c / 4, 0.5f }, 0);
			}
			gc.endFace();
		}
		// Both faces reuse the same three points, so the indices are 0,1,2,1,2 and 0,1,2, with
		// nine floats of vertices.
		assertArrayEquals(new int[] { 5, 3 }, gc.getCounts());
		assertArrayEquals(new int[] { 0, 1, 2, 1, 2, 0, 1, 2 }, gc.getIndices(0));
		assertEquals(9, gc.getVertices(0).length);
		// a UV set first given mid-face is padded to the positions already there
		gc.addPt(0, new float[] { 5, 5, 5 }, 0);
		gc.addPt(0, new float[] { 6, 5, 5 }, 0);
		// UV set 2 first appears at the face's second corner.
		gc.addPt(2, new float[] { 0.25f, 0.75f }, 0);
		gc.addPt(0, new float[] { 6, 6, 5 }, 0);
		gc.addPt(2, new float[] { 0.5f, 0.5f }, 0);
		gc.endFace();
		// Padding makes set 2 list one index per position index.
		assertEquals(gc.getIndices(0).length, gc.getIndices(2).length);

		// appending a geometry re-adds every corner with its own texcoord
		final C3DGeometry g = new C3DGeometry(new float[] { 0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0 }, new int[] { 0, 1, 2, 0, 2, 3 },
				new int[] { 3, 3 }, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, new int[] { 0, 1, 2, 0, 2, 3 }, null);
		final GeomCompressor copy = new GeomCompressor(1, 4, 6);
		copy.append(g);
		assertArrayEquals(new int[] { 3, 3 }, copy.getCounts());
		// The quad's shared corners 0 and 2 keep their own texcoords, so the UVs come back as
		// given.
		assertArrayEquals(new float[] { 0, 0, 1, 0, 1, 1, 0, 1 }, copy.getVertices(1), 0);
		assertArrayEquals(new int[] { 0, 1, 2, 0, 2, 3 }, copy.getIndices(1));
	}

	@Test
	public void texturedObjExportIsParsedBackWithItsMaterialTexture() throws IOException {
		final IC3DMaterial wood = new C3DMaterialUtilities.C3DSimpleMaterial(null, false) {
			@Override
			public String getWSTexturePathShortened() {
				// Only this path is overridden, so the export has a texture to name.
				return "textures/wood.png";
			}
		};
		final File obj = new File(Files.createTempDirectory("export").toFile(), "model.obj");
		new C3DGeometryData<IC3DMaterial>(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 }, new float[] { 0, 0, 1, 0, 0, 1 },
				new int[] { 0, 1, 2 }, new int[] { 0, 1, 2 }, new int[] { 3 }, null, new int[] { 0 },
				new IC3DMaterial[] { wood }).writeObj(obj.getPath());
		try (BufferedReader in = new BufferedReader(new FileReader(obj))) {
			final C3DMesh mesh = C3DOBJParser.parse("model", in);
			// The first material is exported as mat0, and its texture is read back as the file
			// name alone, without the textures/ directory.
			assertEquals(Collections.singletonMap("mat0", "wood.png"), C3DOBJParser.parseMTLTextures(obj, mesh));
		}
	}

	@Test
	public void quadAndSquareBoundsFollowTheirPoints() {
		// a quad made without points, as the orthogonal sign makes it, then moved
		final C3DQuad q = new C3DQuad(true);
		// A quad made without points has a bounding box that reaches only x = 0.
		assertEquals(0f, q.getLocalBoundingBox().getMaxX(), 0f);
		q.setPoint(2, 2, 3, 4);
		assertEquals(2f, q.getLocalBoundingBox().getMaxX(), 0f);
		assertEquals(4f, q.getLocalBoundingBox().getMaxZ(), 0f);

		// moving one default square leaves the others where they were
		final C3DSquare a = new C3DSquare();
		assertEquals(-0.5f, a.getLocalBoundingBox().getMinX(), 0f);
		a.setLocation(1, 1, 0);
		assertEquals(1f, a.getLocalBoundingBox().getMinX(), 0f);
		// A new square still starts at −0.5, so moving one square does not move the default shape
		// the others use.
		assertEquals(-0.5f, new C3DSquare().getLocalBoundingBox().getMinX(), 0f);
	}

	@Test
	public void holeRelationsFollowAddedAndRemovedFaces() {
		final IC3DGeometryContainerUtils.HoleHelper added = new IC3DGeometryContainerUtils.HoleHelper(new int[] { 7, 6, -1 });
		added.addedFaces(new int[] { 2, 5 }, new int[] { 1, 2 });
		// Adding faces moves the stored numbers 7 and 6 up by three, to 10 and 9; −1 is kept as
		// is.
		assertArrayEquals(new int[] { 10, 9, -1 }, added.createArray());
		final IC3DGeometryContainerUtils.HoleHelper hh = new IC3DGeometryContainerUtils.HoleHelper(new int[] { 70, 71, -1 });
		final BitSet removed = new BitSet();
		removed.set(0);
		hh.removeFaces(removed);
		// Removing face 0 moves 70 and 71 down by one; −1 again stays.
		assertArrayEquals(new int[] { 69, 70, -1 }, hh.createArray());
	}

	@Test
	public void axisSignIsSetNotToggled() {
		final C3DAxis z = new C3DAxis(C3DAxis.AX.Z);
		final C3DAbstractAxes<C3DAxis> axes = new C3DAbstractAxes<C3DAxis>(1f,
				Arrays.asList(new C3DAxis(C3DAxis.AX.X), new C3DAxis(C3DAxis.AX.Y), z)) {
		};
		axes.setBAxisSign(false);
		// A repeated call leaves the sign negative, so the setter assigns rather than flips.
		axes.setBAxisSign(false);
		assertEquals(-1f, z.getZ(1), 0f);
		z.setBAxisSign(true);
		z.setBAxisSign(true);
		assertEquals(1f, z.getZ(1), 0f);
	}

	@Test
	public void topologyWithTextureIndicesFitsAnUntexturedTarget() {
		final C3DGeometryData<IC3DMaterial> target = new C3DGeometryData<>(new float[9], new int[] { 0, 1, 2 }, new int[] { 3 }, null);
		final int[] uvIndices = { 2, 1, 0 };
		target.setTopology(new C3DGeometryData<IC3DMaterial>(new float[9], new float[6], new int[] { 0, 1, 2 }, uvIndices,
				new int[] { 3 }, null, null, null), 1);
		// The target takes the source's texture index array itself, not a copy.
		assertSame(uvIndices, target.getIndices()[1]);
	}

	@Test
	public void plainGeometryCloneIsACopy() throws Exception {
		final C3DDLGeometry g = new C3DDLGeometry("g");
		final Method clone = C3DDLGeometry.class.getDeclaredMethod("clone");
		// Reflection is used because clone may not be public on this class.
		clone.setAccessible(true);
		final C3DDLGeometry copy = (C3DDLGeometry) clone.invoke(g);
		assertNotSame(g, copy);
		// The mesh must be copied too, not shared with the original.
		assertNotSame(g.getMesh(), copy.getMesh());
		assertEquals("g", copy.getName());
	}

	@Test
	public void textSpanningMosaicsIsDrawnFromOneTexture() {
		// glyphs this tall fill a 1024 by 1024 mosaic in two rows of four; a first text takes five
		final Font font = new Font(Font.SANS_SERIF, Font.PLAIN, 300);
		C3DAwtTextCache.getDefault().new_Handle(font, "ABCDE");
		final String text = "EFGHKM";
		final C3DAwtTextCache.C3DTextHandle handle = C3DAwtTextCache.getDefault().new_Handle(font, text);
		// The text is drawn from its first texture handle only, so every glyph must be in that
		// frame.
		final RGBA8Frame frame = (RGBA8Frame) ((C3DGLTexture) handle.getTextureHandles()[0].getNamedObject()).getTexture();
		final float[] uv = handle.getTexCoords();
		for (int c = 0; c < text.length(); c++) {
			// each character has ink inside its rectangle of the texture that the text binds
			int ink = 0;
			// Each character has eight floats, a u,v pair per corner: entries 0 and 2 bound x,
			// entries 1 and 5 bound y, scaled by the 1024-pixel mosaic.
			for (int x = (int) (uv[8 * c] * 1024); x < (int) (uv[8 * c + 2] * 1024); x++)
				for (int y = (int) (uv[8 * c + 1] * 1024); y < (int) (uv[8 * c + 5] * 1024); y++)
					ink += frame.getAlpha(x, y, 0);
			assertTrue(text.charAt(c) + " has no ink", ink > 0);
		}
	}
}
