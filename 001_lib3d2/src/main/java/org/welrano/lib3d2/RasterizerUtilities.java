/*
 * Turns polygon faces into triangles for a C3DRasterizer, either filling each face or drawing a
 * widened strip along each of its edges. Both public methods walk the faces in order, with
 * facesSides[f] giving how many consecutive entries of indices belong to face f, and both shift
 * every point down by yOfset before passing it on. All points are built in static scratch vectors
 * shared by every call, so each call overwrites what the previous one left in them.
 */
package org.welrano.lib3d2;

import org.welrano.lib3d2.tesselator.C3DGLUTessellator;
import org.welrano.math.Vector3Df;

public class RasterizerUtilities {

	private static final Vector3Df pointA = new Vector3Df();
	private static final Vector3Df pointB = new Vector3Df();
	private static final Vector3Df pointC = new Vector3Df();
	private static Vector3Df edge = new Vector3Df();
	private static Vector3Df side = new Vector3Df();
	private static Vector3Df pointD = new Vector3Df();
	/**
	 * Lengths below this count as zero, so degenerate edges are skipped rather than divided by.
	 */
	private static final float EPS = 0.000001f; 

	public static void rasterize(final float[] vertex, final int[] indices, final int[] facesSides, Vector3Df[] facesNormals, float yOfset,
			C3DRasterizer rasterizer) {
		int start = 0;
		for (int f = 0; f < facesSides.length; f++) {
			C3DGLUTessellator.Result result = C3DGLUTessellator.tessellate(vertex, indices, start, start
					+ facesSides[f], null, facesNormals[f].c);
			// Each triple of result.indices is one triangle; the corner lookup gets both the input
			// vertices and the tessellator's added vertices.
			for (int i = 0; i < result.indices.length; i += 3) {
				C3DGLUTessellator.getTessVertex(result.indices[i], vertex, result.addVertices, pointA.c);
				C3DGLUTessellator.getTessVertex(result.indices[i + 1], vertex, result.addVertices, pointB.c);
				C3DGLUTessellator.getTessVertex(result.indices[i + 2], vertex, result.addVertices, pointC.c);
				pointA.c[1] -= yOfset;
				pointB.c[1] -= yOfset;
				pointC.c[1] -= yOfset;
				rasterizer.rasterize(pointA.c, pointB.c, pointC.c);
			}
			start += facesSides[f];
		}
	}
	
	public static void rasterizeBorder(final float[] vertex, final int[] indices, final int[] facesSides, Vector3Df[] facesNormals, float yOfset,
			float xrad, float zrad,
			C3DRasterizer rasterizer) {
		int start = 0;
		for (int f = 0; f < facesSides.length; f++) {
			for (int i=0;i<facesSides[f];++i) {
				pointA.set(vertex, indices[start+i]*3);
				// The modulo closes the loop: with 4 sides, i = 3 pairs index 3 with index 0.
				pointB.set(vertex, indices[start+(i+1) % facesSides[f]]*3);
				pointA.c[1] -=yOfset;
				pointB.c[1] -=yOfset;
				rasterizeBorder(pointA, pointB, facesNormals[f], xrad, zrad, rasterizer);
			}
			start += facesSides[f];
		}
	}

	private static void rasterizeBorder(Vector3Df evertypre, Vector3Df everty, Vector3Df n, float xrad, float zrad,
			C3DRasterizer rasterizer) {
		everty.sub(evertypre, edge);
		float length = edge.length();
		if(length < EPS) return;
		edge.mul(1f/length, edge);
		edge.cross(n, side);
		float side_length = side.length2d(2);
		if(side_length < EPS) return;
		side.mul(1f/side_length, side);
		// Strip half-width from the x and z parts of side: side (1,0,0) with xrad 2 and zrad 3
		// gives 2, and the quad then reaches delta past both ends and delta out to one side.
		float delta = compDelta(side, xrad, zrad); 
		edge.mul(delta, edge);
		side.mul(delta, side);
		evertypre.add(side, pointD);
		everty.add(side, pointC);
		evertypre.sub(edge, evertypre);
		everty.add(edge, everty);
		pointC.add(edge, pointC);
		pointD.sub(edge, pointD);

		rasterizer.rasterize(everty.c, evertypre.c, pointD.c);
		rasterizer.rasterize(everty.c, pointD.c, pointC.c);
	}

	private static float compDelta(Vector3Df side, float xrad, float zrad) {
		return xrad * Math.abs(side.c[0]) + zrad * Math.abs(side.c[2]);
	}

}
