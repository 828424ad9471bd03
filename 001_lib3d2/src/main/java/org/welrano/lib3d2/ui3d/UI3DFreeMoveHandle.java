/*
 * A free-move handle, drawn as a sphere, that moves the selection in the plane facing the camera
 * with no axis constraint and snaps it to geometry in view. It takes the SNAP axis from
 * UI3DMoveAxis, returns the negated view vector as the move plane's normal and leaves positions
 * unprojected. getSnapTargets decides what may be snapped to, and intersects picks the sphere with
 * a ray test.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.IC3DGraphElement;
import org.welrano.lib3d2.IC3DIntersectableObject;
import org.welrano.lib3d2.buffers.C3DBufferGeometry;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.snapper.ISnapConstraint;
import org.welrano.lib3d2.snapper.SnapTargets;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Handle - move handle on the "SNAP" axis.
 *
 * Moves along the plane defined by view vector and
 * allows to project the selection to the shapes in view. ( shapes + component vbo's )
 */
public class UI3DFreeMoveHandle extends UI3DSnapMoveHandle {
	public UI3DFreeMoveHandle(UI3DComponent component) {
		super(component, UI3DMoveAxis.SNAP);
	}

	@Override
	protected SnapTargets getSnapTargets(AbstractToolDispatcher<?> ctx) {
		// Rejects buffer-geometry components that relate to the selection, so a moved part cannot
		// snap onto its own container.
		SnapTargets snaps = new UI3DSnapMoveHandle.SnapMoveHandleTargets(ctx) {
			@Override
			public boolean isValidObject(IC3DIntersectableObject objectToTest, IC3DIntersectableObject baseObject) {
				if (super.isValidObject(objectToTest, baseObject)) {
					if (hasComponentSameParentAsSelected(ctx.getC3DContext(), objectToTest, baseObject)) {
						return false;
					}
					return true;
				}
				return false;
			}
			
			private boolean hasComponentSameParentAsSelected(C3DContext ctx, IC3DIntersectableObject objectToTest, IC3DIntersectableObject baseObject) {
				if (!(objectToTest instanceof C3DBufferGeometry.Component)) {
					return false;
				}
				// A selected base object means the hovered component relates to it, so the pair
				// counts as related.
				if (ctx.isSelected(baseObject)) {
					// it is a described case, that this is a selected component - the current hovered component relates to the given component then
					return true;
				}
				C3DBufferGeometry.Component component = (C3DBufferGeometry.Component)objectToTest;
				// Otherwise, a selected component whose container equals the hovered component's
				// container also counts as related.
				for (Object obj : ctx.getSelectedObjects()) {
					if (obj instanceof C3DBufferGeometry.Component) {
						C3DBufferGeometry.Component selectedComponent = (C3DBufferGeometry.Component)obj;
						if (selectedComponent.getContainer().equals(component.getContainer())) {
							// can not snap to own parent !!!
							return true;
						}
					}
				}
				return false;
			}
		};
		if (ctx instanceof AdvancedToolDispatcher) {
			// If any selected mutable object is a graph element, shapes, dynamic shapes and
			// centers are removed from the default targets. Otherwise every target except terrain
			// is used. Dispatchers that are not advanced always take the second rule.
			for (Object sel : ((AdvancedToolDispatcher)ctx).getSelectedMutableObjects()) {
				if (sel instanceof IC3DGraphElement) {
					return snaps.dontSnapTo(SnapTargets.SnapTarget.SHAPE, SnapTargets.SnapTarget.DYNAMIC_SHAPE, SnapTargets.SnapTarget.CENTER);
				}
			}
			return snaps.snapToAll().dontSnapTo(SnapTargets.SnapTarget.TERRAIN);
		} else {
			return snaps.snapToAll().dontSnapTo(SnapTargets.SnapTarget.TERRAIN);
		}
	}
	
	
	@Override
	protected List<ISnapConstraint> getSnapConstraints(Vector3Df lastPosition, Vector3Df snapPos) {
		return null;
	}
	
	@Override
	public float intersects(C3DContext ctx, AbstractToolDispatcher<?> model, UIVector vector, float minDis) {
		if (!canBeIntersected(ctx)) {
			return Float.MAX_VALUE;
		}
		Vector3Df direction = new Vector3Df();
		Vector3Df origin = new Vector3Df();
		ctx.getViewRay(vector, origin, direction);

		Vector3Df center = new Vector3Df();
		calcHandle(ctx, center, new Vector3Df());
		// The pick sphere's radius is 8 viewport units, scaled at the handle centre.
		float size = 8 * getUniformScale(ctx, center);

		float ll = (float)Math.pow(size,  2);
		
		// ray / sphere intersection
		Vector3Df diff = center.sub(origin);
		// d1 is the distance along the ray to the point closest to the centre, and d2SQ is the
		// squared gap from that point to the centre; this treats direction as unit length. With
		// radius 8, d1 of 100 and d2SQ of 28, the result is 100 - sqrt(64 - 28) = 94, where the
		// ray enters the sphere.
		float d1 = diff.dot(direction);
		float d2SQ = (origin.add(direction.mul(d1))).distanceSquared(center);
		
		if (d2SQ < ll) {
			// Stores the screen offset from the cursor to the handle centre at the moment of
			// picking.
			offset = ctx.mapToViewport(center).getScreenPos().sub(vector);
			float l2 = d1 - (float) Math.sqrt(ll - d2SQ);
			return l2;
		}

		return Float.MAX_VALUE;
	}
	
	@Override
	protected Vector3Df getNormal(C3DContext ctx) {
		return ctx.getCamera().getNegatedViewVector();
	}
	
	@Override
	protected Vector3Df projectToAxis(Vector3Df v) {
		return v; // dont project
	}
	
	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack ms, IRenderer.IImmutableState state) {
		Vector3Df c = new Vector3Df();
		Vector3Df pos = new Vector3Df();
		// calcHandle fills two points: drawing uses the second, while intersects tests against the
		// first.
		calcHandle(ctx, c, pos);

		ms.getMv().pushMatrix();
		ms.getMv().translate(pos.c[0], pos.c[1], pos.c[2]);

		float size = 8 * getUniformScale(ctx, pos);

		// The shader program is looked up in the registry by name and set on the state before the
		// sphere is drawn.
		C3DGLSLProgram program = C3DShaderRegistry.getGLSLProgram(ctx.renderHost, "nvcHeadLight");
		state = ctx.getRenderer().setProgram(state, program);

		ctx.getQuadrics().drawCallSphere(gl, ctx, state, ms.getMvCurrent(null), ms.getProjCurrent(null), IRenderer.PolygonMode.FILL, size);

		ms.getMv().popMatrix();
	}
}
