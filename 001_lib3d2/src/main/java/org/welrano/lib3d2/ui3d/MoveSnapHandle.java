package org.welrano.lib3d2.ui3d;

import com.esri.renderer.IRenderer;
import com.esri.renderer.tools.MatricesStack;

import javax.media.opengl.GL4;

import org.welrano.lib3d2.C3DContext;
import org.welrano.lib3d2.misc.C3DGLSLProgram;
import org.welrano.lib3d2.misc.C3DShaderRegistry;
import org.welrano.lib3d2.trans.C3DUI3DTransform;
import org.welrano.lib3d2.ui.tools.AbstractToolDispatcher;
import org.welrano.lib3d2.ui.tools.ToolUtilities;
import org.welrano.math.Vector3Df;
import org.welrano.ui.hid.UIVector;

public class MoveSnapHandle extends UI3DMoveHandle
{
	/**
	 * Public and mutable, so changing it only affects handles created afterwards.
	 */
	public static float DEFAULT_SPHERE_SIZE = 12.0f;
	/**
	 * Base size of sphere, the factual sphere world size will be adjusted on a case by case base in order to
	 * reach the goal visual screen space size as wanted.
	 */
	private float handleScreenRadius = DEFAULT_SPHERE_SIZE;
	
	/**
	 * When hiding rather hide only the arrow not the sphere 
	 */
	private boolean hideOnlyArrowOnHide = false;
	
	/**
	 * Constructor
	 * 
	 * @param component
	 * @param axis
	 * @param hideOnlyArrowOnHide
	 */
	public MoveSnapHandle(MoveSnapComponent component, UI3DMoveAxis axis, boolean hideOnlyArrowOnHide)
	{
		super(component, axis);
		this.hideOnlyArrowOnHide = hideOnlyArrowOnHide;
	}
	
	/**
	 * Constructor
	 * 
	 * @param component
	 * @param axis
	 */
	public MoveSnapHandle(MoveSnapComponent component, UI3DMoveAxis axis)
	{
		this(component, axis, false);
	}
	
	@Override
	protected boolean needsRendering()
	{
		MoveSnapComponent msc = (MoveSnapComponent)component;
		// The SNAP sphere is hidden while a drag is in progress, because begin clears drag
		// visibility and end restores it.
		if (msc.getPosition() == null || !msc.isAnyHandleVisible() ||
				(this.axis == UI3DMoveAxis.SNAP && !msc.isDragVisibile()))
			return false;
		else
			return true;
	}
	
	@Override
	public void begin(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp)
	{
		super.begin(context, tool, sp);
		((MoveSnapComponent)component).setDragVisibility(false);
	}
	
	/**
	 * 
	 * @param context
	 * @param tool
	 * @param sp
	 * @param lastRc
	 * @return
	 */
	public Vector3Df drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp, Vector3Df lastRc)
	{
		// lastRc must not be null; it is wrapped without snap results.
		ToolUtilities.WorldPoint wp = drag(context, tool, sp, new ToolUtilities.WorldPoint(lastRc.vec(), null));
		return wp == null ? null : wp.point;
	}
	
	/**
	 * Handle dragging
	 * 
	 * @param context
	 * @param tool
	 * @param sp
	 * @param wp the very last world point when dragging over the map
	 * @return the newly created world point, it can be invalid that is point is null, otherwise a valid point
	 */
	public ToolUtilities.WorldPoint drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp, ToolUtilities.WorldPoint wp)
	{
		C3DUI3DTransform wo = component.getRoot().getTransform();

		if(axis.snap) // snapping to map
		{
			assert(((MoveSnapComponent)component).snapTargets != null);
			
			// snap current map screen point and allow also terrain
			ToolUtilities.WorldPoint lastWp = ToolUtilities.checkedScreenToWorldPointWithSnap(tool, context, sp, ((MoveSnapComponent)component).snapTargets);
			// If the cursor gives no usable point, for example when it is out of the frustum, the
			// caller's last point is kept so the handle stays put.
			if(lastWp == null || lastWp.point == null)
			{
				// take the last outside wanted
				lastWp = wp;
			}
			
			if(lastWp != null && lastWp.point != null)
			{
				// The offset from the root origin is turned into a local-space direction and
				// applied as the handle translation.
				Vector3Df lrc = lastWp.point.sub(wo.getOriginInRenderSpace());
				component.directionToLocalSpace(lrc, lrc);
				// update to new position
				setTranslation(lrc);
			}

			return lastWp;
			
		}
		else // moving on a single axis
		{
			// save old pose
			Vector3Df oldLoc = new Vector3Df(getTranslation());
			
			// do basic dragging operation, set translation as wanted
			super.drag(context, tool, sp);
			
			// Without a previous world point, the axis move still updates the translation but no
			// world point is reported.
			if(wp == null)
				return null;
			
			Vector3Df delta = getTranslation().sub(oldLoc);
			component.directionToRenderSpace(delta, delta);
			// The same render-space displacement the axis move produced is applied to the tracked
			// world point.
			wp = new ToolUtilities.WorldPoint(wp.point.add(delta), null);
		}
		return wp;
	}
	
	@Override
	public void drag(C3DContext context, AbstractToolDispatcher<?> tool, UIVector mouseClick)
	{
		// The plain interface drag tracks no world point.
		drag(context, tool, mouseClick, (ToolUtilities.WorldPoint)null);
	}
	
	@Override
	public void end(C3DContext context, AbstractToolDispatcher<?> tool, UIVector mouseClick)
	{
		super.end(context, tool, mouseClick);
		((MoveSnapComponent)component).setDragVisibility(true);
		// leave the snapping
		ToolUtilities.unsnap(tool, context);
	}
	
	// these variables are here to avoid allocation
	private static Vector3Df origin = new Vector3Df();
	private static Vector3Df dir = new Vector3Df();
	private static Vector3Df start = new Vector3Df();
	private static Vector3Df end = new Vector3Df();

	@Override
	public float intersects(C3DContext context, AbstractToolDispatcher<?> tool, UIVector sp, float maxDistanceSq)
	{
		if (!((MoveSnapComponent)component).isAnyHandleVisible() || component.getRoot() == null)
			return Float.MAX_VALUE;

		// not snapping then use a "normal" intersection
		if (!axis.snap)
			return super.intersects(context, tool, sp, maxDistanceSq);
		
		// snapping so test the center of the sphere
		context.getViewRay(sp, origin, dir);

		calcHandle(context, start, end);

		// this is the scale of the handle in world-size
		float scale = getUniformScale(context, start);

		// squared radius of the sphere in world-space
		final float sphereRadius = (float) Math.pow(handleScreenRadius * scale, 2);

		// find closest point on ray to sphere origin
		final float pointRayDist = start.sub(origin).dot(dir);

		// get squared distance between closest ray point and spehere origin
		final float squareDistance = origin.add(dir.mul(pointRayDist)).distanceSquared(start);

		// This is the entry point of the ray into the sphere. With a radius² of 36 and a squared
		// distance of 20, the result is pointRayDist - 4.
		if (squareDistance < sphereRadius)
			return pointRayDist - (float) Math.sqrt(sphereRadius - squareDistance);

		return Float.MAX_VALUE;
	}


	@Override
	protected void render(GL4 gl, C3DContext contet, float opacity, MatricesStack mstack, IRenderer.IImmutableState state)
	{
		if (!needsRendering())
			return;

		if (axis.snap)
		{
			float moveHandleAlpha = axis.getAlpha(this, contet);
			// Alpha under 0.1 is treated as invisible and skipped before any state is changed.
			if(moveHandleAlpha < 0.1f)
				return; // it is totally transparent, no need to draw anything at all
			
			// apply still alpha
			moveHandleAlpha *= opacity;
			
			// render a sphere as moving handle
			// use a small polygon offset
			state = contet.getRenderer().setPolygonOffsetOn(state, .5f, .5f);
			IRenderer.IImmutableState qfx = UI3DAbstractAffineHandle.calcColor(contet.getRenderer(), axis.color, moveHandleAlpha, true,
				selected, axis.planar, state);

			// draw spheres
			qfx = contet.getRenderer().setBlendOn(qfx, IRenderer.BlendFunc.SRC_ALPHA, IRenderer.BlendFunc.ONE_MINUS_SRC_ALPHA);
			renderSnap(gl, contet, mstack, qfx, handleScreenRadius);
		}
		else
		{
			// default rendering for generic axes
			super.render(gl, contet, opacity, mstack, state);
		}
	}
	
	
	/**
	 * Render the movable handle
	 * 
	 * @param context
	 */
	protected void renderSnap(GL4 gl, C3DContext context, MatricesStack mstack,
		IRenderer.IImmutableState state, float sphereRadius)
	{
		if (getPosition() == null)
			return;

		calcHandle(context, start, end);

		// translate to start and render sphere
		mstack.getMv().pushMatrix();
		{
			// this is the scale in world-size of the handle
			float scale = getUniformScale(context, start);
			// The sphere is drawn at the origin of the translated modelview, centered on the
			// handle start.
			mstack.getMv().translate(	start.c[0], start.c[1], start.c[2]);
			
			C3DGLSLProgram p = C3DShaderRegistry.getGLSLProgram(context.renderHost, "nvcHeadLight"); //$NON-NLS-1$
			state = context.getRenderer().setProgram(state, p);

			// calc the size of the sphere in world-space
			sphereRadius *= scale;

			// draw sphere
			context.getQuadrics().drawCallSphere(gl, context, state,
				mstack.getMvCurrent(null), mstack.getProjCurrent(null),
				IRenderer.PolygonMode.FILL, sphereRadius);
		}
		mstack.getMv().popMatrix();
	}
	
	/**
	 * Get current handle position
	 * 
	 * @return
	 */
	public Vector3Df getPosition()
	{
		return ((MoveSnapComponent)component).getPosition();
	}

	/**
	 * Set the size that the sphere will have on screen in pixels
	 * @param handleScreenRadius the handleScreenRadius to set
	 */
	public void setHandleScreenRadius(float handleScreenRadius)
	{
		this.handleScreenRadius = handleScreenRadius;
	}

	/**
	 * @return the handleScreenRadius
	 */
	public float getHandleScreenRadius()
	{
		return handleScreenRadius;
	}
	
	/**
	 * @return true if this handle snaps freely
	 */
	public boolean isSnapping()
	{
		return axis.snap;
	}
	
	/* (non-Javadoc)
	 * @see org.welrano.lib3d2.ui3d.UI3DMoveHandle#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean value)
	{
		// Axis handles with hideOnlyArrowOnHide hide only their arrow; snap handles are always
		// hidden as a whole.
		if(!axis.snap && hideOnlyArrowOnHide)
			super.setArrowVisible(value);
		else
			super.setVisible(value);
	}
}
