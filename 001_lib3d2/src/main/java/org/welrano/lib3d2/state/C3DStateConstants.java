/*
 * String keys for the perspective property bag and its zoom and distance properties.
 */
package org.welrano.lib3d2.state;

public class C3DStateConstants {
	// property bags
	public static final String PB_PERSPECTIVE							= "perspective";
	
	// properties
	public static final String PF_ZOOM									= "zoom";
	public static final String PF_DISTANCE								= "distance";
}
