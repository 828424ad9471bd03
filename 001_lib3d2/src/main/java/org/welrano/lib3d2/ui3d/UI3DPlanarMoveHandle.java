/*
 * Provides a move handle that drags freely within a plane. Hit testing casts the view ray, in
 * local space, against the Y=0 plane and accepts hits inside a disk whose radius scales with the
 * view. Snapping is limited to a single plane through the handle's current position. Rendering
 * draws a disk of the same scaled radius at the handle.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.snapper.ISnapConstraint;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.IntersectionUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Move handle that is the intersection of an XZ plane vector with a given point.
 * 
 *
 */
public class UI3DPlanarMoveHandle extends UI3DSnapMoveHandle {
	
	public UI3DPlanarMoveHandle(UI3DComponent comp) {
		super(comp,UI3DMoveAxis.XZ);
	}

	@Override
	protected List<ISnapConstraint> getSnapConstraints(Vector3Df worldPos, Vector3Df handleAxis) {
		List<ISnapConstraint> result=new ArrayList<ISnapConstraint>(1);
		// The plane's normal is handleAxis and its offset is worldPos·handleAxis, so the plane
		// passes through the handle's current position.
		result.add(new ISnapConstraint.Plane(handleAxis, worldPos.dot(handleAxis), 0.001f));
		return result;
	}
	
	@Override
    public float intersects(C3DContext ctx, 
    		AbstractToolDispatcher<?> selComp,
    		UIVector viewPos, float lastDepth) {
		// Float.MAX_VALUE means no hit, since it exceeds any real depth.
		if (!canBeIntersected(ctx)) return Float.MAX_VALUE;
		
		Vector3Df v0 = new Vector3Df();
		Vector3Df v1 = new Vector3Df();
		ctx.getViewRay(viewPos,v0,v1);
		// The ray is moved into local space so the plane test below can use the fixed normal Y and
		// offset 0.
		pointToLocalSpace(v0,v0);
		directionToLocalSpace(v1,v1);

		
		Vector3Df handleAxis = new Vector3Df();
		Vector3Df worldpos = new Vector3Df();
		calcHandle(ctx, worldpos, handleAxis);
		
		float window_scale = getUniformScale(ctx, worldpos);

		IntersectionUtilities.RayPlane3DResult res = IntersectionUtilities.rayPlane(v0, v1, Vector3Df.Y, 0f, null);
		// A hit needs a real intersection within diskRadius*window_scale of the local origin; for
		// example, radius 1 and scale 2 accept points up to 2 units away.
		if (res.type==IntersectionUtilities.RayPlane3DResult.Type.INTERSECTING && res.point.length() < diskRadius * window_scale) {
			UIVector mouseViewPos = ctx.mapToViewport(worldpos).getScreenPos();
			// Keeps the screen distance from the mouse to the handle's projected position.
			offset = mouseViewPos.sub(viewPos);
			// The distance from the ray origin serves as the hit depth.
			return res.point.distance(v0);
		}
		
		return Float.MAX_VALUE;
    }
	
	@Override
	protected Vector3Df getNormal(C3DContext ctx) {
		return handleD;
	}
	
	@Override
	protected Vector3Df projectToAxis(Vector3Df worldPos) {
		// Returns the position unchanged, so both in-plane components are kept.
		return worldPos;
	}

	@Override
	protected void render(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState state) {
		Vector3Df handleAxis = new Vector3Df();
		Vector3Df worldPos = new Vector3Df();
		calcHandle(ctx, worldPos, handleAxis);
		
		matrices.getMv().pushMatrix();
		matrices.getMv().translate(worldPos.c[0],worldPos.c[1],worldPos.c[2]);
		matrices.getMv().multMatrix(getBasis(null));
		matrices.getMv().rotate(90f, 1, 0, 0);

		float	window_scale = getUniformScale(ctx, worldPos);

		// Uses the same scaled radius as intersects, so the drawn disk matches the pickable area.
		ctx.getQuadrics().drawCallDisk(gl, ctx, state, matrices.getMvCurrent(null), matrices.getProjCurrent(null), IRenderer.PolygonMode.FILL, 0, diskRadius * window_scale, 32, 1);
		matrices.getMv().popMatrix();
	}
	

}
