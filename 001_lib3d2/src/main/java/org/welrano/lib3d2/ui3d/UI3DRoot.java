package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import java.awt.geom.NoninvertibleTransformException;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GL4;

import org.welrano.caf.IAssociatedObjectProvider;
import org.welrano.lib3d2.Activator;
import org.welrano.lib3d2.C3DColor;
import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.IC3DMutableObject;
import org.welrano.lib3d2.attrib.C3DColorNode;
import org.welrano.lib3d2.attrib.C3DLineStyle;
import org.welrano.lib3d2.leaf.C3DLine;
import org.welrano.lib3d2.trans.C3DUI3DTransform;
import org.welrano.lib3d2.trans.C3DViewportOriented;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.AdvancedToolDispatcher;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.util.ArrayUtilities;

/**
 * The root UI for a 3D scene supports drawing scene objects
 * and the UI components intended to manipulate the scene/node objects.
 * <p>
 * This primary class for supporting UI interaction in a {@linkplain C3DTree scene}.
 * 
 *
 */
public class UI3DRoot {
	
	private C3DLine bbLineX=new C3DLine(C3DColor.RED);
	private C3DLine bbLineY=new C3DLine(C3DColor.GREEN);
	private C3DLine bbLineZ=new C3DLine(C3DColor.BLUE);
	private C3DColorNode bbColor = new C3DColorNode(C3DColor.GREY50, bbLineX,bbLineY,bbLineZ);
	
	/**
	 * Decides whether refresh re-adds the cross. It changes only through showCross.
	 */
	private boolean hasCross=true;
	
	/** all UI3D components in this tree will be child of this transform */
	private final C3DUI3DTransform transform=new C3DUI3DTransform();
	
	final C3DLineStyle lineStyleViewport = new C3DLineStyle(1f);
	/** render oriented (adjusts size according static rendering pass settings, i.e. waterplane) */
	final C3DLineStyle lineStyleRender 	= new C3DLineStyle(1f);
	/** make UI also be part of render tree */
	private final C3DINode render = new C3DINode("render", transform, lineStyleRender);
	/** viewport oriented (adjusts size according to viewport) */
	private final C3DViewportOriented	viewport = new C3DViewportOriented("viewport", lineStyleViewport);

	/** setup for UI parts */
	private final C3DINode setup = new C3DINode("setup", render, viewport) {
		// skipRender is checked in preRender, render and postRender alike, so a skipped frame runs
		// none of the three phases.
		@Override
			public IRenderer.IImmutableState preRender(GL4 gl, C3DContext ctx, MatricesStack matrices,
					IRenderer.IImmutableState state) {
				// Returning null here yields no state when rendering is skipped.
				if (UI3DRoot.this.skipRender(ctx)) return null;
				
				// All UI parts below this node render in wireframe UI mode.
				state = ctx.getRenderer().setUiMode(state, IRenderer.Mode.M_WIREFRAME);
				return super.preRender(gl, ctx, matrices, state);
			}
			@Override
			protected void render(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState state) {
				if (UI3DRoot.this.skipRender(ctx)) return;
				super.render(gl, ctx, matrices, state);
			}
			@Override
			public void postRender(GL4 gl, C3DContext ctx, MatricesStack matrices, IRenderer.IImmutableState state) {
				if (UI3DRoot.this.skipRender(ctx)) return;
				super.postRender(gl, ctx, matrices, state);
			}
	};
	
	
	
	/** @return the {@link C3DINode} holding all UI parts */
	public C3DINode getSetupNode() {
		return setup;
	}
	
	/** disposes self and all children */
	public void dispose() {
		setup.disposeThisAndAllChildren();
		// The cross is disposed on its own because reset or showCross(false) may have detached it
		// from the transform under setup.
		bbColor.disposeThisAndAllChildren();
	}
	
	public void addViewportNode(C3DNode n) {
		// Adding and removing become no-ops once the target node is disposed.
		if (viewport.isDisposed()) return;
		viewport.add(n);
	}
	
	public void removeViewportNode(C3DNode n) {
		if (viewport.isDisposed()) return;
		viewport.remove(n);
	}
	
	public void addLineViewportNode(C3DNode n) {
		if (lineStyleViewport.isDisposed()) return;
		lineStyleViewport.add(n);
	}
	
	public void removeLineViewportNode(C3DNode n) {
		if (lineStyleViewport.isDisposed()) return;
		lineStyleViewport.remove(n);
	}

	public void addRenderNode(C3DNode n) {
		if (render.isDisposed()) return;
		render.add(n);
	}
	
	public void removeRenderNode(C3DNode n) {
		if (render.isDisposed()) return;
		render.remove(n);
	}
	
	/**
	 * @param n moves the node {@link C3DINodeParent#moveToBack(C3DNode) to the back of the nodes}.
	 */
	public void drawRenderNodeOnTop(C3DNode n) {
		if (render.isDisposed()) return;
		render.moveToBack(n);
	}
	
	public void addLineRenderNode(C3DNode n) {
		if (render.isDisposed()) return;
		lineStyleRender.add(n);
	}
	
	public void removeLineRenderNode(C3DNode n) {
		if (render.isDisposed()) return;
		lineStyleRender.remove(n);
	}
	
	public static class ReferenceSystemInfo {
		public Vector3Df	origin;
		public Matrix4x4f	basis;
	}
	
	/**
	 * Removes node for rendering the current reference system.
	 */
	public void reset() {
		if (transform.isDisposed()) return;
		transform.remove(bbColor);
	}
	
	public void refreshTransform(Vector3Df origin, Matrix4x4f basis) {
		if (transform.isDisposed()) return;
		
		updateCoordSystem(origin, basis);
		// After origin and basis are set, translation, rotation and scale go back to identity, so
		// only origin and basis place the UI.
		transform.t(new Vector3Df());
		transform.r(new Vector3Df());
		transform.s(new Vector3Df(1f,1f,1f));
	}
	
	/**
	 * Re-sets the node for rendering the current reference system if
	 * the dispatcher is an {@link AdvancedToolDispatcher} providing selected mutable objects.
	 */
	public void refresh(AbstractToolDispatcher<?> dispatcher, Vector3Df origin, Matrix4x4f basis) {
		// Removing first ensures the cross is gone when nothing is selected and is never attached
		// twice.
		reset();
		
		AdvancedToolDispatcher<?> atd = (dispatcher instanceof AdvancedToolDispatcher) ? (AdvancedToolDispatcher<?>)dispatcher : null;
		java.util.Set<IC3DMutableObject> objs = atd!=null ? atd.getSelectedMutableObjects() : null;
		if (objs==null) return;
		// Holds because a non-null atd can only come from a non-null dispatcher.
		assert dispatcher != null;
			
		refreshTransform(origin, basis);
		
		// Each cross arm runs from -1 to 1, a length of 2 in the transform's units.
		float	d = 1f;
		bbLineX.set(-d,0,0, d,0,0);
		bbLineY.set(0,-d,0, 0,d,0);
		bbLineZ.set(0,0,-d, 0,0,d);
		if (hasCross) transform.add(bbColor);
	}
	
	public void showCross(boolean show) {
		if (show) {
			// The contains check keeps bbColor from being added twice.
			if (!ArrayUtilities.contains(transform.getChildren(), bbColor))
				transform.add(bbColor);
			
			hasCross=true;
		} else {
			transform.remove(bbColor);
			hasCross=false;
		}
	}
	
	public Vector3Df getOrigin() {
		return transform.getOrigin();
	}
	
	/** @return transform for all UI3D components in this tree */
	public C3DUI3DTransform getTransform() {
		return transform;
	}
	
	/**
	 * @return {@code true} if rendering of the UI shall not take place.
	 * 
	 */
	public boolean skipRender(C3DContext ctx) {
		// The base implementation never skips rendering.
		return false;
	}
	
	public void updateCoordSystem(Vector3Df origin, Matrix4x4f basis) {
		transform.setOrigin(origin);
    	try {
    		transform.setBasis(basis);
    	} catch (NoninvertibleTransformException e) {
    		// The origin is already applied at this point. A noninvertible basis is only logged,
    		// not thrown.
    		Activator.getDefault().log.warning("Noninvertible basis provided.");
    	}
	}

	/**
	 * Shared scratch list, emptied after every use so the next call starts empty.
	 */
	private static final List<Object> tmpObjects = new ArrayList<Object>();
	
	/**
	 * If the given object is {@code null}, an {@link IC3DMutableObject} or does not implement
	 * {@link IAssociatedObjectProvider}, it is returned unmodified. Otherwise the first associated
	 * object is returned, or {@code null} if there is none.
	 */
	public static Object trySubstituteWithMutableObject(Object selectedObject) {
		if (selectedObject==null)
			return selectedObject;
		
		/* we can use this object directly */
		if (selectedObject instanceof IC3DMutableObject)
			return selectedObject;
		
		/* try to get a direct substitute */
		if (!(selectedObject instanceof IAssociatedObjectProvider))
			return selectedObject;
		
		((IAssociatedObjectProvider)selectedObject).getAssociatedObjects(tmpObjects);
		// Only the first associated object is used. Any further ones are dropped.
		selectedObject = tmpObjects.isEmpty() ? null : tmpObjects.get(0);
		tmpObjects.clear();
		return selectedObject;
	}
	
}
