/*
 * Puts a one-triangle geometry in a view and drives transform tools and handles through a
 * dispatcher whose model reports that triangle as the whole selection. openView builds the scene,
 * dispatcher and camera once for every test. Some tests pick a handle by hovering and dispatch
 * Move, Begin, Drag and End; others call a handle's begin, drag and end directly. The model is
 * also the undo context, so the operation history can undo and redo what a drag did. Fields set in
 * a test, such as the rotate snapper or the alternative option, are reset in finally blocks.
 */
package org.welrano.lib3d2.ui.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DObjectSet;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.C3DScene;
import org.welrano.lib3d2.IC3DObjectSetProvider;
import org.welrano.lib3d2.buffers.C3DGeometry;
import org.welrano.lib3d2.snapper.RotateSnapTargets;
import org.welrano.lib3d2.snapper.RotateSnapper;
import org.welrano.lib3d2.state.C3DCameras;
import org.welrano.lib3d2.trans.IC3DBasisProvider;
import org.welrano.lib3d2.ui3d.IUI3DHandle;
import org.welrano.lib3d2.ui3d.UI3DAbstractAffineHandle;
import org.welrano.lib3d2.ui3d.UI3DAffineTransformComponent;
import org.welrano.lib3d2.ui3d.UI3DAngleHandle;
import org.welrano.lib3d2.ui3d.UI3DComponent;
import org.welrano.lib3d2.ui3d.UI3DMoveAxis;
import org.welrano.lib3d2.ui3d.UI3DMoveComponent;
import org.welrano.lib3d2.ui3d.UI3DRoot;
import org.welrano.lib3d2.ui3d.UI3DRotateAxis;
import org.welrano.lib3d2.ui3d.UI3DRotateComponent;
import org.welrano.lib3d2.ui3d.UI3DScaleComponent;
import org.welrano.lib3d2.ui3d.UI3DSnapMoveHandle;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.hid.ITarget;
import org.welrano.ui.hid.ITargetToolDispatcher.ToolAction;
import org.welrano.ui.hid.UIVector;

/**
 * Transform tools and 3D handles driven on a live view (needs an X display, Xvfb).
 */
public class ToolsTest {

	/**
	 * Static state built once by openView and shared by all tests.
	 */
	private static Shell shell;
	private static C3DOnscreen view;
	private static Model model;
	private static Dispatcher td;
	private static C3DGeometry object;

	/** The undo context, object set and selection of the view: the one geometry is selected. */
	static class Model implements IUndoContext, IC3DObjectSetProvider, ISelectorProvider, ISelectionProvider {
		public String getLabel() {
			return "tools test";
		}

		/**
		 * Matches only itself, so undo and redo by model reach just the operations this view
		 * recorded.
		 */
		public boolean matches(IUndoContext c) {
			return c == this;
		}

		/**
		 * No object set and no selector are provided.
		 */
		public C3DObjectSet getC3DObjectSet() {
			return null;
		}

		public Selector getSelector() {
			return null;
		}

		/**
		 * Always the one geometry, whatever setSelection was given; listeners are never called.
		 */
		public ISelection getSelection() {
			return new StructuredSelection(object);
		}

		public void setSelection(ISelection s) {
		}

		public void addSelectionChangedListener(ISelectionChangedListener l) {
		}

		public void removeSelectionChangedListener(ISelectionChangedListener l) {
		}
	}

	static class Dispatcher extends AdvancedToolDispatcher<Model> {
		/**
		 * A test swaps this for its own snapper and restores the null snapper afterwards.
		 */
		RotateSnapper rotateSnapper = RotateSnapper.NULL_ROTATE_SNAPPER;
		/**
		 * Read live by every options object that getOptions returns.
		 */
		boolean alternative;

		Dispatcher(Model m, C3DScene scene) {
			super(m, m);
			// The render unit made here is inserted into the scene in openView before the view is
			// created.
			initRenderUnit(scene, new UI3DRoot());
		}

		@Override
		protected ISelectionProvider initSelectionProviderAndListeners(Model m) {
			return m;
		}

		@Override
		public ISelectionProvider getSelectionProvider() {
			return getModel();
		}

		@Override
		public RotateSnapper getRotateSnapper() {
			return rotateSnapper;
		}

		/**
		 * Each call wraps the base options: the selection mode comes from them, the alternative
		 * flag from the field, with no suggested tool, no wheel delta and no arrow key.
		 */
		@Override
		public ITarget.IToolOptions getOptions() {
			ITarget.IToolOptions o = super.getOptions();
			return new ITarget.IToolOptions() {
				public boolean isAlternative() {
					return alternative;
				}

				public ITarget.SelectionMode getSelectionMode() {
					return o.getSelectionMode();
				}

				public ITarget.SuggestedTool getSuggestedTool() {
					return null;
				}

				public float mouseWheelDelta() {
					return 0;
				}

				public boolean wasArrowKey() {
					return false;
				}
			};
		}
	}

	/** A move tool as a host registers it: only the abstract methods, the base class drags. */
	static class MoveTool extends AbstractTransformTool<Model> {
		MoveTool() {
			// The move component is what the base class hit-tests and drags.
			super(new UI3DMoveComponent());
		}

		@Override
		protected boolean executeInternal(float[] f) {
			// Answers false.
			return false;
		}

		@Override
		protected void bindTransform() {
			// Binds the component to the selection the dispatcher reports.
			ui.updateWithSelection(td);
		}

		@Override
		protected boolean shouldTransformIndividually() {
			return false;
		}

		@Override
		protected IC3DBasisProvider.ReferenceSystemMode getReferenceSystemMode() {
			return IC3DBasisProvider.ReferenceSystemMode.WORLD;
		}

		@Override
		protected ISelection getSelection() {
			return td.getModel().getSelection();
		}
	}

	@BeforeClass
	public static void openView() throws Exception {
		shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(400, 300);
		C3DScene scene = new C3DScene();
		scene.createUnits();
		// Triangle (0,0,0), (1,0,0), (0,1,0); vertex 0 is the origin and vertex 1 lies 1 unit
		// along X.
		object = new C3DGeometry(new float[] { 0, 0, 0, 1, 0, 0, 0, 1, 0 });
		model = new Model();
		td = new Dispatcher(model, scene);
		// The dispatcher's render unit joins the scene before the view is built on that scene.
		scene.insert(td.getRenderUnit());
		view = new C3DOnscreen(shell, SWT.NONE, scene);
		view.setToolDispatcher(td);
		shell.open();
		// look down -Z, so the X axis lies in the screen
		C3DCameras.Camera cam = view.getC3DContext().getCamera();
		cam.setRotateX(0);
		cam.setRotateY(0);
		cam.setRotateZ(0);
		cam.setTransX(0);
		cam.setTransY(0);
		// The camera sits 20 units along +Z with no rotation, so world X maps to screen right.
		cam.setTransZ(20);
		// Twenty rounds of draining events and sleeping 10 ms give the view time to appear before
		// the synchronous redraw makes the first frame for picking.
		for (int i = 0; i < 20; i++) {
			while (Display.getDefault().readAndDispatch()) {
			}
			Thread.sleep(10);
		}
		view.doRedrawSync();
	}

	@AfterClass
	public static void closeView() {
		// Null checks cover an openView that failed part way.
		if (td != null) {
			td.dispose();
		}
		if (shell != null) {
			shell.dispose();
		}
	}

	private static Point screen(Vector3Df render) {
		// Maps a render-space point into the viewport, then to an SWT pixel point.
		return view.getC3DContext().mapToViewport(render).getScreenPos().getSWT();
	}

	private static UIVector at(Point p, int dx, int dy) {
		return UIVector.fromSWT(p.x + dx, p.y + dy);
	}

	private static float[] vertices() {
		float[] v = new float[9];
		// Nine floats: the three vertices as x, y, z each.
		object.copyVertices(v, 0);
		return v;
	}

	@Test
	public void moveHandleDragThroughDispatcherMovesObjectByTheDragAndUndoRestoresIt() throws Exception {
		MoveTool tool = new MoveTool();
		// An id and a label.
		tool.configure("moveTool", "Move");
		td.setTool(tool);
		Point origin = screen(new Vector3Df());
		// the X arrow head lies some pixels to the right of the origin
		int first = -1, last = -1;
		// Hovers at every pixel from 1 to 199 right of the origin and records the first and last
		// positions where the X arrow is the current handle.
		for (int dx = 1; dx < 200; dx++) {
			td.dispatch(ToolAction.Move, at(origin, dx, 0), td.getOptions());
			IUI3DHandle h = tool.getCurrentHandle();
			if (h instanceof UI3DSnapMoveHandle && ((UI3DSnapMoveHandle) h).getAxis() == UI3DMoveAxis.X) {
				last = dx;
				first = first < 0 ? dx : first;
			}
		}
		assertTrue("X arrow picked", first > 0);
		// Pressing in the middle of that span keeps away from its edges; for hits at 40 to 60 it
		// presses at 50.
		int press = (first + last) / 2;
		// A Move before Begin makes the handle under the cursor current when the button goes down.
		td.dispatch(ToolAction.Move, at(origin, press, 0), td.getOptions());
		td.dispatch(ToolAction.Begin, at(origin, press, 0), td.getOptions());
		// Two drag steps, to +20 and then +37, end 37 pixels past the press.
		td.dispatch(ToolAction.Drag, at(origin, press + 20, 0), td.getOptions());
		td.dispatch(ToolAction.Drag, at(origin, press + 37, 0), td.getOptions());
		td.dispatch(ToolAction.End, at(origin, press + 37, 0), td.getOptions());
		float[] v = vertices();
		// the object followed the cursor along X by the 37 dragged points
		Point moved = screen(new Vector3Df(v[0], v[1], v[2]));
		assertEquals(origin.x + 37, moved.x, 1);
		assertEquals(origin.y, moved.y);
		// The edge length stays 1 and y stays put, so the drag translated the triangle along X
		// without changing its shape.
		assertEquals(1, v[3] - v[0], 1e-5);
		assertEquals(0, v[1], 0);
		assertEquals(1, v[7], 0);
		// undo restores it, redo moves it again
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		assertEquals(0, vertices()[0], 0);
		WorkbenchUtilities.getOperationHistory().redo(model, null, null);
		assertEquals(v[0], vertices()[0], 0);
	}

	private static <T extends UI3DComponent> T activate(T c) {
		// A fresh root for each component; affine ones are then bound to the dispatcher's
		// selection.
		c.activate(new UI3DRoot());
		if (c instanceof UI3DAffineTransformComponent) {
			((UI3DAffineTransformComponent) c).updateWithSelection(td);
		}
		return c;
	}

	@Test
	public void angleHandleQuantizesItsExtentWithinTheFullCircle() {
		UI3DComponent c = activate(new UI3DComponent());
		UI3DAngleHandle h = new UI3DAngleHandle(c, UI3DRotateAxis.Z);
		c.addHandle(h);
		// The alternative option holds only for this drag and is cleared in finally so other tests
		// see the default.
		td.alternative = true;
		try {
			// a handle dragged to 101 degrees spans 202 degrees, in 5 degree steps 200
			double a = Math.toRadians(101);
			// The drag point lies on the unit circle in the XY plane at 101 degrees; 202 / 5 =
			// 40.4, and 40 steps give 200.
			h.drag(view.getC3DContext(), td, view.getC3DContext()
					.mapToViewport(new Vector3Df((float) Math.cos(a), (float) Math.sin(a), 0)).getScreenPos());
			assertEquals(200, h.getAngularExtent(), 1e-3);
		} finally {
			td.alternative = false;
		}
	}

	@Test
	public void rotateRingSnapsToTheSnapperAndQuantizesOnlyUnsnappedAngles() {
		C3DContext ctx = view.getC3DContext();
		UI3DRotateComponent c = activate(new UI3DRotateComponent());
		// With discrete angles on, an unsnapped rotation is rounded to steps.
		c.setDiscreteAnglesEnabled(true);
		Vector3Df center = new Vector3Df(2, 3, 0);
		c.getRoot().getTransform().setOrigin(center);
		IUI3DHandle ring = c.getHandles().get(UI3DRotateAxis.Z.ordinal());
		// Converts the ring's size to world units at the centre, so the press and drag points
		// below land on the ring.
		float radius = 94 * ((UI3DAbstractAffineHandle) ring).getUniformScale(ctx, center);
		// A one-element array lets the anonymous snapper read the value each loop round sets.
		Vector3Df[] snapped = new Vector3Df[1];
		td.rotateSnapper = new RotateSnapper() {
			public RotateSnapFeature computeSnaps(AbstractToolDispatcher<?> t, Vector3Df d, Vector3Df p) {
				return null;
			}

			public RotateSnapFeature snap(AbstractToolDispatcher<?> t, Vector3Df rubberband, Vector3Df referencePoint, Vector3Df direction) {
				// the ring's centre is the reference point, its axis the direction
				assertEquals(0, referencePoint.distance(center), 1e-4);
				assertEquals(0, direction.distance(Vector3Df.Z), 1e-6);
				// No feature on the first round; on the second, the preset direction with the
				// first snap target.
				return snapped[0] == null ? null : new RotateSnapFeature(snapped[0], RotateSnapTargets.RotateSnapTarget.values()[0]);
			}

			public void unsnap(AbstractToolDispatcher<?> t) {
			}

			public void highlightSnaps(RotateSnapFeature f, AbstractToolDispatcher<?> t, Vector3Df v) {
			}

			public void updateSnapTargetFeatures(AbstractToolDispatcher<?> t, RotateSnapTargets s, Matrix4x4f m, int axis) {
				// the features are collected around the transform's origin
				assertEquals(0, new Vector3Df(m.m03, m.m13, m.m23).distance(center), 1e-5);
				assertEquals(UI3DRotateAxis.Z.ordinal(), axis);
			}

			public void clearSnapTargetFeatures() {
			}
		};
		try {
			for (int degrees : new int[] { 47, 33 }) {
				// Rotation is reset to zero before each round, so both rounds start from the same
				// state.
				c.getRoot().getTransform().r(new Vector3Df());
				// the ring starts at +Y; press on the ring there, drag to 47 degrees around Z
				UIVector press = ctx.mapToViewport(center.add(new Vector3Df(0, 1.05f * radius, 0))).getScreenPos();
				double a = Math.toRadians(90 + 47);
				// The drag point is at 90 + 47 = 137 degrees on the ring in both rounds; only the
				// snapper changes.
				UIVector drag = ctx.mapToViewport(center.add(new Vector3Df((float) Math.cos(a), (float) Math.sin(a), 0).mul(radius))).getScreenPos();
				assertTrue(ring.intersects(ctx, td, press, 10) < Float.MAX_VALUE);
				// the second time the snapper offers a direction at 33 degrees, which is kept exactly
				double s = Math.toRadians(90 + degrees);
				snapped[0] = degrees == 47 ? null : new Vector3Df((float) Math.cos(s), (float) Math.sin(s), 0);
				ring.begin(ctx, td, press);
				ring.drag(ctx, td, drag);
				ring.end(ctx, td, drag);
				// Unsnapped, 47 is rounded to 45; snapped, 33 is kept and not rounded.
				assertEquals(degrees == 47 ? 45 : 33, c.getRoot().getTransform().r().z(), 0.05);
			}
		} finally {
			// Restores the null snapper even if an assert failed.
			td.rotateSnapper = RotateSnapper.NULL_ROTATE_SNAPPER;
		}
	}

	@Test
	public void scaleBarDraggedOutwardScalesByTheDraggedLength() throws Exception {
		C3DContext ctx = view.getC3DContext();
		UI3DScaleComponent c = activate(new UI3DScaleComponent());
		// Index 1 is the X bar, since the free handle comes first.
		IUI3DHandle bar = c.getHandles().get(1); // X, after the free handle
		Point o = screen(new Vector3Df());
		// the bar is 64 points long; press on its end cube, drag 32 points further out
		UIVector press = at(o, 70, 0);
		assertTrue(bar.intersects(ctx, td, press, 10) < Float.MAX_VALUE);
		bar.begin(ctx, td, press);
		bar.drag(ctx, td, at(o, 102, 0));
		bar.end(ctx, td, at(o, 102, 0));
		// The 32 extra points on the 64-point bar give (64 + 32) / 64 = 1.5 along X, while Y keeps
		// scale 1.
		assertEquals(1.5f, c.getRoot().getTransform().s().x(), 0.02f);
		assertEquals(1, c.getRoot().getTransform().s().y(), 0);

		// dragged 40 points past the origin, the bar stops at a quarter of its length
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
		c = activate(new UI3DScaleComponent());
		bar = c.getHandles().get(1);
		assertTrue(bar.intersects(ctx, td, press, 10) < Float.MAX_VALUE);
		bar.begin(ctx, td, press);
		bar.drag(ctx, td, at(o, -40, 0));
		bar.end(ctx, td, at(o, -40, 0));
		assertEquals(0.25f, c.getRoot().getTransform().s().x(), 1e-4f);
		// Undoes the second scale too, so the geometry is unscaled for later tests.
		WorkbenchUtilities.getOperationHistory().undo(model, null, null);
	}
}
