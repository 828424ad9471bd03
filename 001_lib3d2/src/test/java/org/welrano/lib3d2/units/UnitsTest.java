/*
 * Loads a cube from a temporary OBJ file into a live view whose scene ends with a probe unit. The
 * probe counts how many frames reach it and how many GL errors are pending. The first tests switch
 * camera bits, gizmos and viewshed setups, draw frames, and check that each begun frame also
 * finished. The others test the shadow cascade split and the coordinator's memory choice with the
 * projection matrices and the coordinator directly.
 */
package org.welrano.lib3d2.units;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.io.File;
import java.io.PrintWriter;

import javax.media.opengl.GL4;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.leaf.C3DDLGeometry;
import org.welrano.lib3d2.misc.C3DMesh;
import org.welrano.lib3d2.obj.C3DObject;
import org.welrano.lib3d2.state.C3DBookmarks;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.math.Matrix4x4;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.math.Vector4D;
import org.welrano.video.FloatFrame;

/**
 * The render core with its effect units on a live view (needs an X display, Xvfb), and the CPU
 * rules the units rest on.
 */
public class UnitsTest {

	private static Shell shell;
	private static C3DScene scene;
	private static C3DOnscreen view;
	private static Probe probe;

	/**
	 * Last effect unit of the last content: a frame in which any unit threw starts (begun) but
	 * never reaches applyEffect (frames).
	 */
	static class Probe extends C3DAbstractEffectUnit {
		/**
		 * begun counts evaluateTargetForEffect calls, frames counts applyEffect calls, and
		 * glErrors counts error codes found at the end of a frame.
		 */
		int begun, frames, glErrors;

		Probe(C3DRenderCore core) {
			super(core, "probe");
		}

		@Override
		public void evaluateTargetForEffect(GL4 gl, C3DContext ctx, C3DUnitsCoordinator c) {
			begun++;
		}

		@Override
		public void applyEffect(GL4 gl, C3DContext ctx, MatricesStack m, IRenderer.IImmutableState s) {
			frames++;
			// glGetError hands back one pending code per call, so the loop drains and counts them
			// all until GL_NO_ERROR.
			for (int e = gl.glGetError(); e != GL4.GL_NO_ERROR; e = gl.glGetError()) {
				glErrors++;
			}
		}

		@Override
		public boolean isActive(C3DContext ctx) {
			// Always active, so it runs in every frame.
			return true;
		}

		@Override
		public int numInstances(C3DContext ctx) {
			return 0;
		}

		@Override
		public int numPasses(C3DContext ctx) {
			return 0;
		}

		@Override
		public IC3DRenderContentUnit.RenderContent requestedContent() {
			return IC3DRenderContentUnit.RenderContent.OVERLAY;
		}
	}

	@BeforeClass
	public static void openView() throws Exception {
		// The cube has 8 vertices and 6 quad faces, with 1-based OBJ indices; the temporary file
		// is deleted when the JVM exits.
		File f = File.createTempFile("cube", ".obj");
		f.deleteOnExit();
		// try-with-resources closes the writer before C3DObject reads the file.
		try (PrintWriter w = new PrintWriter(f)) {
			w.println("v 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nv 0 0 1\nv 1 0 1\nv 1 1 1\nv 0 1 1");
			w.println("f 1 2 3 4\nf 5 6 7 8\nf 1 2 6 5\nf 2 3 7 6\nf 3 4 8 7\nf 4 1 5 8");
		}
		C3DObject obj = new C3DObject(f);
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(320, 240);
		scene = new C3DScene();
		scene.createUnits();
		// Each mesh group becomes a geometry under the scene root.
		for (C3DMesh.Group g : obj.getMesh().getGroups()) {
			scene.getSceneRoot().add(new C3DDLGeometry(g));
		}
		probe = new Probe(scene);
		// Inserted after createUnits, with the scene as its render core.
		scene.insert(probe);
		view = new C3DOnscreen(shell, SWT.NONE, scene);
		shell.open();
		pump(20);
	}

	@AfterClass
	public static void closeView() {
		if (shell != null) {
			shell.dispose();
		}
	}

	/**
	 * Each round handles the queued events and then sleeps 10 ms.
	 */
	private static void pump(int rounds) throws InterruptedException {
		for (int i = 0; i < rounds; i++) {
			while (Display.getDefault().readAndDispatch()) {
			}
			Thread.sleep(10);
		}
	}

	private static void frames(int n) throws InterruptedException {
		for (int i = 0; i < n; i++) {
			// Each of the n frames is drawn synchronously, then its queued events are handled.
			view.doRedrawSync();
			pump(1);
		}
	}

	@Test
	public void gizmoUnitDrawsTheBookmarksOnlyWithGizmosOn() throws Exception {
		C3DContext ctx = view.getC3DContext();
		C3DCameras.Camera cam = ctx.getCamera();
		C3DBookmarks.Bookmark b = ctx.getPreferences().getBookmarks().get("_gizmoTest");
		b.set(cam);
		b.setParentCamera(cam);
		// ten units ahead of the camera, so its camera mesh is drawn
		b.setTranslate(new Vector3D(cam.getTranslateWC()).sub(new Vector3D(cam.getNegatedViewVector()).mul(10)));
		// The camera's gizmo setting is saved here and restored in finally.
		boolean gizmos = cam.showGizmos();
		try {
			cam.setShowGizmos(true);
			frames(2);
			// the unit sized the bookmark to its gizmo on screen, and the frames ran to their end
			assertTrue(b.getRenderSize() != 1);
			assertEquals(probe.begun, probe.frames);
			cam.setShowGizmos(false);
			// Reset to 1 by hand; with gizmos off it stays 1, so the unit leaves it alone.
			b.setRenderSize(1);
			frames(2);
			assertEquals(1, b.getRenderSize(), 0);
		} finally {
			cam.setShowGizmos(gizmos);
			// Removes the bookmark so the shared preferences keep no test bookmark.
			ctx.getPreferences().getBookmarks().remove("_gizmoTest");
		}
	}

	@Test
	public void coverageWithoutViewshedLeavesFramesWhole() throws Exception {
		C3DContext ctx = view.getC3DContext();
		C3DCameras.Camera cam = ctx.getCamera();
		ViewshedCoverageOverlayEffectUnit coverage = (ViewshedCoverageOverlayEffectUnit) scene.getRenderEffectUnit(ViewshedCoverageOverlayEffectUnit.class);
		// No viewshed is set, but the panorama layer is requested and bit 32 is on.
		coverage.resetViewshed();
		coverage.setLayerWithDetails(ViewshedStatsEffectUnit.LayerRef.PANORAMA);
		cam.setMode(IRenderer.Mode.M_SHADED);
		cam.setBit(32, true);
		try {
			frames(2);
			assertEquals(probe.begun, probe.frames);
			// The coverage unit stays inactive without a viewshed, and supportsShadowsAndSSAO is
			// still true.
			assertFalse(coverage.isActive(ctx));
			assertTrue(ctx.supportsShadowsAndSSAO);
		} finally {
			// Turns bit 32 off and resets the layer for the tests that follow.
			cam.setBit(32, false);
			coverage.setLayerWithDetails(ViewshedStatsEffectUnit.LayerRef.NO_LAYER);
		}
	}

	@Test
	public void framesWithEffectsRunEveryUnitWithoutGLError() throws Exception {
		C3DContext ctx = view.getC3DContext();
		C3DCameras.Camera cam = ctx.getCamera();
		cam.setMode(IRenderer.Mode.M_SHADED);
		cam.setLighted(true);
		cam.setBit(1, true); // shadows
		cam.setBit(4, true); // ambient occlusion
		cam.setBit(32, true); // viewshed statistics and coverage
		ViewshedStatsEffectUnit stats = (ViewshedStatsEffectUnit) scene.getRenderEffectUnit(ViewshedStatsEffectUnit.class);
		double[][] committed = new double[2][];
		// A 90 by 60 degree viewshed at (0, 5, 5); its callback asks for version 1 and keeps the
		// panorama array and the total it receives.
		stats.addViewshed(new Vector3Df(0, 5, 5), new Vector3Df(0.5f, 0.5f, 0.5f), Vector3Df.Y, 90, 60, false,
				new ViewshedStatsEffectUnit.IViewshedStatsCallback() {
					public long queryStatsWantedVersion() {
						return 1;
					}

					public void commitStatsVersion(long version, double[] panorama, double total, double[] layer, double layerTotal) {
						committed[0] = panorama;
						committed[1] = new double[] { total };
					}

					public ViewshedStatsEffectUnit.LayerRef queryLayerWithDetails() {
						return ViewshedStatsEffectUnit.LayerRef.NO_LAYER;
					}
				}, 1, ViewshedStatsEffectUnit.LayerRef.NO_LAYER, 2);
		ViewshedCoverageOverlayEffectUnit coverage = (ViewshedCoverageOverlayEffectUnit) scene.getRenderEffectUnit(ViewshedCoverageOverlayEffectUnit.class);
		coverage.setViewshed(new Vector3Df(0, 5, 5), new Vector3Df(0.5f, 0.5f, 0.5f), Vector3Df.Y, 90, 60);
		coverage.setLayerWithDetails(ViewshedStatsEffectUnit.LayerRef.PANORAMA);
		coverage.setColorValues(new FloatFrame(16, 1, 1));
		// The count before drawing, so only this test's frames are checked.
		int before = probe.frames;
		frames(4);
		pump(40); // the statistics are read back by a 200 ms display timer
		assertTrue(probe.frames - before >= 4);
		assertEquals("every frame reaches the last unit", probe.begun, probe.frames);
		assertEquals(0, probe.glErrors);
		assertTrue("no effect unit failed", ctx.supportsShadowsAndSSAO);
		assertTrue(scene.getRenderEffectUnit(C3DShadowMappingEffectUnit.class).isActive(ctx));
		assertTrue(scene.getRenderEffectUnit(C3DAmbientOcclusionEffectUnit.class).isActive(ctx));
		assertTrue(stats.isActive(ctx) && coverage.isActive(ctx));
		// the per-pixel solid angles of the statistics add up to the whole frustum
		assertNotNull("statistics committed", committed[0]);
		// A 90 by 60 degree frustum at distance 1 is a rectangle 2 tan 45 = 2 wide and 2 tan 30
		// high, and the total must match its solid angle.
		assertEquals(ViewshedStatsEffectUnit.solidAngleCenteredRectangle(2, 2 * Math.tan(Math.PI / 6), 1), committed[1][0], 1e-9);
		// The panorama entries must sum to 1.
		double sum = 0;
		for (double p : committed[0]) {
			sum += p;
		}
		assertEquals(1, sum, 1e-6);

		// and off again
		cam.setBit(1, false);
		cam.setBit(4, false);
		cam.setBit(32, false);
		frames(2);
		assertEquals(probe.begun, probe.frames);
		assertEquals(0, probe.glErrors);
		assertFalse(scene.getRenderEffectUnit(C3DShadowMappingEffectUnit.class).isActive(ctx));
		assertFalse(scene.getRenderEffectUnit(C3DAmbientOcclusionEffectUnit.class).isActive(ctx));
	}

	@Test
	public void cascadesSplitLogarithmicallyAndEachLightMatrixHoldsItsSlice() throws Exception {
		C3DShadowMappingData.CascadeOcclusionInfo info = new C3DShadowMappingData.CascadeOcclusionInfo();
		// Four cascades on an 8192 map, with the observer looking down -Y through a 60 degree,
		// aspect 1 projection from 1 to 10000.
		info.setNumCascades(4);
		info.occlusionMapSizeCurrent = 8192;
		info.observerDir.set(0, -1, 0);
		Matrix4x4.lookAt(new Vector3D(0, 0, 0), new Vector3D(0, -1, 0), new Vector3D(0, 0, -1), info.observerView);
		Matrix4x4 proj = Matrix4x4.perspective(60, 1, 1, 10000);
		C3DShadowMappingCascadeHelper.prepareViewAwareTransforms(proj, Matrix4x4.identity(), Matrix4x4.identity(), 1, 10000,
				false, info, new C3DShadowMappingEffectUnit.CascadeOcclusionTemporaries());
		// Splitting 1 to 10000 logarithmically into four steps gives factors of 10: 1, 10, 100,
		// 1000.
		assertArrayEquals(new double[] { 1, 10, 100, 1000 }, info.cascadeNearDistances, 1e-9);
		Matrix4x4 inv = proj.createInverse(new Matrix4x4());
		for (int c = 0; c < 4; c++) {
			C3DShadowMappingData.OcclusionTransforms t = info.cascades[c];
			// the cascades tile the map as a 2x2 grid
			assertArrayEquals(new double[] { c % 2 * 4096, c / 2 * 4096, 4096, 4096 }, t.viewport, 0);
			// every corner of the cascade's slice of the view frustum lands inside the light's clip box
			for (double d : new double[] { info.cascadeNearDistances[c], info.cascadeNearDistances[c] * 10 }) {
				// Projects view distance d to NDC depth: clip z = -m22 d + m23 and clip w = d.
				double z = (-proj.m22 * d + proj.m23) / d;
				for (int k = 0; k < 4; k++) {
					// k = 0 to 3 gives the NDC corners (-1,-1), (1,-1), (1,1), (-1,1).
					Vector4D p = new Vector4D(k % 3 == 0 ? -1 : 1, k < 2 ? -1 : 1, z, 1);
					inv.multiply4v(p, p);
					// Dividing by w after the inverse projection gives the corner in view space,
					// which equals world space here since the view matrix is the identity.
					p.set(p.c[0] / p.c[3], p.c[1] / p.c[3], p.c[2] / p.c[3], 1);
					t.lightMat.multiply4v(p, p);
					for (int j = 0; j < 3; j++) {
						// After the w divide, each coordinate in the light's clip space stays
						// within ±1, with a little tolerance.
						assertTrue("cascade " + c + " corner " + k + " axis " + j + ": " + p.c[j], Math.abs(p.c[j] / p.c[3]) <= 1 + 1e-6);
					}
				}
			}
		}
	}

	/** An option of the given quality taking mem times the dedicated memory. */
	private static C3DUnitsCoordinator.ResourceImpact option(double mem, double quality, long dedicated) {
		C3DUnitsCoordinator.ResourceImpact r = new C3DUnitsCoordinator.ResourceImpact();
		// mem is a fraction or multiple of the dedicated memory; 0.1 of 8 GiB is about 0.8 GiB,
		// cast to long bytes.
		r.setMemImpact((long) (mem * dedicated));
		r.qualityImpact = quality;
		return r;
	}

	@Test
	public void coordinatorPicksTheBestFittingQualityElseTheLeastMemory() throws Exception {
		C3DContext ctx = view.getC3DContext();
		// The context is made current for the GL calls and released in finally.
		view.makeContextCurrent();
		try {
			GL4 gl = view.getGL();
			long dedicated = C3DRenderCore.getDedicatedGPUMemoryInBytes(gl);
			C3DUnitsCoordinator co = new C3DUnitsCoordinator();
			co.recordInfo(gl, ctx);
			// Two probes serve only as coordinator keys; they are not inserted into the scene.
			Probe a = new Probe(scene), b = new Probe(scene);
			C3DUnitsCoordinator.RenderUnitContextInfo ia = co.getOrAddUnitInfo(a, ctx, C3DUnitsCoordinator.RenderUnitContextInfo.class);
			C3DUnitsCoordinator.RenderUnitContextInfo ib = co.getOrAddUnitInfo(b, ctx, C3DUnitsCoordinator.RenderUnitContextInfo.class);
			ia.active = ib.active = true;
			// the budget is at most half the dedicated memory: the full-quality 0.6 option of a
			// never fits, so a takes its 0.1 option and b the better of its two fitting ones
			C3DUnitsCoordinator.ResourceImpact a1 = option(0.6, 1.0, dedicated), a2 = option(0.1, 0.6, dedicated);
			C3DUnitsCoordinator.ResourceImpact b1 = option(0.1, 0.8, dedicated), b2 = option(0.01, 0.2, dedicated);
			ia.options.add(a1);
			ia.options.add(a2);
			ib.options.add(b1);
			ib.options.add(b2);
			co.coordinateResources(gl, ctx);
			assertSame(a2, ia.bestOption);
			assertSame(b1, ib.bestOption);
			// when nothing fits, the least memory wins whatever its quality
			ia.options.clear();
			ia.options.add(option(2, 1.0, dedicated));
			C3DUnitsCoordinator.ResourceImpact small = option(1, 0.1, dedicated);
			ia.options.add(small);
			co.coordinateResources(gl, ctx);
			assertSame(small, ia.bestOption);
			assertSame(b2, ib.bestOption);
		} finally {
			view.releaseContext();
		}
	}
}
