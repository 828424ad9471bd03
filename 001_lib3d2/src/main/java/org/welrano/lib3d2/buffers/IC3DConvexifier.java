package org.welrano.lib3d2.buffers;

/** Can be used for converting concave primitives to convex ones.
 */
public interface IC3DConvexifier {
	/** receive a raw vertex buffer for conversion into a
	 convexified vertex buffer
	 @return convexified vertex buffer */
	public abstract float[] convexify(float[] geometry);

}
