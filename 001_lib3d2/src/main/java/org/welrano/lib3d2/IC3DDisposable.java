/*
 * Frees an object's resources using the given OpenGL 4 context.
 */
package org.welrano.lib3d2;

import javax.media.opengl.GL4;

public interface IC3DDisposable {
	void dispose(GL4 gl);
}
