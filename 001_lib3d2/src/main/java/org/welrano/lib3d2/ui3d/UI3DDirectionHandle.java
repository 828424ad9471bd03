/*
 * Shows and edits a unit direction lying in a plane: a line from position with a disk at its tip,
 * plus a second disk on the opposite side when bidirectional is set. intersects casts the view ray
 * onto the plane through position with normal planeNormal and tests the hit point against each tip
 * disk, recording in currentSide which tip was grabbed. drag then points direction from position
 * toward the new hit point, flipping it when the back tip is held. Lengths are in viewport units
 * multiplied by getScale, and the handle neither picks nor draws while getAlpha is below 0.1.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DIntersection;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.C3DPickRay;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.state.C3DCameraState;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class UI3DDirectionHandle extends UI3DAbstractHandle {
	
	/**
	 * These are the disk radius and the distance from position to each disk centre, in the units
	 * getScale converts to render space.
	 */
	private final static float HANDLE_RADIUS = 10;
	private final static float DIRECTION_LENGTH = 84;
	final Vector3Df position = new Vector3Df();
	final Vector3Df planeNormal = new Vector3Df();
	
	final Vector3Df direction = new Vector3Df();
	boolean bidirectional = false;
	/**
	 * Set to +1 when the forward tip was picked last and -1 for the back tip; drag reads it to
	 * decide whether to negate the new direction.
	 */
	float currentSide = 1.0f;

	public Vector3Df getPosition() {
		return position;
	}
	
	public Vector3Df getDirection() {
		return direction;
	}
	
	public Vector3Df getPlaneNormal() {
		return this.planeNormal;
	}
	
	public void setPosition(Vector3Df pos) {
		this.position.set(pos);
	}
	
	public void setPlaneNormal(Vector3Df normal) {
		this.planeNormal.set(normal);
	}
	
	public void setDirection(Vector3Df dir) {
		this.direction.set(dir);
	}
	
	public void setBidirectional(boolean bidirectional) {
		this.bidirectional = bidirectional;
	}

	@Override
	public float intersects(C3DContext ctx, AbstractToolDispatcher<?> model, UIVector vector, float minDis) {
		// Uses the same 0.1 alpha cutoff as render, so a faded-out handle cannot be picked.
		if (getAlpha(ctx) < 0.1f) {
			return Float.MAX_VALUE;
		}
		ctx.getViewRay(vector, tmpRay._getOrigin(), tmpRay._getDirection());

		// -position·planeNormal is the plane offset that puts position on the plane; a ray that
		// does not cross the plane gives no hit.
		IntersectionUtilities.RayPlane3DResult res = C3DIntersection.rayPlane(tmpRay, this.planeNormal, -position.dot(planeNormal), tmpIsect);
		if (res.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) {
			return Float.MAX_VALUE;
		}

		float scale = getScale(ctx);

		// check handle --->
		tmpP.set(direction).mulEq(DIRECTION_LENGTH * scale).addEq(position);
		// Dividing by scale turns the render-space distance back into viewport units. With scale
		// 0.5 the tip lies 42 render units out, and a hit 3 units from it gives 6, which is under
		// the radius of 10, so the handle is picked at distance 6.
		float f1 = tmpP.distance(tmpIsect.point) / scale;
		if (f1 < HANDLE_RADIUS) {
			currentSide = 1.0f;
			return f1;
		}
		
		// The back tip is tested only when the front one misses, so where the two overlap the
		// forward side wins.
		if (bidirectional) {
			// check handle <---
			tmpP.set(direction).mulEq(-DIRECTION_LENGTH * scale).addEq(position);
			float f2 = tmpP.distance(tmpIsect.point) / scale;
			if (f2 < HANDLE_RADIUS) {
				currentSide = -1.0f;
				return f2;
			}
		}
		return Float.MAX_VALUE;
	}
    
	@Override
	public void begin(C3DContext ctx, AbstractToolDispatcher<?> model, UIVector vector) {
	}
		
	@Override
	public void drag(C3DContext ctx, AbstractToolDispatcher<?> model, UIVector vector) {
		ctx.getViewRay(vector, tmpRay._getOrigin(), tmpRay._getDirection());
		IntersectionUtilities.RayPlane3DResult res = C3DIntersection.rayPlane(tmpRay, this.planeNormal, -position.dot(planeNormal), tmpIsect);
		if (res.type != IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING) {
			return;
		}
		// The hit point relative to position gives the new direction. A hit closer than 0.01 units
		// to position (squared length under 0.0001) is ignored, because normalizing it would not
		// give a usable direction.
		tmpIsect.point.subEq(position);
		if (tmpIsect.point.lengthSquared() < 0.0001f) {
			return;
		}
		direction.set(tmpIsect.point).normalize();
		// When the back tip is held, the cursor marks the opposite end, so the direction is
		// flipped to keep that tip under the cursor.
		if (bidirectional && currentSide < 0f) {
			direction.negateEq();
		}
	}
	
	@Override
	public void end(C3DContext ctx, AbstractToolDispatcher<?> model, UIVector vector) {
	}

	//--------------------------------------------------------------------------
	//--- Render
	//--------------------------------------------------------------------------
	
	/** return uniform scale from specified position */
	private float getScale(C3DContext ctx) {
		return ctx.mapViewportToRenderScale(position, 1.0f);
	}
    
	/** return alpha for rendering in 3D context */
	private float getAlpha(C3DContext ctx) {
    	// Normalizes a copy of planeNormal into tmpPlane, leaving the stored normal untouched. The
    	// alpha then depends on how the vector from position back toward the camera meets that
    	// plane.
    	tmpPlane.set(planeNormal);
    	tmpPlane.normalize();
    	Vector3Df dir = C3DCameraState.getNegatedViewVectorRelative(ctx, position.c);
		return UI3DAbstractAffineHandle.getAlpha(dir, tmpPlane, true);
	}

    // reuse vars to limit the number of allocations
	private static final C3DPickRay tmpRay = new C3DPickRay();
	private static final IntersectionUtilities.RayPlane3DResult tmpIsect = new IntersectionUtilities.RayPlane3DResult();
	private static final Vector3Df tmpP = new Vector3Df();
	private static final Vector3Df tmpPlane = new Vector3Df();
	
    @Override
	public C3DNode getRenderNode() {
		// Each call builds a new leaf with its own line buffer and scratch points, and the leaf
		// reads the handle's current fields on every render; disposeInternal frees that buffer.
		return new C3DLeaf("UI3DDirectionHandle") {
			private final C3DVboBuilder vboBuilderLine = new C3DVboBuilder();
			private final Vector3Df tmpPos1 = new Vector3Df();
			private final Vector3Df tmpPos2 = new Vector3Df();
			private final Vector3Df tmpPos3 = new Vector3Df();
			private final Vector3Df tmpPos4 = new Vector3Df();
			@Override
			protected void render(GL4 gl, C3DContext ctx, MatricesStack ms, IRenderer.IImmutableState state) {
				if (!UI3DDirectionHandle.this.visible) {
					return;
				}
		        state = ctx.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
		    	float alpha = UI3DDirectionHandle.this.getAlpha(ctx);
		    	if (alpha < 0.1f) {
		    		return;
		    	}
				// set color
				state = UI3DAbstractAffineHandle.calcColor(ctx.getRenderer(), ctx.wireframeSelColor, alpha, true, UI3DDirectionHandle.this.selected, true, state);

				float scale = UI3DDirectionHandle.this.getScale(ctx);

				
				tmpPos1.set(direction).mulEq(DIRECTION_LENGTH*scale).addEq(position);
				// The shaft stops one HANDLE_RADIUS (10) short of each tip, so it meets the disk
				// rim instead of crossing the disk.
				tmpPos2.set(direction).mulEq((DIRECTION_LENGTH - 10f)*scale).addEq(position);
				
				if (bidirectional) {
					tmpPos3.set(direction).mulEq(-DIRECTION_LENGTH*scale).addEq(position);
					tmpPos4.set(direction).mulEq(-(DIRECTION_LENGTH - 10f)*scale).addEq(position);
				}
				renderDiskHandle(gl, ctx, ms, state, HANDLE_RADIUS*scale, UI3DDirectionHandle.this.planeNormal, tmpPos1);
				if (bidirectional) {
					renderDiskHandle(gl, ctx, ms, state, HANDLE_RADIUS*scale, UI3DDirectionHandle.this.planeNormal, tmpPos3);
				}
				// In bidirectional mode the line runs between the two shaft ends; otherwise it
				// starts at position.
				renderLineHandle(gl, ctx, ms, state, vboBuilderLine, bidirectional ? tmpPos4 : position, tmpPos2);
			}
			
			@Override
			protected void disposeInternal(GL4 gl) {
				vboBuilderLine.dispose(gl);
			}
			
			@Override
			public C3DBoundingBox getLocalBoundingBox() {
				return null;
			}
		};
	}
    
    private static void renderDiskHandle(GL4 gl, C3DContext ctx, MatricesStack ms, 
    		IRenderer.IImmutableState state, float radius, Vector3Df planeNormal, Vector3Df position) {
		ms.getMv().pushMatrix();
		ms.getMv().translate(position.x(), position.y(), position.z());
		// rotate the disk from the Z axis onto the plane normal
		if (Math.abs(1 - planeNormal.c[2]) > 0.001f) {
			Vector3Df sub = Vector3Df.X;
			float _sub = 180f;
			if (Math.abs(1 + planeNormal.c[2]) > 0.001f) {
				sub = planeNormal.cross(Vector3Df.Z);
				_sub = -(float)Math.toDegrees(planeNormal.angle(Vector3Df.Z));
			}
			ms.getMv().rotate(_sub, sub.x(), sub.y(), sub.z());
		}

		ctx.getQuadrics().drawCallDisk(gl, ctx, state, ms.getMvCurrent(null), ms.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0.0, radius, 32, 1);

		ms.getMv().popMatrix();
    }
    
    private static void renderLineHandle(GL4 gl, C3DContext ctx, MatricesStack ms, 
    		IRenderer.IImmutableState state, C3DVboBuilder vboBuilderLine, Vector3Df p1, Vector3Df p2) {
    	// widen thick shader for line draw !
    	state = ctx.setThickLinesShader(gl, state, 2, false);
		vboBuilderLine.beginUpdate();

		vboBuilderLine.vertex(p1.c);
		vboBuilderLine.vertex(p2.c);

		vboBuilderLine.endUpdateAndDraw(ctx, gl, state, ms, 1);
    }

}
