/*
 * Draws a right-angle marker: a translucent parallelogram spanned by two vectors, with lines along
 * its two far sides. Everything hangs under a viewport-scaled node sized by ORTHO_SIGN_SIZE. set
 * places the corners relative to that node and moves the node to the given origin, and render only
 * delegates to the node.
 */
package org.welrano.lib3d2.leaf;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DBoundingBox;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DLeaf;
import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.trans.C3DViewportScaled;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIScalar;

public class C3DOrthoSign extends C3DLeaf {
	
	public static final UIScalar ORTHO_SIGN_SIZE = UIScalar.fromSWT(20);
	
	private C3DViewportScaled rootNode = null;
	private C3DQuad quad = null;
	private C3DLine line1 = null;
	private C3DLine line2 = null;
	
	/**
	 * The fill uses the given color at alpha 0.25, and both lines share one line style of width
	 * 2.0.
	 */
	public C3DOrthoSign(C3DColor color) {
		super("");
		quad = new C3DQuad(new C3DColor( color, 0.25f ));
		quad.setWireframe(false);

		line1 = new C3DLine(color);
		line2 = new C3DLine(color);
		
		C3DLineStyle lineWidth = new C3DLineStyle( 2.0f );
		
		lineWidth.add( line1, line2 );
		
		rootNode = new C3DViewportScaled(ORTHO_SIGN_SIZE, false);

		rootNode.add( quad, lineWidth );
	};
	
	/**
	 * a and b are offsets from o. The corners are 0, a, a+b and b, and the lines run from a and
	 * from b to the far corner a+b.
	 */
	public void set(Vector3Df o, Vector3Df a, Vector3Df b) {
		Vector3Df c = a.add(b);
		
		quad.setPoint(0, Vector3Df.ZERO);
		quad.setPoint(1, a);
		quad.setPoint(2, c);
		quad.setPoint(3, b);
		
		line1.set(a, c);
		line2.set(b, c);
		
		rootNode.setPosition(o);
	}
	
	@Override
	public C3DBoundingBox getLocalBoundingBox() {
		return null;
	}

	@Override
	protected void disposeInternal(GL4 gl) {
		// All fields are null after disposal, so render must not run on this instance again.
		rootNode.disposeThisAndAllChildren();
		rootNode = null;
		quad = null;
		line1 = null;
		line2 = null;
	}

	@Override
	protected void render(GL4 gl, C3DContext context, MatricesStack matrices, IRenderer.IImmutableState parentState) {
		rootNode.renderNode(gl, context, matrices, parentState);
	}

}
