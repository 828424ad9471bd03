/*
 * Base for tools that move, rotate or scale the selected mutable objects through a 3D
 * affine-transform component with draggable handles. Pointer moves pick and highlight a handle.
 * begin snapshots the selection into a MutableObjectsState, binds the transform and records
 * per-object pivots. Each drag updates the handle and recomputes vertices from the start snapshot,
 * and end commits one undoable edit and clears the derived state. execute runs the same sequence
 * in one step from numeric input, and offers to shift the scene origin instead when the
 * translation exceeds the wobble threshold.
 */
package org.welrano.lib3d2.ui.tools;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Set;

import org.welrano.collections.IdentityHashSet;
import org.welrano.inspectors.TabbedInspector;
import org.welrano.lib3d2.C3DOnscreen;
import org.welrano.lib3d2.I18N;
import org.welrano.lib3d2.IC3DHandleObject;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.IC3DOnscreenProvider;
import org.welrano.lib3d2.MutableObjectsState;
import org.welrano.lib3d2.ShapeOperation;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.trans.C3DOrigin;
import org.welrano.lib3d2.trans.IC3DBasisProvider;
import org.welrano.lib3d2.trans.IC3DOriginProvider;
import org.welrano.lib3d2.ui3d.IUI3DHandle;
import org.welrano.lib3d2.ui3d.UI3DAffineTransformComponent;
import org.welrano.math.MathUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3D;
import org.welrano.math.Vector3Df;
import org.welrano.operations.OperationManager;
import org.welrano.ui.WorkbenchUtilities;
import org.welrano.ui.hid.ITool;
import org.welrano.ui.hid.UIVector;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IViewPart;

public abstract class AbstractTransformTool<M extends IUndoContext> extends
		AbstractTool<M> {
	protected final UI3DAffineTransformComponent ui;

	/**
	 * Handle under the pointer, set by move; begin refuses to start a drag while it is null.
	 */
	private IUI3DHandle currentHandle;

	/**
	 * Scratch buffers reused for every vertex in doTransform, so the per-vertex loops allocate
	 * nothing.
	 */
	private final float[] vs = new float[3];
	private final float[] vc = new float[3];

	// derived state
	protected IdentityHashSet<C3DBufferGeometry.Components> tmpComponents;
	/**
	 * Pivot for each bound object when objects transform individually; a face with holes and its
	 * holes map to one shared centroid. Built by setupTransform and cleared by resetState.
	 */
	private IdentityHashMap<IC3DMutableObject, Vector3Df> boundCentroids;
	/**
	 * Non-null only between beginState and the commit; drag and end do nothing while it is null.
	 */
	protected MutableObjectsState state;

	protected AbstractTransformTool(UI3DAffineTransformComponent ui) {
		this.ui = ui;
	}

	/**
	 * Only the assert checks the type, so any other dispatcher throws ClassCastException here.
	 */
	protected AdvancedToolDispatcher<?> getAdvancedTD() {
		assert td instanceof AdvancedToolDispatcher<?>;
		return (AdvancedToolDispatcher<?>) td;
	}

	@Override
	public void activate() {
		ui.activate(td.getUIRoot());
		ui.setHandlesVisible(true);
		bindTransform();
		td.getUIRoot().showCross(false);
		td.setToolCursor(getDefaultCursor());
		redrawScene(td);
		super.activate();
	}

	@Override
	public void deactivate() {
		ui.deactivate();
		redrawScene(td);
		super.deactivate();
	}
	
	@Override
	public boolean move(UIVector vector) {
		IUI3DHandle handle = ui.pickHandle(c3dctx, td, vector);
		// Selection is toggled only when the picked handle changes, so hovering the same handle
		// does not reselect it.
		if (handle != currentHandle) {
			setCurrentHandle(handle);
		}
		td.setToolCursor(currentHandle!=null?ToolCursor.HANDLE:getDefaultCursor());
		redrawScene(td);
		// True means a handle is under the pointer and the move was consumed.
		return (currentHandle != null);
	}

	@Override
	public boolean begin(UIVector vector) {
		if (currentHandle == null) {
			return false;
		}
		// setupTransform reads the bound objects and centroids of the state created here, so
		// beginState must run first.
		beginState();
		bindTransform();
		setupTransform();
		currentHandle.begin(c3dctx, td, vector);
		// More than 500 bound objects marks a big drag on the shared context: 501 sets the flag,
		// 500 does not.
		c3dctx.doingBigDrag = state.getBoundObjects().length > 500;
		// end lifts this block even when no state was created.
		TabbedInspector.setBlock(true);
		return true;
	}

	/**
	 * Drags the current handle and moves the bound objects with it.
	 */
	@Override
	public void drag(UIVector vector) {
		if (state == null) {
			return;
		}
		// The handle drags first, then doTransform reads the transform, then dodo applies the
		// recomputed vertices.
		currentHandle.drag(c3dctx, td, vector);
		doTransform();
		state.dodo();
		redrawScene(td);
	}

	/**
	 * Commits the drag as one undoable edit and puts the component at rest where the drag left it.
	 */
	@Override
	public void end(UIVector vector) {
		TabbedInspector.setBlock(false);
		if (state == null) {
			return;
		}
		currentHandle.end(c3dctx, td, vector);
		// commitTransform also clears state, so the next drag starts from a fresh snapshot.
		commitTransform();
		ui.getRoot().refreshTransform(ui.getRoot().getTransform().getOriginWithTr(), ui.getRoot().getTransform().getBasis());
		refresh(false);
	}

	/**
	 * Applies f through executeInternal, then commits it like a finished drag. If the largest
	 * absolute translation component exceeds the wobble threshold, it asks the user instead. It
	 * returns false if the user declines or the model has no origin; otherwise it returns
	 * executeInternal's result.
	 */
	public final boolean execute(float[] f) throws IllegalArgumentException {
		boolean result = executeInternal(f);
		Vector3Df translation = td.getUIRoot().getTransform().t();
		// E.g. translation (3, -12, 5) gives 12, which is compared against the threshold.
		if (MathUtilities.max(Math.abs(translation.c[0]),
				Math.abs(translation.c[1]), Math.abs(translation.c[2])) > C3DOrigin.getWobbleThreshold()) {
			if (MessageDialog.openQuestion(WorkbenchUtilities.getActiveShell(
					true), I18N.TRANSLATION_TOO_LARGE.value(),
					WOBBLE_MSG_TRANSLATE)
					&& td.getModel() instanceof IC3DOriginProvider) {
				// handle translation larger than wobble threshold
				C3DOrigin origin = ((IC3DOriginProvider) td.getModel())
						.getOrigin();
				Vector3D vector = new Vector3D(translation);

				TranslateOriginState op = new TranslateOriginState(origin,
						I18N.TRANSLATE_WHOLE_SCENE.value(),
						td.getModel(), vector);
				op.perform(OperationManager.OP.COMMIT, td.getModel());

				// The scene origin moves instead of the objects, so nothing is committed;
				// resetState drops leftover derived state.
				resetState();
				refresh(false);
			} else {
				return false;
			}
		} else {
			// Same sequence as begin, drag and end, without a handle.
			beginState();
			bindTransform();
			setupTransform();
			doTransform();
			state.dodo();
			commitTransform();
			refresh(false);
		}
		return result;
	}

	protected abstract boolean executeInternal(float[] f)
			throws IllegalArgumentException;

	protected abstract void bindTransform();

	protected abstract boolean shouldTransformIndividually();

	/**
	 * Does work only for individual transforms. Faces with holes are registered first so that each
	 * hole pivots on its outer face's centre of mass and moves with it.
	 */
	private void setupTransform() {
		if (!shouldTransformIndividually()) {
			return;
		}
		IC3DMutableObject[] objects = state.getBoundObjects();
		this.boundCentroids = new IdentityHashMap<IC3DMutableObject, Vector3Df>(
				objects.length);

		// setup faces that should share the same centroid:
		for (int i = 0; i < objects.length; i++) {
			if (objects[i] instanceof C3DBufferGeometry.Face) {
				C3DBufferGeometry.Face c = (C3DBufferGeometry.Face) objects[i];
				Set holes = c.getHoles();
				if (!holes.isEmpty()) {
					Vector3Df centroid = ((Vector3D) c.getCenterOfMassAndArea().left).toVector3Df();
					boundCentroids.put(c, centroid);
					for (C3DBufferGeometry.Face e : (Set<C3DBufferGeometry.Face>) holes) {
						boundCentroids.put(e, centroid);
					}
				}
			}
		}

		// setup the rest:
		for (int i = 0; i < objects.length; i++) {
			// Holes already registered by their outer face keep the shared centroid; the rest take
			// the state's per-index centroid.
			if (!boundCentroids.containsKey(objects[i])) {
				boundCentroids.put(objects[i], state.getCentroid(i));
			}
		}
	}

	/**
	 * Always recomputes current vertices from the start snapshot, so successive drag steps never
	 * compound. Vertices are flat xyz triples in bound-object order.
	 */
	protected void doTransform() {
		float[] vStart = state.getStartVertices();
		float[] vs = state.getCurrentVertices();

		float[] hStart = state.getStartHandles();
		float[] hs = state.getCurrentHandles();

		float[] v = this.vs;
		float[] vc = this.vc;

		// Handles only get the rotation part of the element transform.
		rotateHandles(state.getBoundObjects(), hStart, hs, ui.getRoot()
				.getTransform().getElementTransformOnlyRotate());

		if (shouldTransformIndividually()) {

			Vector3Df b = new Vector3Df();
			Matrix4x4f tb1 = new Matrix4x4f();
			Matrix4x4f tmp = new Matrix4x4f();

			int start = 0;
			int end = 0;
			// start and end walk the flat array: object i owns 3 times its vertex count floats.
			// E.g. objects with 4 and 2 vertices use ranges [0,12) and [12,18).
			for (int i = 0; i < state.getBoundObjects().length; i++) {
				end += 3 * state.getBoundObjects()[i].getVertexCount();
				Vector3Df centroid = boundCentroids
						.get(state.getBoundObjects()[i]);

				b = (td.getUIRoot().getTransform().t());
				Vector3Df r = (td.getUIRoot().getTransform().r());
				Vector3Df s = (td.getUIRoot().getTransform().s());

				// The translate, rotations and scale are wrapped in basis and inverse basis and in
				// translations to and from the centroid, so they act in the basis frame about the
				// object's own pivot. Angles are degrees converted to radians, e.g. 90 becomes
				// π/2.
				tb1.setTranslate(centroid.c[0], centroid.c[1], centroid.c[2]);
				tb1.multiply(td.getUIRoot().getTransform().getBasis());
				tb1.translate(b.c[0], b.c[1], b.c[2], tmp);
				tb1.rotate(r.c[0] * Math.PI / 180, 1.0, 0.0, 0.0, tmp);
				tb1.rotate(r.c[1] * Math.PI / 180, 0.0, 1.0, 0.0, tmp);
				tb1.rotate(r.c[2] * Math.PI / 180, 0.0, 0.0, 1.0, tmp);
				tb1.scale(s.c[0], s.c[1], s.c[2], tmp);
				tb1.multiply(td.getUIRoot().getTransform().getInverseBasis());
				tb1.translate(-centroid.c[0], -centroid.c[1], -centroid.c[2], tmp);

				for (; start < end; start += 3) {
					v[0] = vStart[start + 0];
					v[1] = vStart[start + 1];
					v[2] = vStart[start + 2];

					tb1.multiply3(v, vc);

					vs[start + 0] = vc[0];
					vs[start + 1] = vc[1];
					vs[start + 2] = vc[2];
				}
			}

		} else {
			// A single element transform applies to every triple of the current-vertex array.
			Matrix4x4f tm = ui.getRoot().getTransform().getElementTransform();

			for (int i = 0; i < vs.length; i += 3) {
				v[0] = vStart[i + 0];
				v[1] = vStart[i + 1];
				v[2] = vStart[i + 2];

				tm.multiply3(v, vc);

				vs[i + 0] = vc[0];
				vs[i + 1] = vc[1];
				vs[i + 2] = vc[2];
			}
		}
	}

	/**
	 * Handles lie flat in object order. Only 3-float handles are multiplied by the upper-left 3×3
	 * of tm, so translation is ignored, and other lengths are copied unchanged. E.g. handles of
	 * length 3 and 2 fill [0,3) and [3,5). Objects without handles take no space in the arrays.
	 */
	public static void rotateHandles(IC3DMutableObject[] objects,
			float[] hStart, float[] hs, Matrix4x4f tm) {
		int start = 0;
		for (IC3DMutableObject object : objects) {
			if (object instanceof IC3DHandleObject) {
				for (float[] h : ((IC3DHandleObject) object).getHandles()) {
					if (h.length == 3) {
						float x = hStart[start + 0];
						float y = hStart[start + 1];
						float z = hStart[start + 2];

						hs[start + 0] = x * tm.m00 + y * tm.m01 + z * tm.m02;
						hs[start + 1] = x * tm.m10 + y * tm.m11 + z * tm.m12;
						hs[start + 2] = x * tm.m20 + y * tm.m21 + z * tm.m22;
						start += 3;
					} else {
						int l = h.length;
						System.arraycopy(hStart, start, hs, start, l);
						start += l;
					}
				}
			}
		}
	}

	protected void commitTransform() {
		state.perform(OperationManager.OP.COMMIT, td.getModel());
		resetState();
	}

	/**
	 * Snapshots the dispatcher's selected mutable objects as the undoable edit; bindTransform may
	 * rebind it. A copy is passed because init removes sub objects from the collection.
	 */
	private void beginState() {
		state = new MutableObjectsState(new ArrayList<>(getAdvancedTD().getSelectedMutableObjects()));
	}

	/**
	 * Clears all derived state, which makes drag and end no-ops until the next begin.
	 */
	protected void resetState() {
		state = null;
		this.boundCentroids = null;
		this.tmpComponents = null;
	}

	protected MutableObjectsState getState() {
		return state;
	}

	@Override
	public boolean allowPersistent(ITool other) {
		// True only for a SelectionTool.
		return (other instanceof SelectionTool);
	}

	protected abstract IC3DBasisProvider.ReferenceSystemMode getReferenceSystemMode();

	/**
	 * Deselects the old handle before selecting the new one, so at most one handle is selected.
	 */
	protected void setCurrentHandle(IUI3DHandle handle) {
		if (currentHandle != null) {
			currentHandle.setSelected(c3dctx, td, false);
		}
		currentHandle = handle;
		if (currentHandle != null) {
			currentHandle.setSelected(c3dctx, td, true);
		}
	}

	protected IUI3DHandle getCurrentHandle() {
		return currentHandle;
	}

	protected boolean isHandleSelected() {
		return currentHandle != null;
	}

	protected abstract ISelection getSelection();

	/**
	 * Undoable edit that adds t to the scene origin offset and reframes every onscreen view; undo
	 * subtracts the same t.
	 */
	public static class TranslateOriginState extends ShapeOperation {
		IUndoContext model;
		Vector3D t;

		public TranslateOriginState(C3DOrigin<?> origin, String name,
				IUndoContext model, Vector3D t) {
			super(origin, name);
			this.model = model;
			this.t = new Vector3D(t);
		}

		@Override
		public void dodo() {
			Vector3D l = new Vector3D();
			origin.getOffset(l.c);
			l.addEq(t.c[0], t.c[1], t.c[2]);
			origin.setOriginDirect(l.c);
			frameAll();
		}

		/**
		 * Views without render mode actions are skipped.
		 */
		private static void frameAll() {
			for (IViewPart view : WorkbenchUtilities.getViews(
					IViewPart.class, false)) {
				if (view instanceof IC3DOnscreenProvider) {
					C3DOnscreen c = ((IC3DOnscreenProvider) view)
							.getOnscreen();
					if (c.getRenderModeActions() != null) {
						c.getRenderModeActions()
								.getFrameActions().frameAll();
					}
				}
			}
		}

		@Override
		public void undo() {
			Vector3D l = new Vector3D();
			origin.getOffset(l.c);
			l.subEq(t);
			origin.setOriginDirect(l.c);
			frameAll();
		}
	}

	/**
	 * Question shown by execute when the translation exceeds the wobble threshold.
	 */
	public static final String WOBBLE_MSG_TRANSLATE = I18N.THE_TRANSLATION_IS_TOO_LARGE_AS_THE_SELECTED_OBJECTS_WILL_BE_TOO_FAR_AWAY_FROM_THE_ORIGIN_DO_YOU_WANT_TO_TRANSLATE_THE_WHOLE_SCENE_INSTEAD.value();
}
