package org.welrano.lib3d2.buffers;

/** Index provider for use with single indexed arrays.
 */
public interface IC3DIndexProvider {

	/** allows the linking of secondary attribute data */
	public abstract int getIndex();

}
