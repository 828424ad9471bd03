/*
 * Adds temporary debug geometry to a 3D scene, such as lines, vectors, spheres, bounding boxes and
 * a translucent plane, and removes it again. setCtx must run first: every add method and
 * clearC3dObjects return without effect while uiRoot is null, and addDebugSphere also reads
 * c3dctx. Each add method attaches one top node to uiRoot and records the nodes it built in the
 * static list c3dObjects. clearC3dObjects removes each recorded node from the root, disposes it
 * and empties the list. All of this state is static, so every caller shares one root and one list.
 */
package org.welrano.lib3d2;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.buffers.C3DVboBuilder;
import org.welrano.lib3d2.leaf.C3DBoundingBoxNode;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.lib3d2.leaf.C3DSphere;
import org.welrano.lib3d2.trans.C3DMatrixTransform;
import org.welrano.lib3d2.trans.C3DTranslate;
import org.welrano.lib3d2.ui3d.UI3DRoot;
import org.welrano.math.BasisUtilities;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;

// TODO resize/remove when update is called in order to avoid 
// grow of the 3D view
public class C3DDebugFunctions {

	/**
	 * Filled only by the add methods and emptied only by clearC3dObjects.
	 */
	static List<C3DNode> c3dObjects = new ArrayList<C3DNode>();

	private static UI3DRoot uiRoot = null;
	private static C3DContext c3dctx = null;

	public static void setCtx(UI3DRoot uiRoot, C3DContext c3dctx) {
		C3DDebugFunctions.uiRoot = uiRoot;
		C3DDebugFunctions.c3dctx = c3dctx;
	}

	public static void clearC3dObjects() {
		if(uiRoot == null)
			return;
		for(C3DNode node : c3dObjects) {
			uiRoot.removeRenderNode(node);
			node.dispose();
		}
		c3dObjects.clear();
	}

	// TODO: this would be nicer than adding x,y,z vectors.
	// Also, since this is rendered in a depth buffer a
	// plane can be constructed that can be dimmed over	
	// all objects nearer than the plane for debugging
	public static void addDebugPlane(Vector3Df base, Vector3Df normal, C3DColor color) {
		if(uiRoot == null)
			return;

		// Builds a basis from the normal, transposes it, and combines it with a translation to
		// base. The quad drawn by C3DDimmPlaneDebug spans -1..1 in local x and z.
		Matrix4x4f m = BasisUtilities.createPlaneTransformation(normal, new Vector3Df(0.0f, 0.0f, 0.0f)).transpose();
		Matrix4x4f m2 = new Matrix4x4f();
		m2.setTranslate(base.c[0], base.c[1], base.c[2]);
		float s = 3.3f;
		m2.scale(s, s, s, new Matrix4x4f());
		m2.multiply(m);

		// The plane and its transform are both recorded, so clearC3dObjects removes and disposes
		// each.
		C3DDimmPlaneDebug dimmPlane = new C3DDimmPlaneDebug(color);
		C3DMatrixTransform mt = new C3DMatrixTransform(m2);
		mt.add(dimmPlane);

		uiRoot.addRenderNode(mt);
		c3dObjects.add(dimmPlane);
		c3dObjects.add(mt);
	}

	public static void addDebugVector(Vector3Df pos, Vector3Df normal, C3DColor color, boolean dashLine) {
		// Uses a default length factor of 300.
		addDebugVector(pos, normal, 300.0f, color, dashLine);
	}

	public static void addDebugVector(Vector3Df pos, Vector3Df normal, float size, C3DColor color, boolean dashLine) {
		if(uiRoot == null)
			return;
		// The style has width 1 in absolute mode and wraps the line, and only the style is
		// attached to the root.
		C3DLineStyle lineStyle = new C3DLineStyle(1.0f, C3DLineStyle.WidthMode.ABSOLUTE);
		C3DLine lorg = new C3DLine(color);
		lorg.add(new Vector3Df(pos));
		// The line runs from a copy of pos to pos + normal * size. normal is not normalised here,
		// so its length also scales the line.
		lorg.add(pos.add(normal.mul(size)));

		if(dashLine)
			lineStyle.dashLine();
		else
			lineStyle.dashNone();

		lineStyle.add(lorg);

		uiRoot.addRenderNode(lineStyle);
		c3dObjects.add(lorg);
		c3dObjects.add(lineStyle);
	}

	public static void addDebugSphere(Vector3Df pos, C3DColor color) {
		if(uiRoot == null)
			return;
		// The radius is what 3.0 viewport units amount to at pos, as mapped by the context.
		float radius = (float)c3dctx.mapViewportToRenderScale(pos, 3.0f);
		C3DSphere sphere = new C3DSphere(radius, Vector3Df.ZERO, color);
		// The sphere sits at the origin and the translate node moves it to pos. Only the translate
		// node is recorded.
		C3DTranslate trans = new C3DTranslate(pos.c[0], pos.c[1], pos.c[2], sphere);
		uiRoot.addRenderNode(trans);
		c3dObjects.add(trans);
	}

	public static void addDebugLine(Vector3Df p0, Vector3Df p1, C3DColor color) {
		if(uiRoot == null)
			return;

		C3DLine line = new C3DLine(color);
		line.add(new Vector3Df(p0));
		line.add(new Vector3Df(p1));

		uiRoot.addRenderNode(line);
		c3dObjects.add(line);
	}
	
	/**
	 * Draws one separate line per consecutive pair: n points give n - 1 lines, and fewer than two
	 * give none. The list's own vectors are added, whereas addDebugLine adds copies.
	 */
	public static void addDebugLines(List<Vector3Df> pts, C3DColor color) {
		if(uiRoot == null)
			return;


		Vector3Df prevPos = null;
		for(Vector3Df pos : pts) {
			if(prevPos != null) {
				C3DLine line = new C3DLine(color);
				line.add(prevPos);
				line.add(pos);
				
				uiRoot.addRenderNode(line);
				c3dObjects.add(line);
			}
			prevPos = pos;
		}

	}

	/**
	 * Maps an axis index to a colour: 0 red, 1 green, 2 blue, 3 magenta, any other value yellow.
	 */
	public static void addDebugVector(Vector3Df pos, Vector3Df normal, int dim, boolean dashLine) {
		switch(dim) {
		case 0:
			addDebugVector(pos, normal, C3DColor.RED, dashLine);
			break;
		case 1:
			addDebugVector(pos, normal, C3DColor.GREEN, dashLine);
			break;
		case 2:
			addDebugVector(pos, normal, C3DColor.BLUE, dashLine);
			break;
		case 3:
			addDebugVector(pos, normal, C3DColor.MAGENTA, dashLine);
			break;
		default:
			addDebugVector(pos, normal, C3DColor.YELLOW, dashLine);
		}
	}

	public static void addDebugBoundingbox(C3DBoundingBox box) {
		if(uiRoot == null)
			return;
		C3DBoundingBoxNode n = new C3DBoundingBoxNode(box, true);
		uiRoot.addRenderNode(n);
		c3dObjects.add(n);
	}

	// Only for debugging
	private static class C3DDimmPlaneDebug extends C3DLeaf {
		private C3DMutableColor color;
		C3DVboBuilder vboBuilder = new C3DVboBuilder();

		public C3DDimmPlaneDebug(C3DColor color) {
			super("dimm");
			setColor(color);
		}

		@Override
		public C3DBoundingBox getLocalBoundingBox() {
			return null;
		}

		@Override
		protected void render(GL4 gl, C3DContext c3dctx, MatricesStack matrix, IRenderer.IImmutableState state) {			
			state = c3dctx.getRenderer().setUnitOff(state, IRenderer.UnitOff.DEPTH_TEST);
			state = c3dctx.getRenderer().setBlendOn(state, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);

			// The quad is rebuilt on every render as four vertices in QUADS mode with normal +Y,
			// and drawn with a vertex count of 4.
			vboBuilder.beginUpdate();
			vboBuilder.setRuntimeTriangulation(C3DVboBuilder.RuntimeTriangulation.QUADS);
			color.bakeColor4(0.2f, vboBuilder);
			vboBuilder.normal(0, 1, 0);
			vboBuilder.vertex(-1, 0, -1);
			vboBuilder.vertex(-1, 0, 1);
			vboBuilder.vertex(1, 0, 1);
			vboBuilder.vertex(1, 0, -1);

			vboBuilder.endUpdateAndDraw(c3dctx, gl, state, matrix, 4);
		}

		public void setColor(C3DColor c) {
			color = new C3DMutableColor(c);
		}

		@Override
		protected void disposeInternal(GL4 gl) {
			// Releases the builder with the GL context passed at disposal, which clearC3dObjects
			// triggers through dispose.
			vboBuilder.dispose(gl);
		}
	}
}
