package org.welrano.lib3d2.tesselator;

import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUtessellatorCallback;

/**
 * The polygon tessellator that {@link C3DGLUTessellator} drives, handing each call on to JOGL's
 * GLU tessellator. Vertex data is the vertex's position in the index array.
 */
public class GLUtessellator {

	private final javax.media.opengl.glu.GLUtessellator tess;

	private GLUtessellator(javax.media.opengl.glu.GLUtessellator tess) {
		this.tess = tess;
	}

	public static GLUtessellator gluNewTess() {
		return new GLUtessellator(GLU.gluNewTess());
	}

	public void gluTessCallback(int which, GLUtessellatorCallback callback) {
		GLU.gluTessCallback(tess, which, callback);
	}

	public void gluTessBeginPolygon(Object data) {
		GLU.gluTessBeginPolygon(tess, data);
	}

	public void gluTessBeginContour() {
		GLU.gluTessBeginContour(tess);
	}

	public void gluTessNormal(float x, float y, float z) {
		GLU.gluTessNormal(tess, x, y, z);
	}

	public void gluTessVertex(float x, float y, float z, int data) {
		GLU.gluTessVertex(tess, new double[] { x, y, z }, 0, Integer.valueOf(data));
	}

	public void gluTessEndContour() {
		GLU.gluTessEndContour(tess);
	}

	public void gluTessEndPolygon() {
		GLU.gluTessEndPolygon(tess);
	}
}
