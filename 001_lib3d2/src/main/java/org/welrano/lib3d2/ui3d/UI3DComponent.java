package org.welrano.lib3d2.ui3d;

import java.util.ArrayList;
import java.util.List;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.C3DINode;
import org.welrano.lib3d2.C3DNode;
import org.welrano.lib3d2.IC3DObject;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.math.Matrix4x4f;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

/**
 * Class which represents nodes manipulation or visualizing UI component
 *
 * UI 3D Component should:
 * - Manage any handles UI3DAbstractHandle
 */
public class UI3DComponent {
	/** This root where this component is attached to */
	private UI3DRoot uiRoot = null;
	
	/** below 3 elements are a part of the uiRoot - for convienince storage */
    private C3DINode preRender = null;
    private C3DINode render = null;
    private C3DINode viewport = null;
    
    /** registered handles of this component */
    protected List<IUI3DHandle> handles = new ArrayList<>();
    
    /** should handles of this component be automatically hidden when there is no selection */
    private boolean hideOnEmptySelection = true;
    
    /** should scaling of the UI elements be affected by the DPI of the topmost surface */
    private boolean useDPIScaling = false;
    
    /** alpha used for the UI3DComponent seen rendered in space */
    private float alphaRendering = 0.4f;
    
    /** @return uiRoot of this component */
    public UI3DRoot getRoot() {
    	return uiRoot;
    }


    /** activate UI3DComponent on Ui3DRoot - the nodes of the handles are added to the component now */
    public void activate(UI3DRoot uiRoot) {
    	this.uiRoot = uiRoot;
    	preRender = new C3DINode("componentPreRender");
    	render = new C3DINode("componentRender");
    	viewport = new C3DINode("componentViewport");
		// Only handles registered before this call get their nodes attached; addHandle after
		// activation only appends to the list, so those nodes stay detached until the next
		// activate.
		for (IUI3DHandle h : handles) {
			add(h);
		}
        this.uiRoot.addRenderNode(preRender);
        this.uiRoot.addRenderNode(render);
        this.uiRoot.addViewportNode(viewport);
    }

    /** deactivate UI3DComponent on Ui3DRoot - dispose all elements */
	public void deactivate() {
		// only reset - keep the node - will be disposed afterwards !
		uiRoot.reset();
	
		// Requires a prior activate, since uiRoot is null otherwise. Nodes are detached from the
		// root before their subtrees are disposed. The fields are nulled afterwards so that
		// refresh and addToRender become no-ops.
		uiRoot.removeRenderNode(preRender);
		uiRoot.removeRenderNode(render);
		uiRoot.removeViewportNode(viewport);
		preRender.disposeThisAndAllChildren();
		render.disposeThisAndAllChildren();
		viewport.disposeThisAndAllChildren();
		preRender = null;
		render = null;
		viewport = null;
		uiRoot = null;
	}
	
	public void refresh(AbstractToolDispatcher<?> ctx, Vector3Df orig, Matrix4x4f newMatrix) {
		// Before activate or after deactivate there is no root, so refresh silently does nothing.
		if (uiRoot == null) {
			return;
		}
		// apply UI shapes to UI component node's
		uiRoot.refresh(ctx, orig, newMatrix);
	}
	
	/** @return true when component should be rendered */
	protected boolean needsRendering() {
		return true;
	}
    
    /** @return true when component is enabled */
    public boolean isEnabled() {
    	return true;
    }
    
    public IUI3DHandle pickHandle(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector vector) {
    	return intersectAllHandles(ctx, tool, vector);
    }

	/**
	 * Picks the nearest visible handle. The current best distance is passed in so a handle can
	 * give up early. Ties keep the earlier handle in list order. Returns null when every handle
	 * reports Float.MAX_VALUE, because the test is strict.
	 */
	protected IUI3DHandle intersectAllHandles(C3DContext ctx, AbstractToolDispatcher<?> tool, UIVector vector) {
    	IUI3DHandle minHandle = null;
    	float minDis = Float.MAX_VALUE;
		for (IUI3DHandle h : handles) {
			if (!h.isVisible()) {
				continue;
			}
			float dis = h.intersects(ctx, tool, vector, minDis);
			if (dis < minDis) {
				minDis = dis;
				minHandle = h;
			}
		}
		return minHandle;
    }

	public IUI3DHandle addHandle(IUI3DHandle handle) {
		handles.add(handle);
		return handle;
	}
    
	public boolean hasHandle(IUI3DHandle handle) {
		// A null handle is never reported as registered.
		return handle != null && handles.contains(handle);
	}
    
	/**
	 * Each of the three nodes is optional; a handle that returns null for one simply contributes
	 * nothing to that layer.
	 */
	private void add(IUI3DHandle h) {
    	C3DNode preRender = h.getPreRenderNode();
    	if (preRender != null) {
    		this.preRender.add(preRender);
    	}
    	C3DNode render = h.getRenderNode();
    	if (render != null) {
    		this.render.add(render);
    	}
    	C3DNode viewport = h.getViewportNode();
    	if (viewport != null) {
    		this.viewport.add(viewport);
    	}
	}

	protected void addToRender(C3DNode node) {
		// Before activate or after deactivate the node is dropped without being attached.
		if (render != null) {
			render.add(node);
		}
	}

    public boolean isAnyHandleVisible() {
    	for (IUI3DHandle h : handles) {
    		if (h.isVisible()) {
    			return true;
    		}
    	}
    	return false;
    }
    
    public void setHandlesVisible(boolean visible) {
    	for (IUI3DHandle h : handles) {
    		h.setVisible(visible);
    	}
    }
    
    public List<IUI3DHandle> getHandles() {
    	// Returns the live list, so changes to it affect picking and the next activate.
    	return handles;
    }
    
    public void hideOtherHandles(IUI3DHandle expect) {
    	for (IUI3DHandle h : handles) {
    		// Compared by identity; passing null hides every handle.
    		h.setVisible(h == expect);
    	}
    }

	public void updateSelectedHandle(IUI3DHandle selected) {
	}
    

	/** 
	 * @param _out - resulting vector
	 * @return point vector `in` to be in render space (world space if you pleas)
	 */
	public Vector3Df pointToRenderSpace(Vector3Df in, Vector3Df _out) {
		// Only valid while active, because uiRoot is null otherwise. Points use multiply4v and
		// directions use multiply3v, so keep the two variants paired.
		return uiRoot.getTransform().getLocalToRenderSpaceTransform().multiply4v(in, _out);
	}
	
	/** 
	 * @param _out - resulting vector
	 * @return direction vector `in` to be in render space (world space if you pleas)
	 */
	public Vector3Df directionToRenderSpace(Vector3Df in, Vector3Df _out) {
		return uiRoot.getTransform().getLocalToRenderSpaceTransform().multiply3v(in, _out);
	}
	
	/** 
	 * @param _out - resulting vector
	 * @return point vector `in` to be local component space
	 */
	public Vector3Df pointToLocalSpace(Vector3Df in, Vector3Df _out) {
		return uiRoot.getTransform().getRenderToLocalSpaceTransform().multiply4v(in, _out);
	}
	
	/** 
	 * @param _out - resulting vector
	 * @return direction vector `in` to be local component space
	 */
	public Vector3Df directionToLocalSpace(Vector3Df in, Vector3Df _out) {
		return uiRoot.getTransform().getRenderToLocalSpaceTransform().multiply3v(in, _out);
	}

	//---------------------------------------------------
	// Configuratiuon delegates
	//---------------------------------------------------

	/** set hideOnEmptySelection to true when handles should be hidden if there is no selection */
	public void setHideOnEmptySelection(boolean v) {
		hideOnEmptySelection = v;
	}
	
	/** @return true when handles should be hidden if there is no selection */
	public boolean isHideOnEmptySelection() {
		return hideOnEmptySelection;
	}
	
	/** set useDPIScaling to true when scaling should be applied based on le screen dpi */
	public void setUseDPIScaling(boolean v) {
		useDPIScaling = v;
	}
	
	/** @return true when scaling should be applied based on le screen dpi */
	public boolean getUseDPIScaling() {
		return useDPIScaling;
	}
	
	/** @return alpha */
	public float getAlpha() {
		return this.alphaRendering;
	}

	/** set alpha */
	public void setAlpha(float v) {
		this.alphaRendering = v;
	}

	public boolean isSelfIntersecting(IC3DObject object) {
		return false;
	}

}
