package org.welrano.lib3d2;

/**
 * View flag "ANALYSIS": switches the analysis overlays (the viewshed coloring effect unit asks for
 * it). The overlays are drawn by effect units, so no scene object depends on this flag.
 */
public class C3DAnalysisViewFlag extends C3DViewFlag {

	@Override
	public boolean isDependent(IC3DObject node) {
		return false;
	}
}
