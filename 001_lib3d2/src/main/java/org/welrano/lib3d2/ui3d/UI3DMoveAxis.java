/*
 * Lists the axes a move handle can work on. Each axis carries its offset, its move direction, and
 * the rotation that turns X-aligned handle geometry onto that direction. It also carries a colour
 * and its fade, planar and snap flags. Handles call setupRotation while drawing and getAlpha to
 * fade an axis by viewing angle.
 */
package org.welrano.lib3d2.ui3d;

import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.math.Vector3Df;

public enum UI3DMoveAxis {
	/**
	 * Rotations are 90 degrees unless given. Y turns X by 90 about Z onto Y, Z turns it about -Y
	 * onto Z, and _X needs 180 about Y to reach -X. X, FREE, SNAP and XZ have no rotation.
	 */
	X(Vector3Df.X, Vector3Df.X, null, C3DColor.RED, true, false, false),
	Y(Vector3Df.Y, Vector3Df.Y, Vector3Df.Z, C3DColor.GREEN, true, false, false),
	Z(Vector3Df.Z, Vector3Df.Z, Vector3Df._Y, C3DColor.BLUE, true, false, false),
	_X(Vector3Df._X, Vector3Df._X, Vector3Df.Y, C3DColor.RED, true, false, false, 180f),
	_Y(Vector3Df._Y, Vector3Df._Y, Vector3Df._Z, C3DColor.GREEN, true, false, false),
	_Z(Vector3Df._Z, Vector3Df._Z, Vector3Df.Y, C3DColor.BLUE, true, false, false),
	FREE(Vector3Df.ZERO, Vector3Df.Y, null, C3DColor.YELLOW, true, true, false),
	SNAP(Vector3Df.ZERO, Vector3Df.ZERO, null, C3DColor.ORANGE, false, false, true),
	
	OFFSET(Vector3Df._Z, Vector3Df._Z, Vector3Df.Y, C3DColor.ORANGE, true, false, false),
	
	XZ(Vector3Df.ZERO, Vector3Df.Y, null, C3DColor.YELLOW, true, true, false),

	;
	public final Vector3Df position;
	public final Vector3Df direction;
	public final Vector3Df rotateFromX;
	public final C3DColor color;
	public final boolean fade;
	public final boolean planar;
	public final boolean snap;
	public final float rotateFromXAngle;
	
	UI3DMoveAxis(Vector3Df position, Vector3Df direction, Vector3Df rotateFromX, C3DColor color, boolean fade, boolean planar, boolean snap) {
		this(position, direction, rotateFromX, color, fade, planar, snap, 90f);
	}
	
	UI3DMoveAxis(Vector3Df position, Vector3Df direction, Vector3Df rotateFromX, C3DColor color, boolean fade, boolean planar, boolean snap, float rotateFromXAngle) {
		this.position = position;
		this.direction = direction;
		this.rotateFromX = rotateFromX;
		this.color = color;
		this.fade = fade;
		this.planar = planar;
		this.snap = snap;
		this.rotateFromXAngle = rotateFromXAngle;
	}

	/**
	 * Rotates the current modelview matrix in place, so callers that need the matrix afterwards
	 * push and pop around it; gl is not used.
	 */
	public void setupRotation(GL4 gl, MatricesStack ms) {
		if (rotateFromX == null) {
			return;
		}
		ms.getMv().rotate(this.rotateFromXAngle, rotateFromX.c[0], rotateFromX.c[1], rotateFromX.c[2]);
	}
	
	public float getAlpha(UI3DAbstractAffineHandle h, C3DContext ctx) {
		// An axis without fade, which here is only SNAP, is always fully opaque.
		if (!fade) {
			return 1f;
		}
		return h.getAlpha(ctx, direction, planar);
	}
	
}
