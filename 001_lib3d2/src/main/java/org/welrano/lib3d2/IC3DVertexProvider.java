/*
 * Gives a vertex count and copies vertices into float buffers, or into double buffers relative to
 * a target origin.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.trans.C3DOrigin;

public interface IC3DVertexProvider {

	int getVertexCount();

	void copyVertices(float[] dstBuffer, int offset);

	void copyVertices(double[] dstBuffer, int offset, C3DOrigin<?> tgt);

}
